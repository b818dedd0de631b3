/*
 * Runnable that calls onIdle on the shared listener when run.
 */
package com.valvonix.emv;

final class IdleNotice implements Runnable {

    IdleNotice() {
    }

    public final void run() {
        CipherNameMiddle.config.onIdle();
    }

}
