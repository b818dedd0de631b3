package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class ChargeCallback implements ResponseCallback {

  private ValvoNixPaymentHandler handler;

  ChargeCallback(final Card card, final ValvoNixPaymentHandler transactionHandler) {
    this.handler = transactionHandler;
  }

  /**
   * Called when the charge succeeded.
   *
   * @param response the response
   */
  @Override
  public final void onSuccess(JSONObject response) {
    DebugLogger.log("Card chargeCard successful");
    Charge charge = new Charge(response);
    // The handler is used without a null check, so it must be non-null.
    handler.transactionSuccessful(charge);
  }

  /**
   * Error on response
   *
   * @param error the error
   * @param code  the code
   */
  @Override
  public final void onFailure(String error, int code) {
    // This reports a fixed message and code 474, ignoring the error and code passed in.
    ErrorResult errorResult = new ErrorResult("Charge not voided", 474);
    DebugLogger.log(errorResult.getMessage());
    handler.transactionFailed(errorResult.getMessage(), errorResult.getCode());
  }
}
