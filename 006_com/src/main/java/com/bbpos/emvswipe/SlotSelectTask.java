/*
 * When connected, selects the slot through the active reader session using the caller's number, or
 * else sends command 6 with slot + 1 as one byte and reports DEVICE_BUSY on failure. The byte cast
 * keeps only the low 8 bits, so slot 0 sends 1 and slot 255 wraps to 0.
 */
package com.bbpos.emvswipe;

final class SlotSelectTask implements Runnable {

    private final int slot;
    private DeviceController controller;

    SlotSelectTask(DeviceController controller, int slot) {
        this.controller = controller;
        this.slot = slot;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            DeviceController.session.selectSlot(slot);
        } else if (!DeviceController.sendCommand(new DeviceCommand((byte) 6, new byte[]{(byte)(slot + 1)}))) {
            // the device numbers slots from 1
            controller.reportError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
