/*
 * Holds a text that run reads together with the shared listener.
 */
package com.valvonix.emv;

final class PendingTextNotice implements Runnable {
    private final String text;

    PendingTextNotice(String text) {
        this.text = text;
    }

    public final void run() {
        ReaderListener listener = CipherNameMiddle.config;
        String text = this.text;
    }

}
