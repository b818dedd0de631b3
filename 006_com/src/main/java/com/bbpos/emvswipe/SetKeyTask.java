/*
 * When connected, calls setKey on the active reader session, or else resets the watchdog and sends
 * command 42 with the command prefix byte, reporting DEVICE_BUSY if the send fails.
 */
package com.bbpos.emvswipe;

final class SetKeyTask implements Runnable {

    private DeviceController controller;

    SetKeyTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.setKey();
        } else {
            DeviceController.watchdog.reset();
            if (!DeviceController.sendCommand(new DeviceCommand((byte) 42, new byte[]{CommandCodes.commandPrefix}))) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
