package com.ralnenor.models;

import org.json.JSONObject;

/**
 * Passes the confirmation of an EMV transaction's charge to the callback.
 */
class ChargeConfirmCallback implements ChargeCallback {
    final ChargeCallback callback;
    final EmvTransaction2 transaction;

    ChargeConfirmCallback(EmvTransaction2 transaction, ChargeCallback callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        callback.onSuccess(response);
    }

    @Override
    public void onFailure(ValvoNixError error) {
        callback.onFailure(error);
    }
}
