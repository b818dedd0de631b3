/*
 * Clears the link's receive buffer 500 ms after starting, unless cancelled is set first, so bytes
 * left unparsed for that long are dropped.
 */
package com.bbpos.comm;

final class BufferFlusher extends Thread {
    boolean cancelled = false;
    private CommLink channel;

    BufferFlusher(CommLink comm) {
        channel = comm;
    }

    @Override
    public final void run() {
        try {
            sleep(500);
        } catch (InterruptedException e) {
        }
        if (!cancelled) {
            channel.receiveBuffer.reset();
        }
    }
}
