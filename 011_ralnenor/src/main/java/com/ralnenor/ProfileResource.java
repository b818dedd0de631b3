/*
 * Asks the API's config_profile endpoint for this device's reader profiles, sending the
 * manufacturer and model as device_model. On success the response goes to a DeviceSupportChecker,
 * whose saveProfiles persists it for later connections.
 */
package com.ralnenor;

import android.content.Context;
import android.os.Build;

import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.ValvoNixError;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResource {
    private final String profileUrl = APIResource.getRootApiUrl() + "/config_profile";
    private Context context;

    public ProfileResource(Context context) {
        this.context = context;
    }

    public void fetchProfiles() {
        Logger.log("ProfileResource fetching profiles");

        String androidVersion = String.valueOf(Build.VERSION.RELEASE);
        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        // If the put fails the exception is only printed, and the request is sent without
        // device_model.
        JSONObject request = new JSONObject();
        try {
            request.put("device_model", deviceModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource ramblerAPIResource = new APIResource();
        ramblerAPIResource.getRequest(profileUrl, request, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                try {
                    // toString(4) is what may throw JSONException here; if it does, the checker is
                    // never built and nothing is saved.
                    Logger.log("ProfileResource fetched: " + response.toString(4));
                    DeviceSupportChecker supportChecker = new DeviceSupportChecker(response);
                    supportChecker.saveProfiles(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject errorResponse) {
                // On failure the earlier stored profiles are left as they were.
                Logger.log("ProfileResource error in getting profiles : " + error.toString());
            }
        });
    }

    public void release() {
    }
}
