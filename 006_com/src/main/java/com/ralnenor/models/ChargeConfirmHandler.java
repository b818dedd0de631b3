package com.ralnenor.models;

import org.json.JSONObject;

import com.ralnenor.interfaces.ApiCallback;

/**
 * Passes confirmation results straight to the callback; the transaction is held but not changed
 * here.
 */
class ChargeConfirmHandler implements ApiCallback {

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
