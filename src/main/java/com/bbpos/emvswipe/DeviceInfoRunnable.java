/*
 * Delivers the captured DisplayMessage to the static listener's onDeviceInfo. The controller
 * argument is ignored.
 */
package com.bbpos.emvswipe;

final class DeviceInfoRunnable implements Runnable {
    private final DisplayMessage info;

    DeviceInfoRunnable(DeviceController controller, DisplayMessage deviceInfo) {
        info = deviceInfo;
    }

    public final void run() {
        DeviceController.listener.onDeviceInfo(info);
    }
}
