package com.evlalio.bluetooth;

/**
 * Posted when the read loop ends; tells the listener on the handler's thread.
 */
class DisconnectNotifier implements Runnable {
    final ConnectedThread thread;

    DisconnectNotifier(ConnectedThread connectedThread) {
        this.thread = connectedThread;
    }

    public void run() {
        if (thread.outer.listener != null) {
            thread.outer.listener.onDisconnected();
        }
    }
}
