/*
 * Serializes the ConfigProfile built from the stored context to JSON and posts it as an
 * application/json body to the config_profile endpoint, with a ProfilePostCallback bound to this
 * resource receiving the reply.
 */
package com.ralnenor.models;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import audio.calibrate.log.DebugLog;
import com.loopj.android.http.AsyncHttpClient;
import com.valvonix.config.ConfigProfile;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class ProfileResource {

	Context context;

	public ProfileResource(Context context) {
        this.context = context;
    }

	protected final void postProfiles() {
		DebugLog.log("ProfileResource posting profiles");
		AsyncHttpClient client = new AsyncHttpClient();
		client.a(30 * 1000);

		try {
			JSONObject profileJson = new ConfigProfile(context).toJson();
			// The StringEntity constructor declares UnsupportedEncodingException; if it is thrown,
			// the trace is only printed and no request is sent.
			StringEntity data = new StringEntity(profileJson.toString());
			client.a(context, "https://staging.main.api.example/config_profile",
					data, "application/json", new ProfilePostCallback(this));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
