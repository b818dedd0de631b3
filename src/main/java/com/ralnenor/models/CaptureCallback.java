/*
 * Relays a capture request's outcome to a capture handler. Only a reply whose "captured" flag is
 * true counts as success and is wrapped in a Charge.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.util.Logger;

import org.json.JSONObject;

final class CaptureCallback implements ChargeCallback {
    final ValvoNixCaptureHandler handler;
    final ValvoNixError error;

    CaptureCallback(ValvoNixCaptureHandler captureHandler, ValvoNixError valvoNixError) {
        handler = captureHandler;
        error = valvoNixError;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // optBoolean gives false when "captured" is missing or not a boolean, so such replies take
        // the failure branch.
        boolean wasCaptured = json.optBoolean("captured");
        if (wasCaptured) {
            final Charge captureChargeObject = new Charge(json);
            handler.captureSuccessful(captureChargeObject);
        } else {
            Logger.log(ValvoNixErrors.CHARGE_NOT_CAPTURED.getError().getMessage());
            // The handler gets the error passed to the constructor, not the logged
            // CHARGE_NOT_CAPTURED error.
            handler.captureFailed(error);
        }
    }


    @Override
    public void onFailure(ValvoNixError valvoNixError) {
        handler.captureFailed(valvoNixError);
    }
}
