package com.ralnenor.models;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Parses a successful HTTP body as JSON and routes it to the callback; a body carrying an "error"
 * key goes to the resource's error path even on a 2xx status.
 */
class ApiResponseHandler extends AsyncHttpResponseHandler {
    final ChargeCallback callback;
    final APIResource resource;

    ApiResponseHandler(APIResource resource, ChargeCallback callback) {
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        try {
            final String result = new String(responseBody, "UTF-8");
            Log.d("debug", "post result: " + result);
            final JSONObject jsonResponse = new JSONObject(result);
            if (jsonResponse.has("error")) {
                this.resource.handleErrorResponse(responseBody, this.callback);
            } else if (this.callback != null) {
                this.callback.onSuccess(jsonResponse);
            }
        } catch (Exception e) {
            // Any decoding or JSON failure is reported as a general error. Callback may be null,
            // in which case nothing is reported.
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
            ValvoNixError error = ValvoNixErrors.VALVONIX_GENERAL_ERROR.getError();
            if (callback != null)
                callback.onFailure(error);
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        // Failed requests are passed to the resource together with the raw error body, which may
        // be null. Non-2xx statuses and network failures share the resource's error handling.
        this.resource.handleErrorResponse(responseBody, this.callback);
    }
}
