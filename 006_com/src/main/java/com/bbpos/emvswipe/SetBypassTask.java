/*
 * When connected, passes the flag to the active reader session, or else sends command 36 with a
 * one-byte payload and reports DEVICE_BUSY if the send fails.
 */
package com.bbpos.emvswipe;

final class SetBypassTask implements Runnable {

    private final boolean enabled;
    private DeviceController controller;

    SetBypassTask(DeviceController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.setBypass(enabled);
        } else {
            final boolean sendResult;
            // The byte is the inverse of the flag: enabled sends 0, because new byte[1] is
            // zero-filled, and disabled sends 1.
            if (enabled) {
                sendResult = DeviceController.sendCommand(new DeviceCommand((byte) 36, new byte[1]));
            } else {
                sendResult = DeviceController.sendCommand(new DeviceCommand((byte) 36, new byte[]{1}));
            }
            if (!sendResult) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
