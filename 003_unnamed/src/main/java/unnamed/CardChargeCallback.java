/*
 * Relays a card charge result to the payment handler. A success response is logged and wrapped as
 * a Charge for transactionSuccessful, and a failure's message and code go unchanged to
 * transactionFailed.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class CardChargeCallback
  implements CardCallback
{
  final ValvoNixPaymentHandler handler;
  final Card card;

  public CardChargeCallback(Card paramCard, ValvoNixPaymentHandler paramValvoNixPaymentHandler)
  {
    this.card = paramCard;
    this.handler = paramValvoNixPaymentHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    ValvoNixLogger.log("Card chargeCard successful");
    // No status field is checked, so any success response counts as a completed transaction.
    Charge localCharge = new Charge(paramJSONObject);
    this.handler.transactionSuccessful(localCharge);
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.handler.transactionFailed(paramString, paramInt);
  }
}
