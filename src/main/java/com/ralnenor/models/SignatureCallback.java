/*
 * Relays a signature update's outcome to a signature handler. Success depends only on the reply
 * JSON being non-null, not on its contents.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixSignatureHandler;

import org.json.JSONObject;

final class SignatureCallback implements ChargeCallback {

    final ValvoNixSignatureHandler handler;

    SignatureCallback(ValvoNixSignatureHandler _handler) {
        handler = _handler;
    }

    @Override
    public void onSuccess(JSONObject json) {
        if (json != null) {
            handler.signatureSuccessful();
        } else {
            // A null reply is reported as UNKNOWN_ERROR.
            handler.signatureFailed(ValvoNixErrors.UNKNOWN_ERROR.getError());
        }
    }

    @Override
    public void onFailure(ValvoNixError error) {
        handler.signatureFailed(error);
    }
}
