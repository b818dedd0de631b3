/*
 * Relays a decrypt result to a decrypt handler. On success the JSON reply is converted by
 * JsonMapper.toMap and the map is passed to decryptSuccess. On failure the error goes straight to
 * decryptFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixDecryptHandler;
import com.ralnenor.util.JsonMapper;
import com.ralnenor.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts an ChargeCallback result to ValvoNixDecryptHandler, handing over the response as a map.
 */
class CardDecryptCallback implements ChargeCallback {

    final Card card;
    final ValvoNixDecryptHandler decryptHandler;

    CardDecryptCallback(Card _card, ValvoNixDecryptHandler _handler) {
        card = _card;
        decryptHandler = _handler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Logger.log("Card decrypt successful");
        HashMap responseMap;
        try {
            responseMap = JsonMapper.toMap(json);
            // Runs only after toMap returns, so the handler receives the finished map.
            decryptHandler.decryptSuccess(responseMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure(ValvoNixError error) {
        // No null check on decryptHandler, unlike the tokenize callback.
        decryptHandler.decryptFailed(error);
    }
}
