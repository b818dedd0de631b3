/*
 * Handles the reply to an online processing request by passing its response TLV string to the
 * static WalkerReader.walker through sendOnlineProcessResult. It passes null when the reply lacks
 * that string or the request failed. Errors from a failed request also go to the listener of the
 * walker given to the constructor.
 */
package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class OnlineProcessHandler implements ChargeCallback {
    final WalkerReader walker;

    OnlineProcessHandler(WalkerReader walkerReader) {
        this.walker = walkerReader;
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            JSONObject charge = null;
            // A string "status" field means the reply is the charge itself; otherwise the charge
            // must be a nested "options" object. For example, {"status":"x","response_tlv":"y"}
            // sends "y", and a reply with neither key throws JSONException, handled below by
            // sending null.
            if (result.has("status") && result.get("status") instanceof String) {
                charge = result;
            } else {
                charge = (JSONObject) result.get("options");
            }
            Log.d("debug", "charge = " + charge.toString());
            if (charge.has("response_tlv")) {
                try {
                    Logger.log("********** sendOnlineProcessResult **********");
                    WalkerReader.walker.sendOnlineProcessResult(charge.getString("response_tlv"));
                } catch (JSONException e) {
                    Logger.log("********** sendOnlineProcessResult (NULL1) **********");
                    WalkerReader.walker.sendOnlineProcessResult(null);
                    e.printStackTrace();
                }
            } else {
                // With no response_tlv key the reader is still answered, with null.
                Logger.log("WalkerReader onRequestOnlineProcess: Invalid Response");
                Logger.log("********** sendOnlineProcessResult (NULL2) **********");
                WalkerReader.walker.sendOnlineProcessResult(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log("WalkerReader onRequestOnlineProcess: Invalid Response");
            Logger.log("********** sendOnlineProcessResult (NULL3) **********");
            WalkerReader.walker.sendOnlineProcessResult(null);
        }
    }

    @Override
    public void onFailure(ValvoNixError error) {
        Logger.log("********** sendOnlineProcessResult (null) **********");
        // The reader is answered with null before the listener hears of the error.
        WalkerReader.walker.sendOnlineProcessResult(null);
        walker.listener.onError(error);
    }
}
