/*
 * Records that the config-profile upload succeeded, so later postProfiles calls in the same
 * process do nothing.
 */
package com.ralnenor.models;

import org.apache.http.Header;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

class ProfilePostHandler extends AsyncHttpResponseHandler {
    final ProfileResource resource;

    ProfilePostHandler(ProfileResource _resource) {
        super();
        resource = _resource;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        Logger.log("ProfileResource successfully posted profiles");
        // Set only here. After a failed post the flag stays false, so the next postProfiles call
        // sends again.
        ProfileResource.profilesPosted = true;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        Logger.log("ProfileResource error in posting profiles: " + e.getLocalizedMessage());
    }

}
