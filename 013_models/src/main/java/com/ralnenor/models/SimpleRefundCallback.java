/*
 * Works like RefundCallback but takes no Charge. A successful response becomes a Charge for
 * transactionSuccessful. Any failure, whatever its error and code, reaches transactionFailed as
 * the fixed refund message with 472.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class SimpleRefundCallback implements ResponseCallback {

    private ValvoNixPaymentHandler paymentHandler;

    SimpleRefundCallback(final ValvoNixPaymentHandler paymentHandler) {
        this.paymentHandler = paymentHandler;
    }

    @Override
    public final void onSuccess(JSONObject responseObject) {
        // No field of the response is checked before it is reported as a success.
        Charge response2 = new Charge(responseObject);
        paymentHandler.transactionSuccessful(response2);
    }

    @Override
    public final void onFailure(String error, int code) {
        ErrorResult errorResult = new ErrorResult("Charge not refunded", 472);
        DebugLogger.log(errorResult.getMessage());
        paymentHandler.transactionFailed(errorResult.getMessage(), errorResult.getCode());
    }
}
