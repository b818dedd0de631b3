/*
 * Relays the result of a card authorization request to a ValvoNixAuthHandler: a successful
 * response is wrapped in a Charge and passed to authValid, and any failure reaches authFailed with
 * a fixed message and code.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class AuthCallback implements ResponseCallback {

  private ValvoNixAuthHandler authHandler;

  AuthCallback(final Card card, final ValvoNixAuthHandler authorizationHandler) {
    this.authHandler = authorizationHandler;
  }

  /**
   * Called after auth callback returns
   *
   * @param response the response
   */
  @Override
  public final void onSuccess(JSONObject response) {
    DebugLogger.log("Card auth successful");
    Charge response2 = new Charge(response);
    authHandler.authValid(response2);
  }

  @Override
  public final void onFailure(String error, int code) {
    // The incoming error and code are not passed on, so authFailed always receives this message
    // and 500.
    ErrorResult errorResult = new ErrorResult("Bad response from server", 500);
    DebugLogger.log(errorResult.getMessage());
    authHandler.authFailed(errorResult.getMessage(), errorResult.getCode());
  }
}
