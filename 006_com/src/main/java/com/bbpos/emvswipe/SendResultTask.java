/*
 * When connected, maps the transaction result to one byte and sends it as command 28. In session
 * mode the command is refused with CMD_NOT_AVAILABLE instead.
 */
package com.bbpos.emvswipe;

final class SendResultTask implements Runnable {

    private final TransactionResult2 result;
    private DeviceController controller;

    SendResultTask(DeviceController controller, TransactionResult2 result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        if (DeviceController.sessionActive) {
            controller.reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
        } else {
            // APPROVED gives 0 and DECLINED gives 1; any other result, including null, keeps this
            // initial 0.
            int value = 0;
            if (result == TransactionResult2.APPROVED) {
                value = 0;
            } else if (result == TransactionResult2.DECLINED) {
                value = 1;
            }
            if (!DeviceController.sendCommand(new DeviceCommand((byte) 28, new byte[]{(byte) value}))) {
                controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
    }
}
