/*
 * Runnable that calls onDisconnect on the shared listener when run.
 */
package com.valvonix.emv;

final class DisconnectNotice implements Runnable {

    DisconnectNotice() {
    }

    public final void run() {
        CipherNameMiddle.config.onDisconnect();
    }

}
