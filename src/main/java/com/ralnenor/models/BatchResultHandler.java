/*
 * Receives the result of batching a WalkerReader transaction: a success is only logged, while a
 * failure is passed to the walker's listener as an error.
 */
package com.ralnenor.models;

import com.ralnenor.util.Logger;

import org.json.JSONObject;

class BatchResultHandler implements ChargeCallback {
    final WalkerReader walker;

    BatchResultHandler(WalkerReader walkerReader) {
        this.walker = walkerReader;
    }

    @Override
    public void onSuccess(JSONObject result) {
        Logger.log("WalkerReader transaction Successfully Batched");
    }

    @Override
    public void onFailure(ValvoNixError error) {
        walker.listener.onError(error);
    }
}
