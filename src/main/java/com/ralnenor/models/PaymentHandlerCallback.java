/*
 * Forwards a request outcome to a payment handler, building a Charge from the success JSON. Unlike
 * PaymentMessageCallback, it never inspects the body for a "message".
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import org.json.JSONObject;

final class PaymentHandlerCallback implements ChargeCallback {

    final ValvoNixPaymentHandler handler;

    PaymentHandlerCallback(ValvoNixPaymentHandler paymentHandler) {
        handler = paymentHandler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Charge chargeObject = new Charge(json);
        handler.transactionSuccessful(chargeObject);
    }


    @Override
    public void onFailure(ValvoNixError error) {
        handler.transactionFailed(error);
    }
}
