/*
 * Passes the captured key string to the static listener's onKeyReceived. The controller argument
 * is ignored.
 */
package com.bbpos.emvswipe;

final class KeyArgRunnable implements Runnable {
    private final String key;

    KeyArgRunnable(DeviceController controller, String text) {
        key = text;
    }

    public final void run() {
        DeviceController.listener.onKeyReceived(key);
    }
}
