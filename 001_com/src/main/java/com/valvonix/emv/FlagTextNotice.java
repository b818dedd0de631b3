/*
 * Holds a flag and a text and passes both to onNotice on the shared listener when run.
 */
package com.valvonix.emv;

final class FlagTextNotice implements Runnable {
    private final boolean flag;
    private final String text;

    FlagTextNotice(boolean flag, String text) {
        this.flag = flag;
        this.text = text;
    }

    public final void run() {
        CipherNameMiddle.config.onNotice(this.flag, this.text);
    }

}
