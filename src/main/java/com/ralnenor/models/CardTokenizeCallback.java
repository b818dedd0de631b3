/*
 * Relays a tokenization result. On success only the "token" string is taken from the reply and
 * passed on. A reply without it is reported as BAD_RESPONSE_FROM_SERVER. Request failures pass
 * their error through unchanged.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts an ChargeCallback result to ValvoNixTokenizationHandler. A null handler is allowed and
 * every call is skipped.
 */
class CardTokenizeCallback implements ChargeCallback {

    final Card card;
    final ValvoNixTokenizationHandler tokenizationHandler;

    CardTokenizeCallback(Card _card, ValvoNixTokenizationHandler _handler) {
        card = _card;
        tokenizationHandler = _handler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Logger.log("Card tokenize successful");
        try {
            // A missing "token" key makes getString throw JSONException. That turns a success
            // reply into a failure call.
            String token = json.getString("token");
            if (tokenizationHandler != null) {
                tokenizationHandler.tokenizationSuccessful(token);
            }
        } catch (JSONException e) {
            if (tokenizationHandler != null) {
                // The handler gets this fixed error rather than anything from the reply.
                tokenizationHandler.tokenizationFailed(ValvoNixErrors.BAD_RESPONSE_FROM_SERVER.getError());
            }
        }
    }


    @Override
    public void onFailure(ValvoNixError error) {
        if (tokenizationHandler != null) {
            tokenizationHandler.tokenizationFailed(error);
        }
    }
}
