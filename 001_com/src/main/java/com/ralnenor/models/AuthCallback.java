/*
 * Adapts a card-auth response to the auth handler. A success body becomes a Charge passed to
 * authValid, and a failure description goes unchanged to authFailed; each outcome is logged first.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONObject;

import sdk.util.log.Logger;

final class AuthCallback implements ResponseListener {

	private ValvoNixAuthHandler handler;

	AuthCallback(
			Card card,
			ValvoNixAuthHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		Logger.log("Card auth successful");
		Charge charge = new Charge(response);

		this.handler.authValid(charge);
	}

	@Override
	public final void onFailure(String description) {
		Logger.log("Card auth failed");

		this.handler.authFailed(description);
	}
}
