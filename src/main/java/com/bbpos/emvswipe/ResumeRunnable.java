/*
 * Calls the static listener's onResume. The controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class ResumeRunnable implements Runnable {
    ResumeRunnable(DeviceController controller) {
    }

    public final void run() {
        DeviceController.listener.onResume();
    }
}
