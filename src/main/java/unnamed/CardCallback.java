package unnamed;

import org.json.JSONObject;

/**
 * The response handlers call onSuccess or onError once for each delivered response.
 */
public interface CardCallback {
    void onSuccess(JSONObject data);

    void onError(String error, int code);
}
