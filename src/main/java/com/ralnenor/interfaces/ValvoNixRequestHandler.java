/*
 * The callback pair used by APIResource: on success the parsed JSON body, on failure a
 * ValvoNixError plus the body, which may be null.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

import org.json.JSONObject;

public interface ValvoNixRequestHandler {

    void requestSuccessful(JSONObject json);

    void requestFailed(ValvoNixError error, JSONObject json);

}
