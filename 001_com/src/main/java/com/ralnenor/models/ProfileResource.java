/*
 * Exchanges device profiles with the service at baseUrl. fetchProfiles sends the manufacturer and
 * model as device_model and hands the reply to ProfileFetchCallback, which stores it through this
 * object's context. postProfiles sends this device's DeviceProfile as a JSON body. Both requests
 * use the same /config_profile path, and each call creates a fresh client.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class ProfileResource {
    private final String fetchUrl;
    private final String postUrl;
    /**
     * Fixed once at class load, so a later change to ValvoNix.isProduction has no effect here.
     */
    private static String baseUrl = ValvoNix.isProduction ? "https://main.readerhub.example" : "https://staging.main.readerhub.example";
    /**
     * Static, so every instance shares it; once it is true, postProfiles returns without sending
     * anything.
     */
    static boolean profilesPosted = false;
    Context context;

    public ProfileResource(Context context) {
        fetchUrl = baseUrl + "/config_profile";
        postUrl = baseUrl + "/config_profile";
        this.context = context;
    }

    protected final void fetchProfiles() {
        a.a.b.a_2.b("ProfileResource fetching profiles");
        com.d.a.a.a_2 client = new com.d.a.a.a_2();
        client.a(10000);

        String.valueOf(Build.VERSION.RELEASE);
        // For example, manufacturer Acme and model X1 give "Acme X1".
        String deviceModel = String.format("%s %s", new Object[] {Build.MANUFACTURER, Build.MODEL});
        com.d.a.a.i params = new com.d.a.a.i();
        params.a("device_model", deviceModel);
        client.a(fetchUrl, params, new ProfileFetchCallback(this));
    }

    protected final void postProfiles() {
        if (profilesPosted)
            return;
        a.a.b.a_2.b("ProfileResource posting profiles");
        com.d.a.a.a_2 client = new com.d.a.a.a_2();
        client.a(30000);

        try {
            JSONObject jsonObject = new DeviceProfile(context).toJson();
            // The StringEntity constructor declares UnsupportedEncodingException, which is why the
            // catch below exists; in that case nothing is posted.
            StringEntity entity = new StringEntity(jsonObject.toString());
            client.a(context, postUrl, entity, "application/json", new ProfileResourceCallback(this));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
