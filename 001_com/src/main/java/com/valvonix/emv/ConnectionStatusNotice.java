/*
 * Holds a connection status and reports it through onPhoneStatus on the shared listener when run.
 */
package com.valvonix.emv;

final class ConnectionStatusNotice implements Runnable {
    private final ConnectionStatus value;

    ConnectionStatusNotice(ConnectionStatus value) {
        this.value = value;
    }

    public final void run() {
        CipherNameMiddle.config.onPhoneStatus(this.value);
    }

}
