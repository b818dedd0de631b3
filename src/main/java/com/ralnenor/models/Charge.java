/*
 * Represents one charge read from a JSON response and offers static calls that post refund, void,
 * capture, signature and cash-charge requests. The model stores amounts in cents, returns them as
 * two-decimal values, and reads unset boolean flags as false. Refund, capture and cash charge
 * first ask ValvoNix to check credentials; an error there goes to the handler and no request is
 * sent. Requests carry the API token as key and are posted through an APIResource or
 * SignatureUpdateResource, with a callback wrapper around the caller's handler.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixSignatureHandler;
import com.ralnenor.util.AmountUtils;
import com.ralnenor.util.Logger;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Charge extends SignatureUpdateResource {

    protected String token;
    protected String currency;
    protected Integer amount; // in cents
    /**
     * Null until set from JSON; isRefunded, isCaputred and isVoided turn a null flag into false
     * and store it.
     */
    protected Boolean refunded;
    protected Boolean captured;
    protected Boolean voided;
    protected String referenceId;
    protected Integer amountRefunded; //amount that has been refunded to date, in cents
    protected Date created;
    protected HashMap metadata; //optional, developer-specified hash map

    /**
     * Defaults give a zero-amount USD charge created now, with an empty token and reference; the
     * three flags and metadata stay null.
     */
    public Charge() {
        // Defaults
        this.token = "";
        this.currency = "USD";
        this.referenceId = "";
        this.amount = 0;
        this.amountRefunded = 0;
        this.created = new Date();
    }

    public Charge(JSONObject json) {
        // amount is read with getInt, so a missing or non-numeric value throws. The catch then
        // leaves token and currency set and every later field null, including created and
        // metadata. The other fields use opt reads, which give an empty string, false or 0 when
        // the key is absent.
        try {
            this.token = json.optString("token");
            this.currency = json.optString("currency");
            this.amount = json.getInt("amount");
            this.refunded = json.optBoolean("refunded");
            this.captured = json.optBoolean("captured");
            this.voided = json.optBoolean("voided");
            this.amountRefunded = json.optInt("amount_refunded");
            this.referenceId = json.optString("reference_id");
            this.jsonObjectToMap(json.optJSONObject("metadata"));
            // created is the time this object was parsed, not a value taken from the response.
            this.created = new Date();
        } catch (JSONException e) {
            Logger.log("Charge: JSONException caught: " + e.getLocalizedMessage());
        }
    }

    /**
     * amount is in dollars; AmountUtils.toCents converts it to cents before it is sent as a
     * string.
     */
    public static void processRefund(String token, double amount, ValvoNixPaymentHandler handler) {
        Logger.log("Charge refund");
        ValvoNixError chargeError = ValvoNix.getInstance().checkCredentials();
        if (chargeError != null) {
            handler.transactionFailed(chargeError);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("amount", AmountUtils.toCents(amount).toString());

        APIResource api = new APIResource();
        // Example: token ab12 posts to the API base URL plus /charges/ab12/refund.
        api.postRequest(refundUrl(token), params, new PaymentHandlerCallback(handler));
    }

    /**
     * Sends only the API token as key, with no credentials check, and reports through
     * VoidedPaymentCallback.
     */
    public static void processVoid(String token, ValvoNixPaymentHandler handler) {
        Logger.log("Charge void");
        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());

        APIResource api = new APIResource();
        api.postRequest(voidUrl(token), params, new VoidedPaymentCallback(handler));
    }

    public static void processCapture(String token, double amount, ValvoNixCaptureHandler handler) {
        Logger.log("Charge capture");
        ValvoNixError chargeError = ValvoNix.getInstance().checkCredentials();
        if (chargeError != null) {
            handler.captureFailed(chargeError);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("amount", AmountUtils.toCents(amount).toString());

        APIResource api = new APIResource();
        api.postRequest(captureUrl(token), params, new CaptureCallback(handler, ValvoNixErrors.CHARGE_NOT_CAPTURED.getError()));
    }

    public static void sendSignatureData(Context context, String token, String encoded_signature, ValvoNixSignatureHandler handler) {
        // Uses a new SignatureUpdateResource and reports through SignatureCallback; no credentials
        // check is made first.
        SignatureUpdateResource sigUpdate = new SignatureUpdateResource();
        sigUpdate.updateSignature(context, token, encoded_signature, new SignatureCallback(handler));
    }

    public static void cashCharge(Context context, HashMap chargeHM, ValvoNixPaymentHandler handler) {
        Logger.log("cashCharge");
        SignatureUpdateResource signature = new SignatureUpdateResource();
        ValvoNixError chargeError = ValvoNix.getInstance().checkCredentials();
        if (chargeError != null) {
            handler.transactionFailed(chargeError);
            return;
        }

        // The null check has to run before the zero check, because the zero check reads this map
        // through amountToCents.
        if (chargeHM == null) {
            handler.transactionFailed(ValvoNixErrors.AMOUNT_NOT_INCLUDED.getError());
            return;
        }

        // A map whose amount converts to 0 cents is refused before any request is built.
        if (AmountUtils.amountToCents(chargeHM).intValue() == 0) {
            handler.transactionFailed(ValvoNixErrors.TRANSACTION_AMOUNT_CANNOT_BE_ZERO.getError());
            return;
        }

        RequestParams params = new RequestParams();
        params.put("account_token", ValvoNix.getInstance().getAccountToken());
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("amount", AmountUtils.amountToCents(chargeHM).toString());
        params.put("description", signature.extractDescription(chargeHM));
        params.put("currency", signature.extractCurrency(chargeHM));
        params.put("customer_id", signature.extractCustomerId(chargeHM));
        params.put("callback_url", signature.extractCallbackUrl(chargeHM));
        params.put("merchant_id", signature.extractMerchantId(chargeHM));
        params.put("service_fee", signature.extractServiceFee(chargeHM));
        params.put("sub_merchant_id", signature.getMerchantId(chargeHM));
        // These fixed fields mark the request as a cash transaction; encrypted_manual_entry and
        // fallback are sent as false.
        params.put("encrypted_manual_entry", false);
        params.put("transaction_method", "cash");
        params.put("fallback", false);
        // metadata is sent in its toString form, and only when the map holds a non-null value
        // under that key.
        if (chargeHM.get("metadata") != null) {
            params.put("metadata", chargeHM.get("metadata").toString());
        }

        // Posts to the charges URL that SignatureUpdateResource builds from the context, not to
        // the static chargesUrl, and reports through PaymentMessageCallback.
        signature.postRequest(signature.buildChargesUrl(context), params, new PaymentMessageCallback(handler));
    }

    public String getToken() {
        return token;
    }

    public BigDecimal getAmount() {
        // Example: an amount of 1999 divides to 19.99 as a double, and BigDecimal.valueOf with
        // scale 2 gives 19.99; an amount of 5 gives 0.05.
        return BigDecimal.valueOf((((Integer) amount).doubleValue() / 100)).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getAmountRefunded() {
        return BigDecimal.valueOf((((Integer) amountRefunded).doubleValue() / 100)).setScale(2, RoundingMode.HALF_EVEN);
    }

    public boolean isRefunded() {
        if (refunded == null) {
            refunded = false;
        }
        return refunded;
    }

    public boolean isCaputred() {
        if (captured == null) {
            captured = false;
        }
        return captured;
    }

    public boolean isVoided() {
        if (voided == null) {
            voided = false;
        }
        return voided;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Creates the map even when json is null, so a charge whose parse reached this call has an
     * empty map rather than null. Each value is stored as optString returns it, so numbers and
     * nested objects become their string form.
     */
    private void jsonObjectToMap(JSONObject json) {
        if (this.metadata == null) {
            this.metadata = new HashMap();
        }

        if (json != null) {
            for (Iterator iter = json.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                String value = json.optString(key);
                this.metadata.put(key, value);
            }
        }
    }

    public HashMap getMetadata() {
        return this.metadata;
    }

    /**
     * The refund, void and capture URLs all extend this: base URL, then /charges, then
     * /token/action.
     */
    private static String chargesUrl() {
        return APIResource.getApiBaseUrl() + "/charges";
    }

    private static String refundUrl(String token) {
        return chargesUrl() + "/" + token + "/refund";
    }

    private static String voidUrl(String token) {
        return chargesUrl() + "/" + token + "/void";
    }

    private static String captureUrl(String token) {
        return chargesUrl() + "/" + token + "/capture";
    }
}
