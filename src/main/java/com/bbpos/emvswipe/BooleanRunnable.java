/*
 * Hands the captured boolean to the static listener's onBooleanResult. The controller argument is
 * ignored.
 */
package com.bbpos.emvswipe;

final class BooleanRunnable implements Runnable {
    private final boolean flag;

    BooleanRunnable(DeviceController controller, boolean value) {
        flag = value;
    }

    public final void run() {
        DeviceController.listener.onBooleanResult(flag);
    }
}
