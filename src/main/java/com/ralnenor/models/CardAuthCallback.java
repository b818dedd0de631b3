package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.util.Logger;

import org.json.JSONObject;

/**
 * Adapts an ChargeCallback result to ValvoNixAuthHandler, turning the success JSON into a Charge
 * for authValid.
 */
class CardAuthCallback implements ChargeCallback {

    final Card card;
    final ValvoNixAuthHandler authHandler;

    CardAuthCallback(Card _card, ValvoNixAuthHandler _handler) {
        card = _card;
        authHandler = _handler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Logger.log("Card auth successful");
        final Charge chargeObject = new Charge(json);
        authHandler.authValid(chargeObject);
    }


    @Override
    public void onFailure(ValvoNixError error) {
        authHandler.authFailed(error);
    }
}
