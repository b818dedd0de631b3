/*
 * Runnable that calls onRemoved on the static CipherNameMiddle.config listener.
 */
package com.valvonix.emv;

final class RemovedNotice implements Runnable {
    RemovedNotice() {
    }

    @Override
    public final void run() {
        CipherNameMiddle.config.onRemoved();
    }
}
