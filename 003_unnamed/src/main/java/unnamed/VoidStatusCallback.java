/*
 * Turns a void-status response into a payment handler call. A Charge is built only when the
 * response confirms the void; otherwise "Charge not voided" is reported with code 474. Transport
 * errors are forwarded with their original message and code.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class VoidStatusCallback implements CardCallback {

    final ValvoNixPaymentHandler handler;

    public VoidStatusCallback(ValvoNixPaymentHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(JSONObject voidedCharge) {
        // If the flag is false or missing, the handler is told the void failed.
        if (voidedCharge.optBoolean("voided")) {
            Charge charge = new Charge(voidedCharge);
            handler.transactionSuccessful(charge);
        } else {
            handler.transactionFailed("Charge not voided", 474);
        }
    }

    @Override
    public void onFailure(String error, int errorCode) {
        this.handler.transactionFailed(error, errorCode);
    }
}
