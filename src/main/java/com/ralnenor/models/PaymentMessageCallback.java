/*
 * Relays a charge outcome to a payment handler. A success reply that contains a "message" key is
 * reported to the handler as a failure.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class PaymentMessageCallback implements ChargeCallback {

    final ValvoNixPaymentHandler handler;

    PaymentMessageCallback(ValvoNixPaymentHandler paymentHandler) {
        handler = paymentHandler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Logger.log("Card chargeCard successful");
        // Built before the check, so it is created even when the reply is reported as a failure.
        final Charge chargeObject = new Charge(json);
        if (json.has("message")) {
            // This default stays if "message" or "status" is missing or unreadable.
            // {"message":"Declined","status":402} gives an error with that message and code 402.
            ValvoNixError error = ValvoNixErrors.TRANSACTION_ERROR.getError();
            try {
                error = (new ValvoNixError(json.getString("message"), json.getInt("status")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.transactionFailed(error);
        } else {
            handler.transactionSuccessful(chargeObject);
        }
    }


    @Override
    public void onFailure(ValvoNixError error) {
        handler.transactionFailed(error);
    }
}
