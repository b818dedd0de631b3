/*
 * Fetches this device's reader compatibility profile from the server and uploads the locally
 * stored one. Both use asynchronous loopj requests. Replies are handled by ProfileFetchHandler,
 * which saves the fetched profile, and ProfilePostHandler, which sets profilesPosted.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class ProfileResource {

    /**
     * Static and final, so the environment flag is read once when the class is initialized.
     * Changing it later does not move the URL.
     */
    public static final String BASE_URL = ValvoNix.isProductionEnvironment ? "https://main.payments.example" : "https://staging.main.payments.example";
    private final String fetchUrl;
    private final String postUrl;
    Context context;
    /**
     * Static for the whole process. Only ProfilePostHandler sets it, after a successful upload.
     */
    static boolean profilesPosted = false;

    public ProfileResource(Context ctx) {
        super();
        // Fetch and post share one path and differ only in HTTP method.
        fetchUrl = BASE_URL + "/config_profile";
        postUrl = BASE_URL + "/config_profile";
        context = ctx;
    }

    /**
     * Fetch config profiles from the server and save them to shared preferences
     */
    protected void fetchProfiles() {
        Logger.log("ProfileResource fetching profiles");
        int timeout = 10000;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeout);
        String os_version = String.valueOf(Build.VERSION.RELEASE);
        String model = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        RequestParams requestParams = new RequestParams();
        // The device is identified as "manufacturer model", the same format that
        // ConfigProfile.toJson writes.
        requestParams.put("device_model", model);
        client.get(fetchUrl, requestParams, new ProfileFetchHandler(this));
    }

    /**
     * Post the config profiles to the server, once per process.
     */
    protected void postProfiles() {
        // Because the flag is set only when a reply succeeds, two calls made before the first
        // reply both send a post.
        if (profilesPosted) {
            return;
        }
        Logger.log("ProfileResource posting profiles");
        AsyncHttpClient client = new AsyncHttpClient();
        int timeout = 30000;
        client.setTimeout(timeout);
        try {
            // Uploads the values from local preferences and the ProfileDatabase, not any fetched
            // profile still in memory.
            ConfigProfile configProfile = new ConfigProfile(context);
            JSONObject json = configProfile.toJson();
            StringEntity se = new StringEntity(json.toString());
            client.post(context, postUrl, se, "application/json", new ProfilePostHandler(this));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
