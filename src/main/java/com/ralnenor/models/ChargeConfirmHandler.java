/*
 * Relays the result of a charge confirmation to the caller's callback unchanged, keeping a
 * reference to the transaction being confirmed.
 */
package com.ralnenor.models;

import org.json.JSONObject;


class ChargeConfirmHandler implements ChargeCallback {

    final ChargeCallback callback;
    final CFEMVTransaction transaction;

    ChargeConfirmHandler (CFEMVTransaction transaction, ChargeCallback callback) {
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
