/*
 * Relays a card authorization result to the auth handler. Success logs and wraps the response JSON
 * in a Charge for authValid, and failure passes the message and code straight to authFailed.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class CardAuthCallback
  implements CardCallback
{
  final ValvoNixAuthHandler authHandler;
  final Card card;

  public CardAuthCallback(Card paramCard, ValvoNixAuthHandler paramValvoNixAuthHandler)
  {
    this.card = paramCard;
    this.authHandler = paramValvoNixAuthHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    ValvoNixLogger.log("Card auth successful");
    // The whole response goes to the Charge constructor; no field is checked here.
    Charge localCharge = new Charge(paramJSONObject);
    this.authHandler.authValid(localCharge);
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.authHandler.authFailed(paramString, paramInt);
  }
}
