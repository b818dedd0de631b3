/*
 * Turns a raw HTTP reply into a ChargeCallback result. The three-argument override decodes the
 * body as UTF-8 JSON and sends objects without an "error" key to onSuccess. Bodies that have that
 * key, and every call of the overload that also takes a Throwable, go as raw bytes to
 * resource.handleErrorResponse.
 */
package com.ralnenor.models;

import org.apache.http.Header;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.h;

/**
 * Sends HTTP replies to an ChargeCallback; callback may be null, in which case successes and parse
 * failures are dropped.
 */
class ApiResponseHandler extends h
{

    final APIResource resource;
    final ChargeCallback callback;

    ApiResponseHandler(APIResource resource, ChargeCallback callback) {

        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void a(int statusCode, Header[] headers, byte[] responseBody) {
        try {

            String jsonStr = new String(responseBody, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("error")) {

                resource.handleErrorResponse(responseBody, callback);

            } else {

                if (callback != null) {

                    callback.onSuccess(jsonObj);

                }
            }
        } catch (Exception e) {

            // Reached for any exception in the try: a null body, text that is not a JSON object,
            // or an exception thrown by onSuccess or handleErrorResponse. In the last case the
            // callback then also gets onFailure.
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
            ValvoNixError error = ValvoNixErrors.VALVONIX_GENERAL_ERROR.getError();

            if (callback != null) {

                callback.onFailure(error);

            }
        }
    }

    @Override
    public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        resource.handleErrorResponse(responseBody, callback);
    }
}
