/*
 * Passes the captured tag table unchanged to the listener's onConfigUpdate when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyTagsTask implements Runnable {

    private final Hashtable tags;

    NotifyTagsTask(DeviceController controller, Hashtable tags) {
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onConfigUpdate(tags);
    }
}
