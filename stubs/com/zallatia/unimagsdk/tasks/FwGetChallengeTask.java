/*
 * Stand-in (stubs/): a task UniMagManager (007) can start but that no job of the SDK starts; it
 * ends at once without talking to the reader.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;

import com.zallatia.unimagsdk.UniMagManager;

public class FwGetChallengeTask extends Task {
    public FwGetChallengeTask(UniMagManager manager, uniMagReaderToolsMsg msg) {
        super(manager, UniMagManager.TaskType.FwUpdate);
    }

    @Override
    protected Runnable work() {
        return null;
    }
}
