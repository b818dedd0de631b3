/*
 * Reads the "token" string from a tokenize response and hands it to the tokenization handler. A
 * response without a usable token becomes a failure with code 500, and transport failures pass
 * through with their own message and code.
 */
package unnamed;

import android.util.Log;

import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.models.Card;

import org.json.JSONException;
import org.json.JSONObject;

public final
class CardTokenizeCallback
  implements CardCallback
{
  final ValvoNixTokenizationHandler tokenizationHandler;
  final Card card;

  public CardTokenizeCallback(Card paramCard, ValvoNixTokenizationHandler paramValvoNixTokenizationHandler)
  {
    this.card = paramCard;
    this.tokenizationHandler = paramValvoNixTokenizationHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    ValvoNixLogger.log("Card tokenize successful");
    try {
        // A missing or non-string token throws; the error is logged and reported as a bad
        // response.
        String token = paramJSONObject.getString("token");
        this.tokenizationHandler.tokenizationSuccessful(token);
    } catch (JSONException e) {
        // Logged under the Card log tag with the exception attached, so the stack trace is kept.
        Log.e(Card.getLogTag(), e.getMessage(), e);
        this.tokenizationHandler.tokenizationFailed("Bad response from server", 500);
    }
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.tokenizationHandler.tokenizationFailed(paramString, paramInt);
  }
}
