/*
 * Holds a key and a value and passes both to onDisplayMessage on the shared listener when run.
 */
package com.valvonix.emv;

final class StatusPairNotice implements Runnable {
    private final String key;
    private final String value;

    StatusPairNotice(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final void run() {
        CipherNameMiddle.config.onDisplayMessage(this.key, this.value);
    }

}
