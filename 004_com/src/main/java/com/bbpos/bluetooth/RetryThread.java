/*
 * Waits for a reply to one packet sent by a CommandSender, then resends it, finishes quietly, or
 * reports a failure through the sender's controller; setting cancelled before the wait ends
 * suppresses all of these.
 */
package com.bbpos.bluetooth;

final class RetryThread extends Thread {
    boolean cancelled = false;
    private Packet command;
    private CommandSender sender;

    RetryThread(CommandSender sender, Packet command) {
        this.sender = sender;
        this.command = command;
    }

    @Override
    public final void run() {
        int delay = 1000;
        // Large payloads get more time before the retry
        if (this.command.getData() != null && this.command.getData().length > 200) {
            delay = 1500;
        }
        try {
            Thread.sleep((long) delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!this.cancelled) {
            // While the sender is busy only a single resend is allowed: with retryCount 0 it
            // resends and the count moves to 1, and with any higher count it finishes without
            // reporting anything.
            if (CommandSender.isBusy(this.sender)) {
                if (this.sender.retryCount > 0) {
                    this.sender.finish();
                    return;
                }
                this.sender.retryCount = this.sender.retryCount + 1;
                this.sender.send(this.command);
            } else if (this.sender.retryCount >= 4) {
                // After four retries the failure is reported by the code of the sender's current
                // command, not this packet: 126 as a false flag, 92 as device not ready, otherwise
                // CRC_ERROR when the global crcError flag is set, else TIMEOUT.
                if (this.sender.current.getCode() == 126) {
                    CommandSender.getController(this.sender).notifyFlag(false);
                } else if (this.sender.current.getCode() == 92) {
                    CommandSender.getController(this.sender).notifyDeviceReady(false);
                } else if (WisePadController.crcError) {
                    CommandSender.getController(this.sender).notifyError(CommandError.CRC_ERROR, "");
                } else {
                    CommandSender.getController(this.sender).notifyError(CommandError.TIMEOUT, "");
                }
                this.sender.finish();
            } else {
                this.sender.retryCount = this.sender.retryCount + 1;
                this.sender.send(this.command);
            }
        }
    }
}
