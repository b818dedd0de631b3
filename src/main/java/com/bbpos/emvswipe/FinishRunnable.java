/*
 * Calls the static listener's onFinished. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class FinishRunnable implements Runnable {
    FinishRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onFinished();
    }
}
