/*
 * When connected and not deferred, resets the watchdog and sends command 8 with the shared command
 * prefix byte, reporting DEVICE_BUSY on failure.
 */
package com.bbpos.emvswipe;

final class ConfigTask implements Runnable {

    private DeviceController controller;

    ConfigTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        // In deferred mode nothing is sent; the pending queue is drained only when queue mode is
        // on, and otherwise this branch does nothing.
        if (DeviceController.deferred) {
            if (CommandCodes.queueMode) {
                DeviceController.pendingQueue.clear();
                CommandCodes.resetQueue();
            }
        } else {
            DeviceController.watchdog.reset();
            if (!DeviceController.sendCommand(new DeviceCommand((byte) 8, new byte[]{CommandCodes.commandPrefix}))) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
