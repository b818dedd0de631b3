/*
 * Sends queued commands one at a time on its own thread for as long as the connection's running
 * flag is set. Each pass blocks on waitLock, then takes the head of the queue under the queue's
 * own lock and hands it to BluetoothConnection.sendQueued.
 */
package com.bbpos.bluetooth;

final class CommandQueueThread extends Thread {
    private BluetoothConnection connection;

    private CommandQueueThread(BluetoothConnection connection) {
        this.connection = connection;
    }

    CommandQueueThread(BluetoothConnection connection, byte unused) {
        this(connection);
    }

    @Override
    public final void run() {
        while (this.connection.running) {
            // Wait until a command is queued and the connection can take it
            synchronized (this.connection.waitLock) {
                // The condition is rechecked after every wake-up and holds back while the queue is
                // empty, while a reply is awaited and sending is set, or while no reply is awaited
                // but a pendingCommand is outstanding; only a notify on waitLock ends a wait.
                while ((this.connection.queue.size() <= 0 || (this.connection.awaitingReply && this.connection.sending) || (!this.connection.awaitingReply && this.connection.pendingCommand != null)) && this.connection.running) {
                    try {
                        this.connection.waitLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (this.connection.running) {
                QueuedCommand cmd;
                synchronized (this.connection.queue) {
                    cmd = (QueuedCommand) this.connection.queue.remove(0);
                }
                BluetoothConnection.sendQueued(this.connection, cmd);
            }
        }
    }
}
