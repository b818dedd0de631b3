/*
 * When connected, clears the slot through the active reader session, or else sends command 6 with
 * a single zero byte and reports DEVICE_BUSY if that send fails.
 */
package com.bbpos.emvswipe;

final class ClearTask implements Runnable {

    private DeviceController controller;

    ClearTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.clearSlot();
        } else if (!DeviceController.sendCommand(new DeviceCommand((byte) 6, new byte[1]))) {
            controller.reportError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
