/*
 * Holds a text and passes it to onReturnBatchData on the shared listener when run.
 */
package com.valvonix.emv;

final class BatchDataNotice implements Runnable {
    private final String text;

    BatchDataNotice(String text) {
        this.text = text;
    }

    public final void run() {
        CipherNameMiddle.config.onReturnBatchData(this.text);
    }

}
