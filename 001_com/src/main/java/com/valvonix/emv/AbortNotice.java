/*
 * Runnable that, when run, calls onAbort on the shared listener CipherNameMiddle.config.
 */
package com.valvonix.emv;

final class AbortNotice implements Runnable {

    AbortNotice() {
    }

    public final void run() {
        CipherNameMiddle.config.onAbort();
    }

}
