/*
 * Stand-in (stubs/): a task UniMagManager (007) can start but that no job of the SDK starts; it
 * ends at once without talking to the reader.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

public class ClearBufferTask extends Task {
    public ClearBufferTask(UniMagManager manager) {
        super(manager, UniMagManager.TaskType.Command);
    }

    @Override
    protected Runnable work() {
        return null;
    }
}
