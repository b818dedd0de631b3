/*
 * Handles the reply to the config-profile fetch. The body is parsed into a ConfigProfile and
 * persisted by saveProfiles, using the resource's context. An unparsable body is only logged, and
 * nothing is saved. A failed request is only logged.
 */
package com.ralnenor.models;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

class ProfileFetchHandler extends AsyncHttpResponseHandler {
    final ProfileResource resource;

    ProfileFetchHandler(ProfileResource _resource) {
        super();
        resource = _resource;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            String responseStr = new String(response, "UTF-8");
            JSONObject json_data = new JSONObject(responseStr);
            Logger.log("ProfileResource fetched: " + responseStr);
            // A reply without any reader block still saves, writing code 0 for all three readers.
            ConfigProfile configProfile = new ConfigProfile(json_data);
            configProfile.saveProfiles(resource.context);
        } catch (JSONException e) {
            Logger.log(e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        try {
            // Logs the response body when there is one. Otherwise it logs the throwable's message.
            String errorStr = errorResponse != null ? new String(errorResponse, "UTF-8") : e.getLocalizedMessage();
            Logger.log("ProfileResource error in getting profiles : " + errorStr);
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }
}
