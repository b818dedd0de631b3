/*
 * Calls the static listener's onConnected. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class ConnectRunnable implements Runnable {
    ConnectRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onConnected();
    }
}
