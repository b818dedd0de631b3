/*
 * Builds a new AsyncHttpClient for each call and passes it the URL, params and a ResponseForwarder
 * that wraps this client and the caller's callback.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class ApiClient {
	protected final void postRequest(final String serverUrl, final RequestParams params,
			final JsonResponseCallback responseCallback) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.a(30 * 1000);
		client.b(serverUrl, params, new ResponseForwarder(this, responseCallback));
	}
}
