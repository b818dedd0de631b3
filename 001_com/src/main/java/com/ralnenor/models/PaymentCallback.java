/*
 * Maps a payment response onto the payment handler: success builds a Charge from the JSON body for
 * transactionSuccessful, and failure passes the description unchanged to transactionFailed.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

final class PaymentCallback implements ResponseListener {

	private ValvoNixPaymentHandler handler;

	PaymentCallback(ValvoNixPaymentHandler handler) {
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
