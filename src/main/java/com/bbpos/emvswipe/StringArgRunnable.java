/*
 * Passes the captured string to the static listener's onValueReceived. The controller argument is
 * ignored.
 */
package com.bbpos.emvswipe;

final class StringArgRunnable implements Runnable {
    private final String value;

    StringArgRunnable(DeviceController controller, String text) {
        value = text;
    }

    public final void run() {
        DeviceController.listener.onValueReceived(value);
    }
}
