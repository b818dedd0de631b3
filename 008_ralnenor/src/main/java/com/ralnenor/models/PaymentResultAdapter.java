/*
 * Passes response results on to a payment handler: a success object is wrapped in a new Charge for
 * transactionSuccessful, and a failure message goes to transactionFailed unchanged.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

/**
 * A ResponseCallback that forwards results to a {@link ValvoNixPaymentHandler}.
 */
final class PaymentResultAdapter implements ResponseCallback {

	/**
	 * Called without a null check, so a null handler throws NullPointerException on either result.
	 */
	private ValvoNixPaymentHandler handler;
	
	PaymentResultAdapter(Card card, ValvoNixPaymentHandler chargeHandler) {
		this.handler = chargeHandler;
	}
	
	@Override
	public final void onSuccess(JSONObject result) {
		Charge charge = new Charge(result);
    	this.handler.transactionSuccessful(charge);
	}

	@Override
	public final void onFailure(String errorMessage) {
		this.handler.transactionFailed(errorMessage);
	}

}
