package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class TokenizeCallback implements ResponseCallback {

  private ValvoNixTokenizationHandler tokenizationHandler;

  TokenizeCallback(final Card card, final ValvoNixTokenizationHandler tokenizationHandler) {
    this.tokenizationHandler = tokenizationHandler;
  }

  /**
   * Passes the token from the response to the tokenization handler.
   *
   * @param responseObject the response
   */
  @Override
  public final void onSuccess(JSONObject responseObject) {
    DebugLogger.log("Card tokenize successful");
    try {
      // getString throws when "token" is missing or null. That case is logged and reported to
      // the handler as a bad response.
      String token = responseObject.getString("token");
      tokenizationHandler.tokenizationSuccessful(token);
    } catch (JSONException exception) {
      Log.e(Card.TAG, exception.getMessage(), exception);
      ErrorResult error = new ErrorResult("Bad response from server", 500);
      tokenizationHandler.tokenizationFailed(error.getMessage(), error.getCode());
    }
  }

  /**
   * Passes the error on to the tokenization handler.
   *
   * @param error the error
   * @param code  the code
   */
  @Override
  public final void onFailure(String error, int code) {
    DebugLogger.log(error);
    // The server's error and code are passed through unchanged.
    tokenizationHandler.tokenizationFailed(error, code);
  }
}
