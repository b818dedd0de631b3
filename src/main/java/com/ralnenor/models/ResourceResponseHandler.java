/*
 * Response handler for an HTTP client request made for an API resource. A successful body is
 * decoded as UTF-8 JSON; an object with an "error" key, like any failed HTTP response, goes to the
 * resource's error handling, and other objects go to the callback.
 */
package com.ralnenor.models;

import org.apache.http.Header;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Parses API responses and passes the result or an error to the callback.
 */
class ResourceResponseHandler extends AsyncHttpResponseHandler {
    ResourceResponseHandler(APIResource owner, ChargeCallback callback) {
        this.resource = owner;
        this.callback = callback;
    }
    final APIResource resource;
    final ChargeCallback callback;

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        JSONObject obj = null;
        String str = null;
        // Decoding or JSON errors, and exceptions thrown from the callback's onSuccess, become a
        // general error sent to onFailure. A null callback drops the result.
        try {
            str = new String(responseBody, "UTF-8");
            final JSONObject temp = new JSONObject(str);
            obj = temp; // the JSONException will fall before this if necessary.
            if (obj.has("error")) {
                this.resource.handleErrorResponse(responseBody, this.callback);
            } else {
                if (this.callback != null)
                    this.callback.onSuccess(obj);

            }
        } catch (final Exception e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();

            ValvoNixError error = ValvoNixErrors.VALVONIX_GENERAL_ERROR.getError();

            if (this.callback != null) {
                this.callback.onFailure(error);
            }
        }
    }

    @Override
    public void onFailure(int httpStatus, Header[] headers, byte[] responseBody, Throwable error) {
        this.resource.handleErrorResponse(responseBody, this.callback);
    }
}
