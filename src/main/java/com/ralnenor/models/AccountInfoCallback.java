/*
 * Sets MerchantAccount.emvReady from the account-info reply. A reply holding "is_emv_ready" sets
 * the flag through Boolean.parseBoolean, so only the text "true" (ignoring case) gives true. A
 * missing key, a JSONException while mapping, or a failed request all leave the flag false.
 */
package com.ralnenor.models;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.JsonMapper;
import com.ralnenor.util.Logger;

class AccountInfoCallback implements ChargeCallback
{

    final MerchantAccount owner;
    final String url;

    AccountInfoCallback(MerchantAccount owner, String url) {

        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject json) {
        try {

            HashMap map = JsonMapper.toMap(json);

            Log.i(MerchantAccount.TAG, "UpdateMerchantAccount successful: " + map.toString());

            if (map.containsKey("is_emv_ready")) {
                Logger.log("Account: is_emv_ready = true");
                owner.emvReady = Boolean.parseBoolean((String) map.get("is_emv_ready"));
                return;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        owner.emvReady = false;
        Logger.log("Account: is_emv_ready = false");
    }

    @Override
    public void onFailure(ValvoNixError error) {

        // the query holds the merchant key, so it is left out of the log
        Logger.log("UpdateMerchantAccount failed, url: " + url.split("\\?")[0]);
        owner.emvReady = false;
        Logger.log("Account: is_emv_ready = false");
    }
}
