/*
 * Calls the static listener's onPowerOn. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class PowerOnRunnable implements Runnable {
    PowerOnRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onPowerOn();
    }
}
