package com.valvonix.emv;

final class AmountResetTask implements Runnable {
    private ReaderController controller;

    AmountResetTask(ReaderController controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        controller.transmit(new RequestFrame((byte) 0x04, controller.buildTransactionData()));
        ReaderController.amountText = "0";
        ReaderController.cashbackText = "0";
        controller.clearAmount();
        ReaderController.currencyText = "";
        controller.clearErrorState();
    }

}
