package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

import reader.audio.log.Logger;

/**
 * Handles the fetch response: the body is parsed as a profile and saved.
 */
final class ProfileFetchCallback extends com.d.a.a.f {

    private ProfileResource resource;

    ProfileFetchCallback(ProfileResource resource) {
        this.resource = resource;
    }

    @Override
    public final void a(String result) {

        Logger.debug("ProfileResource fetched: " + result);

        try {
            JSONObject jProfiles = new JSONObject(result);
            // If the body is valid JSON but lacks the profile keys, every mode is saved as
            // UNKNOWN, which the code treats as enabled.
            ConfigProfile profile = new ConfigProfile(jProfiles);
            profile.saveProfiles(resource.context);

        } catch (JSONException e) {
            Logger.debug(e.getLocalizedMessage());
            e.printStackTrace(); 
        }
    }

    /**
     * Failures are only logged. The saved profile is left unchanged.
     */
    @Override
    public final void a(Throwable error, String response) {
        Logger.debug("ProfileResource error in getting profiles : " + response);
    }
}
