/*
 * Holds a flag fixed at construction and passes it to setAmountEntered on the shared listener when
 * run.
 */
package com.valvonix.emv;

final class AmountFlagNotice implements Runnable {
    private final boolean flag;

    AmountFlagNotice(boolean flag) {
        this.flag = flag;
    }

    public final void run() {
        CipherNameMiddle.config.setAmountEntered(this.flag);
    }

}
