/*
 * When connected, routes the text to the active reader session, or else sends command 18 with the
 * text decoded to bytes by ByteDecoder, reporting DEVICE_BUSY on failure.
 */
package com.bbpos.emvswipe;

final class SendTextTask implements Runnable {

    private final String text;
    private DeviceController controller;

    SendTextTask(DeviceController controller, String text) {
        this.controller = controller;
        this.text = text;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        // The session path returns early, so it can never produce a busy error.
        if (DeviceController.sessionActive) {
            DeviceController.session.sendText(text);
            return;
        }
        final boolean sendResult;
        // A null text is not decoded; the command goes out with a null payload instead.
        if (text != null) {
            sendResult = DeviceController.sendCommand(new DeviceCommand((byte) 18, ByteDecoder.decode(text)));
        } else {
            sendResult = DeviceController.sendCommand(new DeviceCommand((byte) 18, null));
        }

        if (!sendResult) {
            controller.reportError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
