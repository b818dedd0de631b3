package com.ralnenor.models;

import com.ralnenor.interfaces.ApiCallback;

import org.json.JSONObject;

/**
 * Passes ApiCallback results to a ChargeCallback unchanged.
 */
class ForwardingChargeCallback implements ApiCallback {

    final ChargeCallback callback;
    final ChargeResource resource;

    ForwardingChargeCallback(ChargeResource _resource, ChargeCallback chargeCallback) {
        resource = _resource;
        callback = chargeCallback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        callback.onSuccess(json);
    }
    @Override
    public void onFailure(ValvoNixError error) {
        callback.onFailure(error);
    }
}
