/*
 * A reply whose first byte is 6 notifies the listener and passes on a new ReaderEvent built with
 * 10.0; any other reply reports a timeout.
 */
package com.ralnenor.reader;

final class RetryTask implements Runnable {
    private ReaderChannel owner;
    private final byte[] data;

    RetryTask(ReaderChannel channel, byte[] data) {
        this.owner = channel;
        this.data = data;
    }

    public final void run() {
        if (this.data[0] == 6) {
            owner.listener.d();
            owner.reader.a().a(new ReaderEvent(owner.reader, 10.0D));
            return;
        }

        owner.listener.a("Timeout error. Please try again after 10 seconds.");
    }
}
