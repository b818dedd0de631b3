/*
 * Passes the captured tag table unchanged to the listener's onParams when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyMapTask implements Runnable {

    private final Hashtable tags;

    NotifyMapTask(DeviceController controller, Hashtable tags) {
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onParams(tags);
    }
}
