package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the created charge and its token on the EMV transaction, then passes the response on.
 */
class ChargeCreateCallback implements ChargeCallback {
    final ChargeCallback callback;
    final EmvTransaction2 transaction;

    ChargeCreateCallback(EmvTransaction2 transaction, ChargeCallback callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        if (response.has("token")) {
            try {
                transaction.chargeToken = response.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        transaction.charge = new Charge(response);
        callback.onSuccess(response);
    }

    @Override
    public void onFailure(ValvoNixError error) {
        callback.onFailure(error);
    }
}
