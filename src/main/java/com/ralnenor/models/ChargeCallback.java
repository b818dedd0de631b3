/*
 * Outcome of a request: parsed JSON on success, ValvoNixError on failure.
 */
package com.ralnenor.models;

import org.json.JSONObject;

public interface ChargeCallback {
    void onSuccess(JSONObject responseJson);
    void onFailure(ValvoNixError error);
}
