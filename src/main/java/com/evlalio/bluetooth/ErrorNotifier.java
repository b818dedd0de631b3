package com.evlalio.bluetooth;

/**
 * Posted by postMessage; passes the error code and text to the listener on the handler's thread.
 */
class ErrorNotifier implements Runnable {
    final ReaderConnection outer;

    private final int errorCode;
    private final String message;

    ErrorNotifier(ReaderConnection readerConnection, int errorCode, String message) {
        this.outer = readerConnection;
        this.errorCode = errorCode;
        this.message = message;
    }

    public void run() {
        if (outer.listener != null) {
            outer.listener.onConnectedError(errorCode, message);
        }
    }
}
