/*
 * Runnable tied to a ReaderEvent; run only copies the event's listener into a local.
 */
package com.ralnenor.reader;

final class ReaderStateTask implements Runnable {
    private ReaderEvent owner;

    ReaderStateTask(ReaderEvent event) {
        this.owner = event;
    }

    public final void run() {
        a.a.b.h listener = this.owner.listener;
    }
}
