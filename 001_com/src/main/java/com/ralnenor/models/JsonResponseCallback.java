/*
 * Parses a raw response body as JSON and routes it to an optional ResponseListener. An object
 * without an "error" key counts as success, and any other object counts as a failure carrying the
 * error text. Every path checks the listener for null, so it may be absent.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.log.Logger;

final class JsonResponseCallback extends com.d.a.a.f {

	private ResponseListener listener;

	JsonResponseCallback(
			ApiClient client,
			ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public final void a(String responseBody) {
		try {
			JSONObject response = new JSONObject(responseBody);

			if (!response.has("error")) {
				if (this.listener != null)
					this.listener.onSuccess(response);

				return;
			}

			if (this.listener != null)
				this.listener.onFailure(response.getString("error"));
		} catch (JSONException e) {
			// A body that is not a JSON object reaches the listener as a failure whose description
			// is the raw body.
			Logger.log(e.getLocalizedMessage());
			e.printStackTrace();
			if (this.listener != null)
				this.listener.onFailure(responseBody);
		}
	}

	/**
	 * This overload ignores the Throwable and passes only the body text on as the failure
	 * description.
	 */
	@Override
	public final void a(Throwable error, String responseBody) {
		if (this.listener != null)
			this.listener.onFailure(responseBody);
	}
}
