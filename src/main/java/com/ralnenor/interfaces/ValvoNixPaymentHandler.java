package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;

/**
 * Transaction outcome: a Charge on success, a ValvoNixError on failure.
 */
public interface ValvoNixPaymentHandler {
    void transactionSuccessful(Charge charge);
    void transactionFailed(ValvoNixError valvoNixError);
}
