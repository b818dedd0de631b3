/*
 * Relays the result of a charge capture request to a ValvoNixCaptureHandler. A response counts as
 * captured only when its "captured" flag is true, and it then goes to captureSuccessful as a
 * Charge; otherwise captureFailed gets a fixed message and 473.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class CaptureCallback implements ResponseCallback {

  private ValvoNixCaptureHandler captureHandler;

  CaptureCallback(final ValvoNixCaptureHandler captureHandler) {
    this.captureHandler = captureHandler;
  }

  /**
   * Reports success when the response marks the charge as captured, failure otherwise.
   *
   * @param responseObject the response
   */
  @Override
  public final void onSuccess(JSONObject responseObject) {
    // optBoolean yields false for a missing key, so a response without the flag takes the failure
    // branch.
    boolean captured = responseObject.optBoolean("captured");
    if (captured) {
      Charge response2 = new Charge(responseObject);
      captureHandler.captureSuccessful(response2);
    } else {
      ErrorResult errorResult = new ErrorResult("Charge not captured", 473);
      DebugLogger.log(errorResult.getMessage());
      captureHandler.captureFailed(errorResult.getMessage(), errorResult.getCode());
    }
  }

  /**
   * @param error error
   * @param code code
   */
  @Override
  public final void onFailure(String error, int code) {
    // A failed request ends with the same message and 473 as a response that was not captured.
    ErrorResult errorResult = new ErrorResult("Charge not captured", 473);
    DebugLogger.log(errorResult.getMessage());
    captureHandler.captureFailed(errorResult.getMessage(), errorResult.getCode());
  }
}
