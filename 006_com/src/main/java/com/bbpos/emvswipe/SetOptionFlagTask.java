/*
 * When connected, sends command 12 with a byte derived from the flag. In session mode the command
 * is refused with CMD_NOT_AVAILABLE, and when disconnected nothing happens at all.
 */
package com.bbpos.emvswipe;

final class SetOptionFlagTask implements Runnable {

    private final boolean enabled;
    private DeviceController controller;

    SetOptionFlagTask(DeviceController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (controller.isConnected()) {
            if (DeviceController.sessionActive) {
                controller.reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
            } else {
                int i;
                // As with the other flag commands, the byte is inverted: true gives 0 and false
                // gives 1.
                if (enabled) {
                    i = 0;
                } else {
                    i = 1;
                }
                if (!DeviceController.sendCommand(new DeviceCommand((byte) 12, new byte[]{(byte) i}))) {
                    controller.reportError(ErrorCode.DEVICE_BUSY, "");
                }
            }
        }
    }
}
