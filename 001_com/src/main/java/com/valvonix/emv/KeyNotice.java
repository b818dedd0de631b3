/*
 * Holds a result holder and a text given at construction; run reads both together with the shared
 * listener.
 */
package com.valvonix.emv;

final class KeyNotice implements Runnable {
    private final SimpleResult holder;
    private final String text;

    KeyNotice(SimpleResult holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    public final void run() {
        ReaderListener listener = CipherNameMiddle.config;
        SimpleResult holder = this.holder;
        String text = this.text;
    }

}
