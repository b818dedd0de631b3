/*
 * Reports the outcome of a void request to the payment handler. A response confirming the void
 * becomes a Charge for transactionSuccessful; otherwise failure code 474 is sent. Transport
 * failures pass their own message and code through.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final class VoidCallback implements CardCallback {
	final ValvoNixPaymentHandler handler;
	final Charge charge;

	public VoidCallback(Charge c, ValvoNixPaymentHandler h) {
		this.charge = c;
		this.handler = h;
	}

	@Override
	public final void onSuccess(JSONObject response)  {
		// A response without "voided" set true is reported as a failure.
		if (response.optBoolean("voided")) {
			Charge localCharge = new Charge(response);
			this.handler.transactionSuccessful(localCharge);
		} else {
			this.handler.transactionFailed("Charge not voided", 474);
		}
	}

	@Override
	public final void onFailure(String error, int errorCode) {
		this.handler.transactionFailed(error, errorCode);
	}
}
