/*
 * Runnable that passes its RequestPayload to onRequest on the listener held in the static
 * CipherNameMiddle.config.
 */
package com.valvonix.emv;

final class EnterNotice implements Runnable {
    private final RequestPayload payload;
    EnterNotice(RequestPayload poNotice) {
        this.payload = poNotice;
    }

    @Override
    public final void run() {
        CipherNameMiddle.config.onRequest(this.payload);
    }
}
