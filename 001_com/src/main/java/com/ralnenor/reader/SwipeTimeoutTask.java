/*
 * When run, it tells the owning event's listener to ask for another card swipe.
 */
package com.ralnenor.reader;

final class SwipeTimeoutTask implements Runnable {
    private ReaderEvent owner;

    SwipeTimeoutTask(ReaderEvent event) {
        this.owner = event;
    }

    public final void run() {
        owner.listener.a("Timeout error. Please swipe card again.");
    }
}
