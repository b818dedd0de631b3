/*
 * Waits about 100 ms on whichever thread runs it, then gives a null info table to the owning
 * handler's listener through onInfoReceived. An interrupt ends the wait early, and the callback
 * still runs.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class DelayedNullCallbackRunnable implements Runnable {
    private ResponseHandler owner;

    DelayedNullCallbackRunnable(ResponseHandler handler) {
        owner = handler;
    }

    public final void run() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedException) {}
        owner.listener.onInfoReceived((Hashtable)null);
    }
}
