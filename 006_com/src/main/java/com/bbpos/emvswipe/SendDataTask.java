/*
 * When connected and not deferred, resets the watchdog and sends command 74 with a payload made of
 * the command prefix byte followed by the given data. In deferred mode it only drains the pending
 * queue, and only when queue mode is on.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendDataTask implements Runnable {

    private final byte[] data;
    private DeviceController controller;

    SendDataTask(DeviceController controller, byte[] data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.deferred) {
            if (CommandCodes.queueMode) {
                DeviceController.pendingQueue.clear();
                CommandCodes.resetQueue();
            }
        } else {
            DeviceController.watchdog.reset();
            // For data {0x01, 0x02} the payload is three bytes: the prefix, then 0x01 and 0x02.
            // data must not be null, since its length is read.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(CommandCodes.commandPrefix);
            stream.write(data, 0, data.length);
            if (!DeviceController.sendCommand(new DeviceCommand((byte) 74, stream.toByteArray()))) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
