/*
 * Runnable that calls onConnect on the shared listener when run.
 */
package com.valvonix.emv;

final class SwipeUnavailableNotice implements Runnable {

    SwipeUnavailableNotice() {
    }

    public final void run() {
        CipherNameMiddle.config.onConnect();
    }

}
