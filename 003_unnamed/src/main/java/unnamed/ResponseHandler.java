/*
 * Handler that ApiClient.post attaches to each request, passing the caller's CardCallback along.
 * The reply text is parsed once here, and all failures are reported through
 * ApiClient.handleErrorResponse, which logs the message and calls onFailure. The listener may be
 * null, and each call checks for that.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies with an "error" key, or that don't parse as JSON, go to onFailure. Any other JSON goes to
 * onSuccess.
 */
final class ResponseHandler extends TextResponseHandler {
    final CardCallback listener;
    final ApiClient    client;

    ResponseHandler(ApiClient apiClient, CardCallback cb) {
        super();
        client   = apiClient;
        listener = cb;
    }

    @Override
    public final void onResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("error")) {
                ApiClient.handleErrorResponse(response, listener);
            } else {
                if (listener != null)
                    listener.onSuccess(jsonResponse);
            }
        } catch (JSONException e) {
            // Logs the parse error, then handleErrorResponse logs the fallback message as well.
            SdkLogger.log(e.getLocalizedMessage());
            ApiClient.handleErrorResponse(response, listener);
        }
    }

    @Override
    public final void onFailure(String errorResponse) {
        // Error bodies are parsed for status and message, and fall back to 500 when they aren't
        // JSON.
        ApiClient.handleErrorResponse(errorResponse, listener);
    }
}
