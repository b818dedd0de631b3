package com.evlalio.bluetooth;

/**
 * Posted by postReset; puts the connection back to the idle command on the handler's thread.
 */
class ResetNotifier implements Runnable {
    final ReaderConnection outer;

    ResetNotifier(ReaderConnection readerConnection) {
        this.outer = readerConnection;
    }

    public void run() {
        outer.resetState();
    }
}
