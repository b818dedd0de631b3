/*
 * Runnable that calls onReady on the static CipherNameMiddle.config listener.
 */
package com.valvonix.emv;

final class ReadyNotice implements Runnable {
    ReadyNotice() {
    }

    @Override
    public final void run() {
        CipherNameMiddle.config.onReady();
    }
}
