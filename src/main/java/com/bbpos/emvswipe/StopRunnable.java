/*
 * Calls the static listener's onStopped. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class StopRunnable implements Runnable {
    StopRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onStopped();
    }
}
