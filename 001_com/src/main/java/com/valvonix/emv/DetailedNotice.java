/*
 * Holds a flag, two texts and a number. When run, it passes the flag, the second text and the
 * number to onProgressUpdate on the shared listener.
 */
package com.valvonix.emv;

final class DetailedNotice implements Runnable {
    private final boolean flag;
    private final String text1;
    private final String text2;
    private final int number;

    DetailedNotice(boolean flag, String text1, String text2, int number) {
        this.flag = flag;
        this.text1 = text1;
        this.text2 = text2;
        this.number = number;
    }

    public final void run() {
        CipherNameMiddle.config.onProgressUpdate(this.flag, this.text2, this.number);
    }

}
