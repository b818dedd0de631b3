/*
 * Holds a text that run reads together with the shared listener.
 */
package com.valvonix.emv;

final class PendingMessageNotice implements Runnable {
    private final String text;

    PendingMessageNotice(String text) {
        this.text = text;
    }

    public final void run() {
        ReaderListener listener = CipherNameMiddle.config;
        String text = this.text;
    }

}
