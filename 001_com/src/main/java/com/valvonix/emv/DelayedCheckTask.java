/*
 * Waits about 100 ms on whichever thread runs it, then calls onReady on the worker's listener.
 */
package com.valvonix.emv;

final class DelayedCheckTask implements Runnable {
    private AudioChannel worker;

    DelayedCheckTask(AudioChannel worker) {
        this.worker = worker;
    }

    public final void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
         }
        // Reached after the full wait, or after an interrupt, which is ignored.
        this.worker.listener.onReady();
    }

}
