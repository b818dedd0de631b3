package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.log.Logger;

/**
 * Wraps a tokenize request; on success exactly one tokenization callback fires, also when the token
 * field is missing.
 */
final class TokenizationCallback implements ResponseListener {

	private ValvoNixTokenizationHandler handler;

	TokenizationCallback(
			Card card,
			ValvoNixTokenizationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		Logger.log("Card tokenize successful");

		// A success without a "token" string is logged and reported to the handler as a failure.
		try {
			String token = response.getString("token");

			this.handler.tokenizationSuccessful(token);
		} catch (JSONException e) {
			Log.e(Card.TAG, e.getMessage(), e);
			this.handler.tokenizationFailed(e.getMessage());
		}
	}

	@Override
	public final void onFailure(String description) {
		Logger.log("Card tokenize failed");

		this.handler.tokenizationFailed(description);
	}
}
