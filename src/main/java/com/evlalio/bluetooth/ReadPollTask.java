package com.evlalio.bluetooth;

import java.util.TimerTask;

/**
 * Polls until the read loop runs, then reports onConnected once on the handler's thread and stops
 * its timer.
 */
class ReadPollTask extends TimerTask {
    final ConnectedThread thread;

    ReadPollTask(ConnectedThread connectedThread) {
        this.thread = connectedThread;
    }

    @Override
    public void run() {
        final ReaderConnection outer = thread.outer;
        if (outer.connected) {
            outer.bluetoothHandler.post(new Runnable() {
                public void run() {
                    if (outer.listener != null) {
                        outer.listener.onConnected();
                    }
                }
            });
            thread.pollTimer.cancel();
        }
    }
}
