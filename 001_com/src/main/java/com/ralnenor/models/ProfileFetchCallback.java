/*
 * Handles the reply to the profile fetch that ProfileResource starts. A successful body is parsed
 * as JSON and saved as a DeviceProfile through the owner's context. A parse failure or a request
 * error is only logged.
 */
package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileFetchCallback extends com.d.a.a.f {
    private ProfileResource owner;

    ProfileFetchCallback(ProfileResource resource) {
        this.owner = resource;
    }

    @Override
    public final void a(String response) {
        a.a.b.a_2.b("ProfileResource fetched: " + response);
        try {
            JSONObject json = new JSONObject(response);
            // The owner's context must already be set; the constructor of ProfileResource sets it
            // before any fetch.
            new DeviceProfile(json).save(this.owner.context);
            return;
        } catch (JSONException e) {
            a.a.b.a_2.b(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void a(Throwable error, String response) {
        a.a.b.a_2.b("ProfileResource error in getting profiles : " + response);
    }
}
