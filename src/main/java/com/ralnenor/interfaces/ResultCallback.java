/*
 * Receives a result either as a JSON object or as plain text.
 */
package com.ralnenor.interfaces;

import org.json.JSONObject;

public interface ResultCallback
{
  public abstract void onJsonResult(JSONObject json);

  public abstract void onStringResult(String message);
}
