/*
 * Passes the captured name to the static listener's onNameReceived. The controller argument is
 * ignored.
 */
package com.bbpos.emvswipe;

final class NameRunnable implements Runnable {
    private final String name;

    NameRunnable(DeviceController controller, String text) {
        name = text;
    }

    public final void run() {
        DeviceController.listener.onNameReceived(name);
    }
}
