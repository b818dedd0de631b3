package com.ralnenor.models;

import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a raw API response into success or failure calls on the callback.
 */
final class ApiResponseHandler extends com.b.a.a.f {

	private ResponseCallback callback;
	
    /**
     * @param model the model the request was made for
     * @param callback receives the parsed response or the error message
     */
    ApiResponseHandler(PaymentModel model, ResponseCallback callback) {
        super();
		this.callback = callback;
    }

    @Override
    public final void a(String response) {
        try {
        	JSONObject json = new JSONObject(response);
        	boolean error = false;
	        // Any response holding an "error" key is a failure, whatever else it contains.
	        if (json.has("error")) error = true;

	        if (error) {
	        	if (this.callback == null) return;
	        	String errorMsg = json.getString("error");
	        	this.callback.onFailure(errorMsg);
	        } else {
	        	if (this.callback != null) this.callback.onSuccess(json);
	        }
        } catch (JSONException e) {
        	// Unparseable responses are reported as failures with the raw body as the message.
        	e.printStackTrace();
        	if (this.callback != null) this.callback.onFailure(response);
        }
    }

    @Override
    public final void a(Throwable error, String content) {
		// Transport failures pass the response body, which may be empty, as the message.
		if (this.callback != null) this.callback.onFailure(content);
    }
}
