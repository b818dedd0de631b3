/*
 * Does nothing when run. The controller argument is also ignored.
 */
package com.bbpos.emvswipe;

final class NoOpRunnable implements Runnable {
    NoOpRunnable(DeviceController controller) {
    }

    public final void run() {
    }
}
