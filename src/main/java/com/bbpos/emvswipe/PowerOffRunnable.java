/*
 * Calls the static listener's onPowerOff. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class PowerOffRunnable implements Runnable {
    PowerOffRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onPowerOff();
    }
}
