/*
 * Holds an amount fixed at construction and hands it to onAmount on the shared listener when run.
 */
package com.valvonix.emv;

final class AmountNotice implements Runnable {
    private final double amount;

    AmountNotice(double amount) {
        this.amount = amount;
    }

    public final void run() {
        CipherNameMiddle.config.onAmount(this.amount);
    }

}
