/*
 * Turns the asynchronous HTTP reply to a POST into one ChargeCallback call. A success body is
 * decoded as UTF-8 and parsed as JSON. JSON without an "error" key goes to callback.onSuccess.
 * Every other outcome passes the raw bytes and the callback to resource.handleErrorResponse, which
 * builds the failure.
 */
package com.ralnenor.models;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

class AltPostResponseHandler extends AsyncHttpResponseHandler {

    /**
     * May be null. This class tests it only before calling onSuccess, and passes it unchanged to
     * handleErrorResponse.
     */
    final ChargeCallback callback;
    final APIResource resource;

    AltPostResponseHandler(APIResource _resource, ChargeCallback _callback) {
        super();
        resource = _resource;
        callback = _callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            // The UTF-8 decode replaces malformed bytes instead of throwing, so an undecodable
            // body ends up failing at the JSON parse.
            String responseStr = new String(response, "UTF-8");
            Log.d("debug", "post result received");
            JSONObject json_data = new JSONObject(responseStr);
            // A success status with an "error" key still reaches handleErrorResponse. An unparsable body
            // is passed to handleErrorResponse as well.
            if (json_data.has("error")) {
                resource.handleErrorResponse(response, callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(json_data);
                }
            }
        } catch (JSONException e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
            resource.handleErrorResponse(response, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // A transport failure or error status takes the same route as an error body: the resource
        // interprets the bytes.
        resource.handleErrorResponse(errorResponse, callback);
    }
}
