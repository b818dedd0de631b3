/*
 * Hands a charge-server reply back to the EMV flow through WalkerReader.emvController.b. A
 * successful reply is unwrapped to the charge object, and its "response_tlv" string is passed on.
 * When the charge cannot be read or lacks that key, null is passed instead. onFailure also passes
 * null, then forwards the error to walker.listener.onError.
 */
package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class OnlineProcessHandler implements ChargeCallback
{

    final WalkerReader walker;

    OnlineProcessHandler(WalkerReader walker) {

        this.walker = walker;
    }

    @Override
    public void onSuccess(JSONObject result) {

        JSONObject chargeJson;
        try {
            // Example: {"status":"ok","response_tlv":"X"} is used as it is.
            // {"status":1,"options":{...}}, or a reply with no "status", uses the nested "options"
            // object instead.
            if (result.has("status") && result.get("status") instanceof String) {
                // response is the charge itself rather than one wrapped in 'options'
                chargeJson = result;
            } else {
                chargeJson = (JSONObject) result.get("options");
            }
            Log.d("debug", "charge = " + chargeJson.toString());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            Logger.log("WalkerReader onRequestOnlineProcess: Invalid Response");
            // Answers the EMV controller with null before returning, so a malformed reply still
            // ends the online process.
            Logger.log("********** sendOnlineProcessResult (NULL0) **********");
            WalkerReader.emvController.b((String) null);
            return;
        }
        if (chargeJson.has("response_tlv")) {
            try {
                Logger.log("********** sendOnlineProcessResult **********");
                WalkerReader.emvController.b(chargeJson.getString("response_tlv"));
            } catch (JSONException e) {
                Logger.log("********** sendOnlineProcessResult (NULL1) **********");
                WalkerReader.emvController.b((String) null);
                e.printStackTrace();
            }
        } else {
            Logger.log("WalkerReader onRequestOnlineProcess: Invalid Response");
            Logger.log("********** sendOnlineProcessResult (NULL2) **********");
            WalkerReader.emvController.b((String) null);
        }
    }

    @Override
    public void onFailure(ValvoNixError error) {

        Logger.log("********** sendOnlineProcessResult (null) **********");
        // The controller is answered first, and only then does the listener hear the error.
        WalkerReader.emvController.b((String) null);
        walker.listener.onError(error);
    }
}
