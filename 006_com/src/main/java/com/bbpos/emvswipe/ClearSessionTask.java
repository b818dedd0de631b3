/*
 * When connected, sends command 4 carrying the session bytes, then resets the shared amount,
 * currency and date text, clears the buffers and marks the controller not idle. The reset happens
 * whether or not the send succeeded.
 */
package com.bbpos.emvswipe;

final class ClearSessionTask implements Runnable {

    private DeviceController controller;

    ClearSessionTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isConnected()) {
            return;
        }
        // The send result is kept rather than checked at once, so the shared state is always reset
        // before any DEVICE_BUSY report.
        boolean sent = DeviceController.sendCommand(new DeviceCommand((byte) 4, DeviceController.getSessionBytes()));
        DeviceController.amountText = "0";
        DeviceController.currencyText = "0";
        DeviceController.clearBuffers(null);
        DeviceController.dateText = "";
        DeviceController.setIdle(false);
        // A command that is not sent is reported as DEVICE_BUSY.
        if (!sent) {
            controller.reportError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
