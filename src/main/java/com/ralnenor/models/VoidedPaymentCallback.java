/*
 * Turns a void request's reply into a payment handler call. A success reply counts only when
 * "voided" is true, and it then reaches transactionSuccessful as a Charge. Every other outcome
 * goes to transactionFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import org.json.JSONObject;

final class VoidedPaymentCallback implements ChargeCallback {

    final ValvoNixPaymentHandler handler;

    VoidedPaymentCallback(ValvoNixPaymentHandler paymentHandler) {
        handler = paymentHandler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // If "voided" is missing or false, the void is reported as failed.
        boolean wasVoided = json.optBoolean("voided");
        if (wasVoided) {
            final Charge voidChargeObject = new Charge(json);
            handler.transactionSuccessful(voidChargeObject);
        } else {
            // The error is a fixed constant; nothing from the reply's fields goes into it.
            handler.transactionFailed(ValvoNixError.CHARGE_NOT_VOIDED);
        }
    }


    @Override
    public void onFailure(ValvoNixError error) {
        handler.transactionFailed(error);
    }
}
