package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

final class VoidChargeCallback implements ResponseListener {

	private ValvoNixPaymentHandler handler;

	VoidChargeCallback(ValvoNixPaymentHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		// If "voided" is missing or false, neither callback fires, so a caller waiting for a
		// result gets nothing.
		if (response.optBoolean("voided")) {
			Charge charge = new Charge(response);

			this.handler.transactionSuccessful(charge);
		}
	}

	@Override
	public final void onFailure(String description) {
		this.handler.transactionFailed(description);
	}
}
