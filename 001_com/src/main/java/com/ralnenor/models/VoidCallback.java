/*
 * Reports the outcome of a void request through the payment handler's transactionSuccessful and
 * transactionFailed pair. A failure description is forwarded unchanged, and a Charge is built from
 * the body only once the void is confirmed.
 */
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
		// A success response without "voided" set true is reported to the caller as a failure.
		if (response.optBoolean("voided")) {
			Charge charge = new Charge(response);

			this.handler.transactionSuccessful(charge);
		} else {
			this.handler.transactionFailed("Charge was not voided");
		}
	}

	@Override
	public final void onFailure(String description) {
		this.handler.transactionFailed(description);
	}
}
