/*
 * Handles the charge-submit response: it records the server's results on the transaction, then
 * passes the response or error on to the caller's callback.
 */
package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;


class ChargeResponseHandler implements ChargeCallback {

    final ChargeCallback callback;
    final CFEMVTransaction transaction;

    ChargeResponseHandler(CFEMVTransaction transaction, ChargeCallback callback) {
        this.transaction = transaction;
        this.callback = callback;
    }
    @Override
    public void onSuccess(JSONObject response) {

            if(response.has("token")) {
                try {
                    transaction.token = response.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The token is parsed in its own try block, so a missing or malformed "extra"
                // object does not discard a token that was already read.
                try {
                    JSONObject extra = response.getJSONObject("extra");
                    if (extra.getString("cardholder_verification_method").equalsIgnoreCase("sign"))
                        transaction.signatureRequired = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A Charge is built from every successful response, even one without a token.
            transaction.charge = new Charge(response);
            callback.onSuccess(response);

    }

    @Override
    public void onFailure(ValvoNixError error) {
        callback.onFailure(error);
    }


}
