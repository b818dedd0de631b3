/*
 * Calls the static listener's onDeviceDisconnected. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class DeviceDisconnectRunnable implements Runnable {
    DeviceDisconnectRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onDeviceDisconnected();
    }
}
