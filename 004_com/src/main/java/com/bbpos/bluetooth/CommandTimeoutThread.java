/*
 * Waits one second, then either resends the connection's pendingCommand or fails it, unless
 * cancelled was set or pendingCommand was cleared during the wait.
 */
package com.bbpos.bluetooth;

final class CommandTimeoutThread extends Thread {
    boolean cancelled = false;
    private BluetoothConnection connection;

    CommandTimeoutThread(BluetoothConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        // Retries continue while retryCount is below 4. For example, at 3 the command is resent
        // and the count becomes 4, so the next expiry reports code 126 as a false flag and any
        // other code as TIMEOUT, then clears the command.
        if (!this.cancelled && this.connection.pendingCommand != null) {
            if (this.connection.retryCount < 4 && this.connection.pendingCommand != null) {
                this.connection.retryCount = this.connection.retryCount + 1;
                BluetoothConnection.sendQueued(this.connection, this.connection.pendingCommand);
                return;
            }
            if (this.connection.pendingCommand != null) {
                if (this.connection.pendingCommand.getCode() == 126) {
                    this.connection.controller.notifyFlag(false);
                } else {
                    this.connection.controller.notifyError(CommandError.TIMEOUT, "");
                }
                this.connection.clearCommand();
            }
        }
    }
}
