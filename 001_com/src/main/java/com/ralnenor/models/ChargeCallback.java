/*
 * Turns a charge response into handler calls: a success body is wrapped in a new Charge for
 * transactionSuccessful, and a failure description goes straight to transactionFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

final class ChargeCallback implements ResponseListener {

	private ValvoNixPaymentHandler handler;

	ChargeCallback(
			Charge charge,
			ValvoNixPaymentHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		Charge charge = new Charge(response);

		this.handler.transactionSuccessful(charge);
	}

	@Override
	public final void onFailure(String description) {
		this.handler.transactionFailed(description);
	}
}
