/*
 * Delivers the captured amount to the static listener's onAmount. The controller argument is
 * unused.
 */
package com.bbpos.emvswipe;

final class AmountRunnable implements Runnable {
    private final double amount;

    AmountRunnable(DeviceController controller, double value) {
        amount = value;
    }

    public final void run() {
        DeviceController.listener.onAmount(amount);
    }
}
