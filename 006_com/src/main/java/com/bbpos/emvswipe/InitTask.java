/*
 * When connected, runs init on the active reader session, or else resets the watchdog and sends
 * command 44 with the command prefix byte.
 */
package com.bbpos.emvswipe;

final class InitTask implements Runnable {

    private DeviceController controller;

    InitTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.init();
        } else {
            DeviceController.watchdog.reset();
            if (DeviceController.sendCommand(new DeviceCommand((byte) 44, new byte[]{CommandCodes.commandPrefix}))) {
                // started is set only after a successful send; a failed send leaves it unchanged
                // and reports DEVICE_BUSY instead.
                DeviceController.started = true;
            } else {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
