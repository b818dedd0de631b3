/*
 * Calls the static listener's onPause. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class PauseRunnable implements Runnable {
    PauseRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onPause();
    }
}
