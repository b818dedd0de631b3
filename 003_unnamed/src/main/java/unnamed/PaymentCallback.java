/*
 * Forwards a payment response to the payment handler. Any success JSON becomes a Charge passed to
 * transactionSuccessful with no field checked, and a failure's message and code go unchanged to
 * transactionFailed.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class PaymentCallback
  implements CardCallback
{
  final ValvoNixPaymentHandler handler;

  public PaymentCallback(ValvoNixPaymentHandler paramValvoNixPaymentHandler)
  {
    this.handler = paramValvoNixPaymentHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    Charge localCharge = new Charge(paramJSONObject);
    this.handler.transactionSuccessful(localCharge);
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.handler.transactionFailed(paramString, paramInt);
  }
}
