/*
 * Passes the captured tag table unchanged to the listener's onTableReceived when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyDataTask implements Runnable {

    private final Hashtable tags;

    NotifyDataTask(DeviceController controller, Hashtable tags) {
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onTableReceived(tags);
    }
}
