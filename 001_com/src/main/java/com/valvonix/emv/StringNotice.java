/*
 * Holds a text and passes it to onMessage on the shared listener when run.
 */
package com.valvonix.emv;

final class StringNotice implements Runnable {
    private final String text;

    StringNotice(String text) {
        this.text = text;
    }

    public final void run() {
        CipherNameMiddle.config.onMessage(this.text);
    }

}
