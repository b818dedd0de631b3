/*
 * Passes the captured tag table to the listener's onRecord when run; the controller argument is
 * ignored.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyDataMapTask implements Runnable {

    private final Hashtable tags;

    NotifyDataMapTask(DeviceController controller,
                          Hashtable tags) {
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onRecord(tags);
    }
}
