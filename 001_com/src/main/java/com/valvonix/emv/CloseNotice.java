/*
 * Runnable that calls onClose on the shared listener when run.
 */
package com.valvonix.emv;

final class CloseNotice implements Runnable {

    CloseNotice() {
    }

    public final void run() {
        CipherNameMiddle.config.onClose();
    }

}
