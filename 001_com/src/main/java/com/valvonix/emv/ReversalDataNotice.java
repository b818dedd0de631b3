/*
 * Holds a text and passes it to onReturnReversalData on the shared listener when run.
 */
package com.valvonix.emv;

final class ReversalDataNotice implements Runnable {
    private final String text;

    ReversalDataNotice(String text) {
        this.text = text;
    }

    public final void run() {
        CipherNameMiddle.config.onReturnReversalData(this.text);
    }

}
