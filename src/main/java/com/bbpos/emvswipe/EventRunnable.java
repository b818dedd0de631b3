/*
 * Passes the captured event to the static listener's onEvent. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class EventRunnable implements Runnable {
    private final Event event;

    EventRunnable(DeviceController controller, Event value) {
        event = value;
    }

    public final void run() {
        DeviceController.listener.onEvent(event);
    }
}
