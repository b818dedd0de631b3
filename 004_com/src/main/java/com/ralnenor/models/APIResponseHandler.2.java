package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixCallback;
import com.ralnenor.util.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Parses a successful HTTP body as JSON. A body that has an "error" key goes to the resource's
 * error handling even on success.
 */
class APIResponseHandler extends com.loopj.android.http.h {
    final APIResource resource;
    final ValvoNixCallback callback;

    APIResponseHandler(APIResource apiResource, ValvoNixCallback callback) {
        super();
        this.resource = apiResource;
        this.callback = callback;
    }

    @Override
    public void a(int statusCode, Header[] headers, byte[] response) {
        try {
            // Any decoding or JSON failure is reported as a general error. Callback may be null,
            // in which case nothing is reported.
            String content = new String(response, "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("error")) {
                resource.handleErrorResponse(response, callback);
            } else {
                if (callback != null)
                    callback.onSuccess(jsonObject);
            }
        } catch (Exception e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
            ValvoNixError error = ValvoNixErrors.VALVONIX_GENERAL_ERROR.getError();
            if (callback != null)
                callback.onError(error);
        }
    }

    @Override
    public void a(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // Failed requests are passed to the resource together with the raw error body, which may
        // be null.
        resource.handleErrorResponse(errorResponse, callback);
    }

}
