/*
 * Exchanges device configuration profiles with a backend. fetchProfiles asks for the profiles that
 * match this device model, and the fetch callback saves them. postProfiles uploads the locally
 * serialized profile data until a post succeeds. The base URL is picked once at class load from
 * ValvoNix.debugLogging, and both operations use the same endpoint path.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.ralnenor.models.ValvoNix;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final
class ProfileResource {

    public static final String baseUrl;
    private final String fetchUrl;
    private final String postUrl;
    Context context;
    /**
     * Static, so every instance shares it; ProfilePostCallback sets it true after a successful
     * post.
     */
    static boolean profilesPosted;

    static {
        if (ValvoNix.debugLogging) {
            baseUrl = "https://main.gateway.example";
        } else {
            baseUrl = "https://staging.main.gateway.example";
        }
        profilesPosted = false;
    }

    public ProfileResource(Context c) {
        this.fetchUrl = baseUrl + "/config_profile";
        this.postUrl = baseUrl + "/config_profile";
        this.context = c;
    }

    /**
     * Fetch device configuration profiles for this device model from the backend server.
     */
    public final void fetchProfiles() {
        ValvoNixLogger.log("ProfileResource fetching profiles");
        HttpClient client = new HttpClient();
        client.setTimeout(10000);
        String.valueOf(Build.VERSION.RELEASE);
        // Example: manufacturer "Acme" and model "X1" give device_model "Acme X1".
        String model = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        RequestParams params = new RequestParams();
        params.put("device_model", model);
        client.get(fetchUrl, params, new ProfileFetchCallback(this));
    }

    /**
     * Post the device's profile data to the backend server, unless it was already posted.
     */
    protected final void postProfiles() {
        // The flag is set by the post callback only after a successful response, so a failed post
        // is sent again on the next call.
        if (profilesPosted) {
            return;
        }
        ValvoNixLogger.log("ProfileResource posting profiles");
        HttpClient client = new HttpClient();
        client.setTimeout(30000);
        try {
            ProfileSerializer serializer = new ProfileSerializer(this.context);
            JSONObject data = serializer.toJson();
            StringEntity entity = new StringEntity(data.toString());
            client.post(this.context, postUrl, entity, "application/json", new ProfilePostCallback(this));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure nothing is sent and the flag stays false.
            e.printStackTrace();
        }
    }
}
