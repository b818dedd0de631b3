/*
 * When connected, passes the flag to the active reader session, or else sends command 68 with one
 * payload byte and reports DEVICE_BUSY on failure.
 */
package com.bbpos.emvswipe;

final class SetFlagTask implements Runnable {

    private final boolean enabled;
    private DeviceController controller;

    SetFlagTask(DeviceController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.setFlag(enabled);
        } else {
            int value;
            // The device byte is the inverse of the flag: true sends 0 and false sends 1.
            if (enabled) {
                value = 0;
            } else {
                value = 1;
            }
            if (!DeviceController.sendCommand(new DeviceCommand((byte) 68, new byte[]{(byte) value}))) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
