/*
 * Receives the result of voiding a transaction and only logs it. Success logs a fixed line and
 * ignores the charge; failure logs the error message and tells no listener.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.util.Logger;

class ReversalHandler implements ValvoNixPaymentHandler
{

    final WalkerReader walker;

    ReversalHandler(WalkerReader walker) {

        this.walker = walker;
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
