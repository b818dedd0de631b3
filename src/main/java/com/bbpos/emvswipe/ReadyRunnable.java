/*
 * Calls the static listener's onReady. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class ReadyRunnable implements Runnable {
    ReadyRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onReady();
    }
}
