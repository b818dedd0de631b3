/*
 * Holds a result store and passes it to onResultReceived on the shared listener when run.
 */
package com.valvonix.emv;

final class ObjectNotice implements Runnable {
    private final ResultStore value;

    ObjectNotice(ResultStore value) {
        this.value = value;
    }

    public final void run() {
        CipherNameMiddle.config.onResultReceived(this.value);
    }

}
