/*
 * Holds an error text and passes it to onError on the shared listener when run.
 */
package com.valvonix.emv;

final class ErrorTextNotice implements Runnable {
    private final String text;

    ErrorTextNotice(String text) {
        this.text = text;
    }

    public final void run() {
        CipherNameMiddle.config.onError(this.text);
    }

}
