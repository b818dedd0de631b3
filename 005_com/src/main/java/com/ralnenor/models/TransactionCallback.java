/*
 * Turns response text into calls on a ValvoNixPaymentHandler. A JSON object with an error key
 * reports that error, any other JSON object reports success with the full text, and unparsable
 * text reports failure with the raw response. A null handler makes every outcome a no-op.
 */
package com.ralnenor.models;

import com.b.a.a.f;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class TransactionCallback extends f {

    private ValvoNixPaymentHandler handler;

    TransactionCallback(ApiClient client, ValvoNixPaymentHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void a(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);

            if (responseJson.has("error")) {
                if (handler == null) { return; }
                final String error = responseJson.getString("error");
                handler.transactionFailed(error);
            } else {
                if (handler != null) {
                    handler.transactionSuccessful(response);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (handler != null) {
                handler.transactionFailed(response);
            }
        }
    }

    /**
     * The throwable is not forwarded; only the response text reaches transactionFailed.
     */
    @Override
    public final void a(Throwable error, String response) {
        if (handler != null) {
            handler.transactionFailed(response);
        }
    }
}
