/*
 * Reports the result of charging a card to the payment handler. On success it logs, builds a
 * Charge from the response body and calls transactionSuccessful; on failure it logs and forwards
 * the description to transactionFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

import sdk.util.log.Logger;

final class ChargeCardCallback implements ResponseListener {

	private ValvoNixPaymentHandler handler;

	ChargeCardCallback(
			Card card,
			ValvoNixPaymentHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		Logger.log("Card chargeCard successful");
		Charge charge = new Charge(response);

		this.handler.transactionSuccessful(charge);
	}

	@Override
	public final void onFailure(String description) {
		Logger.log("Card chargeCard failed");

		this.handler.transactionFailed(description);
	}
}
