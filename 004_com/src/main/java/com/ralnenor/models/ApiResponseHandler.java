package com.ralnenor.models;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.interfaces.ValvoNixCallback;
import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Routes an HTTP result to the callback; a body carrying an "error" key goes to the resource's
 * error path even on a 2xx status.
 */
class ApiResponseHandler extends AsyncHttpResponseHandler {
    final ValvoNixCallback callback;
    final APIResource resource;

    ApiResponseHandler(APIResource resource, ValvoNixCallback callback) {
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
                this.callback.onResponse(jsonResponse);
            }
        } catch (JSONException e) {
            // Parse or encoding failures are only logged, so the callback receives neither a
            // response nor an error in that case.
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        // Non-2xx statuses and network failures share the resource's error handling.
        this.resource.handleErrorResponse(responseBody, this.callback);
    }
}
