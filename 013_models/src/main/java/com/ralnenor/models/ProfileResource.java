package com.ralnenor.models;

import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import reader.audio.log.Logger;

public final class ProfileResource {

    private static String baseUrl;
    private final String fetchUrl;
    private final String postUrl;
    Context context;
    static boolean profilesPosted = false;

    static {
        // Fixed once, when the class loads. Changing ValvoNix.productionMode afterwards does not
        // change the URL.
        baseUrl = ValvoNix.productionMode ? "https://main.profiles.example" : "https://staging.main.profiles.example";
    }

    public ProfileResource(Context context) {
        this.fetchUrl = baseUrl + "/config_profile";
        this.postUrl = baseUrl + "/config_profile";
        this.context = context;
    }

    protected final void fetchProfiles() {
        Logger.debug("ProfileResource fetching profiles");
        com.d.a.a.a_2 client = new com.d.a.a.a_2();
        // Timeout of 10000, given in the same units as the 30000 used for posting.
        client.a(10000);


        // The result is discarded, so the OS release is not sent.
        String.valueOf(VERSION.RELEASE);
        String model = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        com.d.a.a.i params = new com.d.a.a.i();
        params.a("device_model", model);

        client.a(fetchUrl, params, new ProfileFetchCallback(this));
    }

    protected final void postProfiles() {

        // Returns early once the flag is set. Nothing in this class sets it, so every call posts
        // unless other code sets the flag.
        if (profilesPosted) {
            return;
        }

        Logger.debug("ProfileResource posting profiles");
        com.d.a.a.a_2 client = new com.d.a.a.a_2();
        client.a(30000);

        try {
            // Posts the profile saved on this device, read fresh from preferences and the store.
            ConfigProfile configProfile = new ConfigProfile(context);
            JSONObject profile = configProfile.toJson();
            StringEntity entity = new StringEntity(profile.toString());

            client.a(context, postUrl, entity, "application/json", new ProfilePostCallback(this));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }
}
