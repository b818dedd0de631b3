package com.ralnenor.models;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.h;

/**
 * Same routing as PostResponseHandler: an "error" key in the JSON body is a failure, anything else
 * is passed to onSuccess.
 */
class AltPostResponseHandler extends h {

    final ChargeCallback callback;
    final APIResource resource;

    AltPostResponseHandler(APIResource _resource, ChargeCallback _callback) {
        super();
        resource = _resource;
        callback = _callback;
    }

    @Override
    public void a(int statusCode, Header[] headers, byte[] response) {
        try {
            String responseStr = new String(response, "UTF-8");
            Log.d("debug", "post result received");
            JSONObject json_data = new JSONObject(responseStr);
            // A success status with an "error" key still reaches handleFailure. An unparsable body
            // leaves the callback uncalled.
            if (json_data.has("error")) {
                resource.handleFailure(response, callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(json_data);
                }
            }
        } catch (JSONException e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void a(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        resource.handleFailure(errorResponse, callback);
    }
}
