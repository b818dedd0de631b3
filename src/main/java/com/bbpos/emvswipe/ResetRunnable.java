/*
 * Calls the static listener's onReset. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class ResetRunnable implements Runnable {
    ResetRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onReset();
    }
}
