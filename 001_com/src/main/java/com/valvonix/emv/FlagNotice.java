/*
 * Holds a flag and passes it to setCardPresent on the shared listener when run.
 */
package com.valvonix.emv;

final class FlagNotice implements Runnable {
    private final boolean flag;

    FlagNotice(boolean flag) {
        this.flag = flag;
    }

    public final void run() {
        CipherNameMiddle.config.setCardPresent(this.flag);
    }

}
