/*
 * Passes the captured EMV status and tag table to the listener's onDeviceState when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyStateTask implements Runnable {

    private final EmvStatus state;
    private final Hashtable tags;

    NotifyStateTask(DeviceController controller, EmvStatus state, Hashtable tags) {
        this.state = state;
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onDeviceState(state, tags);
    }
}
