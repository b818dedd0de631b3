/*
 * Reports the captured battery level through the static listener's onBatteryLow. The controller
 * argument is ignored.
 */
package com.bbpos.emvswipe;

final class ErrorTypeRunnable implements Runnable {
    private final BatteryLevel errorType;

    ErrorTypeRunnable(DeviceController controller, BatteryLevel level) {
        errorType = level;
    }

    public final void run() {
        DeviceController.listener.onBatteryLow(errorType);
    }
}
