/*
 * Relays the result of a charge request made for an existing charge. Success wraps the response
 * JSON in a new Charge for transactionSuccessful, and failure forwards the message and code to
 * transactionFailed.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class ChargeCallback
  implements CardCallback
{
  final ValvoNixPaymentHandler handler;
  final Charge charge;

  public ChargeCallback(Charge paramCharge, ValvoNixPaymentHandler paramValvoNixPaymentHandler)
  {
    this.charge = paramCharge;
    this.handler = paramValvoNixPaymentHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    // The Charge is built from the response; the stored charge field is not updated.
    Charge localCharge = new Charge(paramJSONObject);
    this.handler.transactionSuccessful(localCharge);
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.handler.transactionFailed(paramString, paramInt);
  }
}
