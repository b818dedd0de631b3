/*
 * Receives the outcome of voiding a transaction for a WalkerReader and only logs it, whether it
 * succeeded or failed; neither method uses the stored walker.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.util.Logger;

class ReversalPaymentHandler implements ValvoNixPaymentHandler {
    final WalkerReader walker;

    ReversalPaymentHandler(WalkerReader walkerReader) {
        this.walker = walkerReader;
    }

    @Override
    public void transactionSuccessful(Charge charge) {
        Logger.log("WalkerReader onReturnReversalData: Successfully voided");
    }

    @Override
    public void transactionFailed(ValvoNixError error) {
        Logger.log("WalkerReader onReturnReversalData: " + error.getMessage());
    }
}
