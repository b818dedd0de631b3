package unnamed;

import org.json.JSONObject;

/**
 * The response handlers call onSuccess or onFailure once for each delivered response.
 */
public interface CardCallback {
    void onSuccess(JSONObject data);

    void onFailure(String error, int code);
}
