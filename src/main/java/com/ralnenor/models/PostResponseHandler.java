package com.ralnenor.models;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Routes a POST reply to an ChargeCallback. A body that parses as JSON with an "error" key goes to
 * the resource's failure path even on a success status.
 */
class PostResponseHandler extends AsyncHttpResponseHandler {

    final ChargeCallback callback;
    final APIResource resource;

    PostResponseHandler(APIResource _resource, ChargeCallback _callback) {
        super();
        resource = _resource;
        callback = _callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            String responseStr = new String(response, "UTF-8");
            Log.d("debug", "post result received");
            JSONObject json_data = new JSONObject(responseStr);
            // The "error" check comes before onSuccess, so a callback never sees an error body as
            // success. A body that is not JSON is logged and goes to the failure path.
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
        resource.handleErrorResponse(errorResponse, callback);
    }
}
