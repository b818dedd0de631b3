/*
 * Holds a flag and passes it to setConnected on the shared listener when run.
 */
package com.valvonix.emv;

final class BoolNotice implements Runnable {
    private final boolean flag;

    BoolNotice(boolean flag) {
        this.flag = flag;
    }

    public final void run() {
        CipherNameMiddle.config.setConnected(this.flag);
    }

}
