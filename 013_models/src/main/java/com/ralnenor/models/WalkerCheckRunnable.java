/*
 * Checks the Reader's Walker connection when run. A missing or disconnected walkerReader makes the
 * Reader reconnect; otherwise the Walker is asked to check its own connection.
 */
package com.ralnenor.models;

/**
 * Runnable used for checking the Walker reader connection state
 */

final class WalkerCheckRunnable implements Runnable {

    private Reader reader;

    WalkerCheckRunnable(Reader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        if ((reader.walkerReader == null) || (!reader.walkerReader.isConnected())) {
            a.a.b.a_2.b("Walker not connected...");
            reader.retryConnect();
        } else {
            a.a.b.a_2.b("Checking walker...");
            reader.walkerReader.checkConnection();
        }
    }
}
