package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

final class VoidCallback implements ResponseListener {

	private ValvoNixPaymentHandler handler;

	VoidCallback(
			Charge charge,
			ValvoNixPaymentHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		// A success response without "voided" set true gives no callback at all, so the caller
		// gets neither success nor failure.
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
