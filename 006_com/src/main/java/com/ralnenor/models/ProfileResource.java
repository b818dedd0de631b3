package com.ralnenor.models;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.b;
import com.loopj.android.http.w;

public class ProfileResource {

    /**
     * The host is fixed once, when the class loads. Changing the environment afterwards has no
     * effect here.
     */
    public static final String BASE_URL = ValvoNix.isProductionEnvironment ? "https://main.payments.example" : "https://staging.main.payments.example";
    private final String fetchUrl;
    private final String postUrl;
    Context context;
    static boolean profilesPosted = false;

    public ProfileResource(Context ctx) {
        super();
        fetchUrl = BASE_URL + "/config_profile";
        postUrl = BASE_URL + "/config_profile";
        context = ctx;
    }

    /**
     * Fetch config profiles from the server and save them to shared preferences
     */
    protected void fetchProfiles() {
        Logger.log("ProfileResource fetching profiles");
        // Timeout is in milliseconds, 10 seconds for the fetch.
        int timeout = 10000;
        b client = new b();
        client.a(timeout);
        String os_version = String.valueOf(Build.VERSION.RELEASE);
        // The server selects a profile by "MANUFACTURER MODEL". os_version is computed but never
        // sent.
        String model = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        w requestParams = new w();
        requestParams.a("device_model", model);
        client.a(fetchUrl, requestParams, new ProfileFetchHandler(this));
    }

    /**
     * Post the config profiles to the server, once per process.
     */
    protected void postProfiles() {
        // The flag is set only by ProfilePostHandler on success, so a failed post is tried again
        // on the next call. Two calls made before the reply can both post.
        if (profilesPosted) {
            return;
        }
        Logger.log("ProfileResource posting profiles");
        b client = new b();
        int timeout = 30000;
        client.a(timeout);
        try {
            // The profile posted is the one read back from preferences, not a freshly fetched one.
            ConfigProfile configProfile = new ConfigProfile(context);
            JSONObject json = configProfile.toJson();
            StringEntity se = new StringEntity(json.toString());
            client.a(context, postUrl, se, "application/json", new ProfilePostHandler(this));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
