/*
 * Turns the text of an HTTP reply into a CardCallback call. Parsed JSON goes to onSuccess, and
 * everything else goes through ApiClient.handleErrorResponse. That method reads status and message
 * from the text, defaulting to 500 and a generic message. Unlike ResponseHandler, it does not log
 * the parse exception.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public handler with the same routing as ResponseHandler: an "error" key or unparsable text goes
 * to onFailure, otherwise onSuccess.
 */
public final class PublicResponseHandler extends TextResponseHandler {
    /**
     * May be null, since both onSuccess here and handleErrorResponse check it first.
     */
    final CardCallback listener;
    final ApiClient    client;

    public PublicResponseHandler(ApiClient apiClient, CardCallback cb) {
        super();
        client   = apiClient;
        listener = cb;
    }

    @Override
    public final void onResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("error"))
                ApiClient.handleErrorResponse(response, listener);
            else if (listener != null)
                listener.onSuccess(jsonResponse);
        } catch (JSONException e) {
            // Text that isn't JSON fails to parse again in handleErrorResponse, so the callback
            // gets 500 and "Bad response from server".
            ApiClient.handleErrorResponse(response, listener);
        }
    }

    @Override
    public final void onFailure(String errorResponse) {
        // A transport failure takes the same path, so its body can still supply status and
        // message.
        ApiClient.handleErrorResponse(errorResponse, listener);
    }
}
