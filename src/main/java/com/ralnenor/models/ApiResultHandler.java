/*
 * Turns the async HTTP client's responses into ChargeCallback calls for one APIResource request.
 * On a success status the body is read as UTF-8 JSON. A body with an "error" key goes to
 * apiResource.handleErrorResponse, the same as a failed request. Any other JSON object reaches
 * callback.onSuccess when a callback is present. onFailure passes the raw body to
 * handleErrorResponse unchanged.
 */
package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ApiResultHandler extends AsyncHttpResponseHandler {

    final APIResource apiResource;
    final ChargeCallback callback;

    ApiResultHandler(APIResource apiResource, ChargeCallback callback) {
        super();
        this.apiResource = apiResource;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            // A body that is not JSON is logged and goes to the error path.
            String responseString = new String(response, "UTF-8");
            Log.d("debug","post result: " + responseString);
            JSONObject json = new JSONObject(responseString);
            if (json.has("error")) {
                apiResource.handleErrorResponse(response, callback);
            } else if (this.callback != null) {
                this.callback.onSuccess(json);
            }
        } catch (JSONException e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
            apiResource.handleErrorResponse(response, callback);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the callback would get no call at all.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
        apiResource.handleErrorResponse(response, this.callback);
    }
}
