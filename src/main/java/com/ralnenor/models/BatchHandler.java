/*
 * Reports how batching a transaction ended: success is only logged, and a failure is passed
 * unchanged to walker.listener.onError.
 */
package com.ralnenor.models;

import org.json.JSONObject;

import com.ralnenor.util.Logger;

class BatchHandler implements ChargeCallback
{

    final WalkerReader walker;

    BatchHandler(WalkerReader walker) {

        this.walker = walker;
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
