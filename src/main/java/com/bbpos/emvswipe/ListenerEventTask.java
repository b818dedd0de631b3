/*
 * Forwards the captured card check mode to the listener's onEntryMode when run; the controller is
 * ignored.
 */
package com.bbpos.emvswipe;

final class ListenerEventTask implements Runnable {

    private final CardCheckMode event;

    ListenerEventTask(DeviceController controller, CardCheckMode event) {
        this.event = event;
    }

    @Override
    public final void run() {
        DeviceController.listener.onEntryMode(event);
    }
}
