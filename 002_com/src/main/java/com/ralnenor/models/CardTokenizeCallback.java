/*
 * Turns the JSON outcome of a card tokenize request into calls on a tokenization handler: a
 * success response yields its token, while a transport failure or a reply without a token is
 * reported as failed.
 */
package com.ralnenor.models;

import android.util.Log;

import audio.calibrate.log.DebugLog;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.interfaces.JsonResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CardTokenizeCallback implements JsonResponseCallback {

    private ValvoNixTokenizationHandler tokenizationHandler;

    CardTokenizeCallback(Card card, ValvoNixTokenizationHandler tokenizationHandler) {
        this.tokenizationHandler = tokenizationHandler;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        DebugLog.log("Card tokenize successful");
        try {
            // getString throws JSONException when the key is absent, so a reply lacking "token"
            // reaches tokenizationFailed with the exception message instead of
            // tokenizationSuccessful.
            String token = response.getString("token");
            tokenizationHandler.tokenizationSuccessful(token);
        } catch (JSONException e) {
            Log.e(Card.TAG, e.getMessage(), e);
            tokenizationHandler.tokenizationFailed(e.getMessage());
        }
    }

    @Override
    public final void onFailure(String errorMessage) {
        DebugLog.log("Card tokenize failed");
        tokenizationHandler.tokenizationFailed(errorMessage);
    }
}
