/*
 * Relays a charge result to a payment handler: a Charge built from the success JSON goes to
 * transactionSuccessful, and the failure error goes unchanged to transactionFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.util.Logger;

import org.json.JSONObject;

/**
 * Adapts an ChargeCallback result to ValvoNixPaymentHandler, wrapping the success JSON in a Charge.
 */
class CardChargeCallback implements ChargeCallback {

    final Card card;
    final ValvoNixPaymentHandler handler;

    CardChargeCallback(Card _card, ValvoNixPaymentHandler _handler) {
        card = _card;
        handler = _handler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Logger.log("Card chargeCard successful");
        Charge chargeObject = new Charge(json);
        // Unlike CardTokenizeCallback, there is no null check, so a handler must be supplied.
        handler.transactionSuccessful(chargeObject);
    }


    @Override
    public void onFailure(ValvoNixError error) {
        handler.transactionFailed(error);
    }
}
