package unnamed;

import com.ralnenor.models.ValvoNix;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Fixed once when the class initialises. Later changes to ValvoNix.debugLogging don't affect
     * it.
     */
    public static final String baseUrl = ValvoNix.debugLogging ? "https://api.payments.example" : "https://staging.api.payments.example";

    public final void post(String url, PostParams params, final CardCallback cb) {
        ApiHttpClient client = new ApiHttpClient();
        client.setTimeout(30000);// Set timeout to 30 seconds

        client.post(url, params, new ResponseHandler(this, cb));
    }

    // Reports the server's status and message, falling back to a generic error
    static void handleErrorResponse(String response, CardCallback cb) {
        // Defaults are 500 and the generic text. They are used when the body isn't JSON or lacks
        // status or message.
        int status = new ApiError("Bad response from server", 500).code;
        String message = new ApiError("Bad response from server", 500).message;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            status = jsonResponse.optInt("status", status);
            message = jsonResponse.optString("message", message);
        } catch (JSONException e) {
            // A parse failure keeps the defaults, and cb is still notified below.
            e.printStackTrace();
        }
        SdkLogger.log(message);
        // With a null cb, the only effect is the log line.
        if (cb != null)
            cb.onFailure(message, status);
    }

}
