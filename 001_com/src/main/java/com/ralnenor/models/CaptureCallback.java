package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

final class CaptureCallback implements ResponseListener {

	private ValvoNixCaptureHandler handler;

	CaptureCallback(ValvoNixCaptureHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		// Like the void callbacks, a response that is not captured is reported as a failure with a
		// fixed message, so exactly one callback always fires.
		if (response.optBoolean("captured")) {
			Charge charge = new Charge(response);

			this.handler.captureSuccessful(charge);
		} else {
			this.handler.captureFailed("Charge not captured");
		}
	}

	@Override
	public final void onFailure(String description) {
		this.handler.captureFailed(description);
	}
}
