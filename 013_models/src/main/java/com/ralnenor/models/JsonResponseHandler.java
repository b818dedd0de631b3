/*
 * Turns raw response text into ResponseCallback calls. Text that parses as a JSON object with no
 * "error" key goes to onSuccess. An "error" key, or text that fails to parse, becomes onFailure
 * with a fixed message and 500. The two-argument a passes its content on with code 0. With a null
 * callback, no path does more than logging.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import core.util.logging.DebugLogger;

final class JsonResponseHandler extends com.d.a.a.f {

  private ResponseCallback callback;

  JsonResponseHandler(final ApiClient reference, ResponseCallback voidCallback) {
    super();
    this.callback = voidCallback;
  }

  @Override
  public final void a(String response) {
    try {
      JSONObject objectResponse = new JSONObject(response);
      if (!objectResponse.has("error")) {
        if (callback != null)
          callback.onSuccess(objectResponse);
      } else if (callback != null) {
        ErrorResult error = new ErrorResult("Bad response from server", 500);
        callback.onFailure(error.getMessage(), error.getCode());
      }
    } catch (JSONException jsonException) {
      DebugLogger.log(jsonException.getLocalizedMessage());
      jsonException.printStackTrace();
      if (callback != null) {
        ErrorResult error = new ErrorResult("Bad response from server", 500);
        callback.onFailure(error.getMessage(), error.getCode());
      }
    }
  }

  @Override
  public final void a(Throwable error, String content) {
    // The Throwable is not forwarded; only the content string reaches onFailure.
    if (callback != null) callback.onFailure(content, 0);
  }
}
