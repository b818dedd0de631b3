/*
 * Relays a request's outcome to one wrapped callback, JSON on success and the error on failure,
 * adding no checks of its own.
 */
package com.ralnenor.models;


import org.json.JSONObject;

/**
 * Passes ChargeCallback results to a ChargeCallback unchanged.
 */
class ForwardingChargeCallback implements ChargeCallback {

    final ChargeCallback callback;
    final APIResource resource;

    /**
     * The wrapped callback must be non-null, since both methods call it directly.
     */
    ForwardingChargeCallback(APIResource _resource, ChargeCallback chargeCallback) {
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
