/*
 * Passes the captured tag table unchanged to the listener's onResult when run; the controller is
 * ignored.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyTagsTask2 implements Runnable {

    private final Hashtable tags;

    NotifyTagsTask2(DeviceController controller,
                      Hashtable tags) {
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onResult(tags);
    }
}
