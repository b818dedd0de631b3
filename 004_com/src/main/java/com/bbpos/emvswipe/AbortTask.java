/*
 * When the controller is ready, sends device command 4 with the bytes from buildTransactionBytes,
 * then clears the shared amount, cashback, type code, currency and default-EMV-flow state whether
 * or not the send succeeded; when not ready it does nothing at all.
 */
package com.bbpos.emvswipe;

final class Abort
        implements Runnable {

    Abort(SwipeController controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!controller.isReady()) {
            return;
        } else {
            boolean flag = SwipeController.sendCommand(new DeviceCommand((byte) 4, SwipeController.buildTransactionBytes()));
            SwipeController.amount = "0";
            SwipeController.cashbackAmount = "0";
            SwipeController.setTransactionTypeCode(null);
            SwipeController.currencyCode = "";
            SwipeController.setDefaultEmvFlow(false);
            // A command that is not sent is reported as DEVICE_BUSY.
            if (!flag) {
                controller.notifyError(ErrorCode.DEVICE_BUSY, "");
            }
            return;
        }
    }

    private SwipeController controller;
}
