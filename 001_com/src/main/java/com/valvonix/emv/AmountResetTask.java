/*
 * Sends the transaction data to the reader as command 0x04, then clears the shared amount,
 * cashback and currency texts and the controller's amount and error state.
 */
package com.valvonix.emv;

final class AmountResetTask implements Runnable {
    private CipherNameMiddle controller;

    AmountResetTask(CipherNameMiddle controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        // The data is built before the resets below run, so it holds the values current at call
        // time.
        controller.transmit(new RequestFrame((byte) 0x04, controller.buildTransactionData()));
        CipherNameMiddle.amountText = "0";
        CipherNameMiddle.cashbackText = "0";
        controller.clearAmount();
        CipherNameMiddle.currencyText = "";
        controller.clearErrorState();
    }

}
