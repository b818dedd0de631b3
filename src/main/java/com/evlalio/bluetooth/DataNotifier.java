package com.evlalio.bluetooth;

/**
 * Posted by postData; hands a frame read on the reader thread to handleResponse on the handler's
 * thread.
 */
class DataNotifier implements Runnable {
    final ReaderConnection outer;

    private final byte[] data;
    private final int response;

    DataNotifier(ReaderConnection readerConnection, byte[] data, int response) {
        this.outer = readerConnection;
        this.data = data;
        this.response = response;
    }

    public void run() {
        outer.handleResponse(data, response);
    }
}
