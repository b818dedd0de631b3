package com.ralnenor.interfaces;

import org.json.JSONObject;

/**
 * Callback interface used to handle response for transactions
 */
public interface ResponseCallback {
    /**
     * Called only when the parsed response has no "error" key.
     */
    public void onSuccess(JSONObject result);
    public void onFailure(String errorMessage);
}
