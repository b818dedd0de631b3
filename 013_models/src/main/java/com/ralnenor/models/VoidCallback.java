package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class VoidCallback implements ResponseCallback {

  private ValvoNixPaymentHandler paymentHandler;

  VoidCallback(final Charge charge, final ValvoNixPaymentHandler paymentHandler) {
    this.paymentHandler = paymentHandler;
  }

  /**
   * Reports the charge as successful only when the response marks it as voided.
   *
   * @param response the response
   */
  @Override
  public final void onSuccess(JSONObject response) {
    // optBoolean gives false when "voided" is missing or not a boolean. In that case the handler
    // is told the void failed.
    boolean voided = response.optBoolean("voided");
    if (voided) {
      Charge response2 = new Charge(response);
      paymentHandler.transactionSuccessful(response2);
    } else {
      onFailure("Charge not voided", 474);
    }
  }

  /**
   * @param error the error
   * @param code  the code
   */
  @Override
  public final void onFailure(String error, int code) {
    // This reports a fixed message and code 474, ignoring the error and code passed in.
    ErrorResult errorResult = new ErrorResult("Charge not voided", 474);
    DebugLogger.log(errorResult.getMessage());
    paymentHandler.transactionFailed(errorResult.getMessage(), errorResult.getCode());
  }
}
