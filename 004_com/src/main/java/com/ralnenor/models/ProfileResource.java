/*
 * Asks the configuration-profile endpoint for this device's profiles. fetchProfiles builds an
 * AsyncHttpClient and adds the device manufacturer and model as the "device_model" parameter. It
 * then hands the URL, the parameters and a ProfileResponseHandler holding this resource to the
 * client's a method.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Build;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class ProfileResource
{

    private static boolean profilesLoaded = false;

    Context context;
    // =======================================================
    //  Server
    // =======================================================
    public final static String baseUrl = ValvoNix.isProductionEnvironment ? "https://main.payments.example" : "https://staging.main.payments.example";
    private final String configProfileUrl = baseUrl + "/config_profile";
    private final String profileUrl = baseUrl + "/config_profile";

    public ProfileResource(Context context)
    {
        this.context = context;
    }

    protected void fetchProfiles()
    {
        int TIMEOUT_MILLISEC = 10000;
        Logger.log("ProfileResource fetching profiles");
        AsyncHttpClient mAsync = new AsyncHttpClient();
        mAsync.a(TIMEOUT_MILLISEC);
        String systemVersion = String.valueOf(Build.VERSION.RELEASE);
        // Manufacturer and model are joined by a single space.
        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        RequestParams params = new RequestParams();
        params.put("device_model", deviceModel);
        mAsync.a(configProfileUrl, params, new ProfileResponseHandler( this ));
    }

    protected void onFetchComplete()
    {
    }

}
