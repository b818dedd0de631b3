/*
 * When connected, forwards the text to the active reader session, or else sends the byte array as
 * command -128 (0x80 read as an unsigned byte), reporting DEVICE_BUSY on failure.
 */
package com.bbpos.emvswipe;

final class SendRawTask implements Runnable {

    private final byte[] data;
    private final String text;
    private DeviceController controller;

    SendRawTask(DeviceController controller, String text, byte[] data) {
        this.controller = controller;
        this.text = text;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        // Each run uses only one of the two inputs: the text in session mode and the data
        // otherwise.
        if (DeviceController.sessionActive) {
            DeviceController.session.sendRaw(text);
        } else if (!DeviceController.sendCommand(new DeviceCommand((byte) -128, data))) {
            controller.reportError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
