package com.bbpos.bluetooth;

final class CommandRetryTask implements Runnable {
    private BluetoothConnection connection;

    CommandRetryTask(BluetoothConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        // The running timeout is stopped first so it cannot fire a second resend alongside this
        // one.
        this.connection.stopTimeout();

        // Up to four resends; the counter is shared with CommandTimeoutThread, so both paths
        // together stay within that limit.
        if (this.connection.retryCount < 4) {
            this.connection.retryCount = this.connection.retryCount + 1;
            if (this.connection.pendingCommand != null) {
                BluetoothConnection.sendQueued(this.connection, this.connection.pendingCommand);
                return;
            }
            return;
        }

        // Once retries are spent a pending command fails; code 126 reports a negative flag
        // instead of a timeout error. With no pending command nothing is reported.
        if (this.connection.pendingCommand == null) {
            return;
        }
        if (this.connection.pendingCommand.getCode() == 126) {
            this.connection.controller.notifyFlag(false);
        } else {
            this.connection.controller.notifyError(CommandError.TIMEOUT, "");
        }
        this.connection.clearCommand();
    }
}
