/*
 * Turns an async HTTP reply into a ChargeCallback result. A success body is decoded as UTF-8 JSON
 * and passed to onSuccess, unless it holds an "error" key. In that case it goes, like every failed
 * request, to APIResource.handleErrorResponse with the raw bytes.
 */
package com.ralnenor.models;

import org.apache.http.Header;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

class ApiFallbackResponseHandler extends AsyncHttpResponseHandler {
    final ChargeCallback callback;
    final APIResource resource;

    ApiFallbackResponseHandler(APIResource resource, ChargeCallback callback) {
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        try {
            // A null body or invalid JSON throws here and ends in VALVONIX_GENERAL_ERROR. A null
            // callback is skipped on this path but is still handed to handleErrorResponse.
            final String result = new String(responseBody, "UTF-8");
            final JSONObject jsonResponse = new JSONObject(result);
            if (jsonResponse.has("error")) {
                this.resource.handleErrorResponse(responseBody, this.callback);
            } else if (this.callback != null) {
                this.callback.onSuccess(jsonResponse);
            }
        } catch (Exception e) {
            Logger.log( e.getLocalizedMessage() );
            e.printStackTrace();
            ValvoNixError deviceError = ValvoNixErrors.VALVONIX_GENERAL_ERROR.getError();
            if (this.callback != null) {
                this.callback.onFailure( deviceError );
            }
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        this.resource.handleErrorResponse(responseBody, this.callback);
    }
}
