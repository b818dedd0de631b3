/*
 * Holds one chip-card charge attempt and sends it to the payment backend in two HTTP steps.
 * createCharge posts a JSON body with amount, description, currency, customer, merchant, metadata
 * and the card's TLV data to the charges endpoint. confirmCharge later posts the TLV again to that
 * charge's confirmation endpoint and refuses to run until chargeToken is set. Both steps hand this
 * object to their response wrapper, together with the caller's callback. canRetryWithSwipe reads
 * state and amount to decide whether a swipe may follow, and copy starts a fresh attempt with the
 * same amount and params.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralnenor.util.AmountUtils;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle emv transactions
 *
 */
public class EmvTransaction2 extends SignatureUpdateResource {

    /**
     * May be null, as with the one-argument constructor; a null amount blocks a swipe retry.
     */
    private Double amount;
    private CFEMVTransactionState state = CFEMVTransactionState.NEW;
    private int attemptCount = 0;
    /**
     * Raw map of charge fields, kept for copy; createCharge reads from its own params argument
     * instead.
     */
    private HashMap params;
    private String authKey;
    private String merchantKey;
    private Context context;

    /**
     * Needed by confirmCharge both as a precondition and as part of the confirmation URL path.
     */
    String chargeToken;
    Charge charge;
    /**
     * Stays false here; createCharge always sends fallback false whatever this holds.
     */
    Boolean fallback = false;

    /**
     * Constructor
     */
    public EmvTransaction2(Context context){
        this.context = context;
        this.attemptCount = 0;
        this.amount = null;
        this.state = CFEMVTransactionState.NEW;
    }

    /**
     * Constructor
     */
    public EmvTransaction2(Context context, Double amount, HashMap params) {
        this.context = context;
        this.attemptCount = 0;
        this.amount = amount;
        this.state = CFEMVTransactionState.NEW;
        this.params = params;
    }

    /**
     * Returns whether a retry with a swipe is possible
     */
    public boolean canRetryWithSwipe() {
        // A swipe retry is allowed only from FALLBACK or WAITING_FOR_SWIPE; for example, state NEW
        // returns false even when an amount is present.
        if (!(this.state.equals(CFEMVTransactionState.FALLBACK) || this.state.equals(CFEMVTransactionState.WAITING_FOR_SWIPE))) return false;

        // fail as well if we don't have an amount
        if (amount == null) return false;

        return true;
    }

    public EmvTransaction2 copy() {
        // The copy shares the same context and params map but starts at NEW with attemptCount 0,
        // and with chargeToken and charge null and fallback false.
        return new EmvTransaction2(this.context, this.amount, this.params);
    }

    /**
     * Call this function to do a charge using the ValvoNix API.
     *
     * @param tlv TLV data
     * @param params Charge params
     * @param callback Callback when charge succeeded or failed
     */
    public void createCharge(String tlv, HashMap params, final ChargeCallback callback) {
        // Abort if ValvoNix reports a configuration error
        ValvoNixError error = ValvoNix.getInstance().checkCredentials();
        // A credentials error is reported through the callback and no request is sent.
        if(error != null) {
            callback.onFailure(error);
            return;
        }

        String accountToken = ValvoNix.getInstance().getAccountToken();
        String key = ValvoNix.getInstance().getApiToken();
        // The card field is sent empty and encrypted_manual_entry is false; the chip data travels
        // in tlv instead.
        String card = "";
        Boolean encrypted = false;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("account_token", accountToken);
            jsonParams.put("key", key);
            jsonParams.put("encrypted_manual_entry", encrypted);

            // The amount comes from params rather than the amount field and is converted to cents
            // by AmountUtils, then sent as a string.
            jsonParams.put("amount", AmountUtils.amountToCents(params).toString());
            jsonParams.put("card", card);
            jsonParams.put("description", extractDescription(params));
            jsonParams.put("currency", extractCurrency(params));
            jsonParams.put("customer_id", extractCustomerId(params));
            jsonParams.put("callback_url", extractCallbackUrl(params));
            jsonParams.put("merchant_id", extractMerchantId(params));
            jsonParams.put("service_fee", extractServiceFee(params));
            jsonParams.put("fallback", false);
            // A null tlv is sent as an empty string rather than JSON null.
            jsonParams.put("tlv", tlv == null ? "" : tlv);

            // The metadata object inside params is changed in place, so the caller's map, and any
            // copy sharing it, also gets transaction_method set to dipped.
            JSONObject metadata = (JSONObject) params.get("metadata");
            metadata.put("transaction_method", "dipped");

            Object metadataObject = params.get("metadata");
            jsonParams.put("metadata", metadataObject);

        } catch (JSONException e) {
            // A JSON error is only printed; the request still goes out with whatever fields were
            // set before it.
            e.printStackTrace();
        }

        StringEntity se = null;
        try {
            se = new StringEntity(jsonParams.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // ChargeCreateCallback receives this transaction along with the caller's callback to
        // handle the response.
        postJsonEntity(this.context, buildChargesUrl2(this.context), se, new ChargeCreateCallback(this, callback));
    }

    /**
     * Confirm the authorized charge over emv.
     *
     * @param tlv TLV data
     * @param callback Callback when charge succeeded or failed
     */
    public void confirmCharge(String tlv, final ChargeCallback callback) {
        ValvoNixError error = ValvoNix.getInstance().checkCredentials();
        if(error != null) {
            callback.onFailure(error);
            return;
        }

        // The token forms part of the confirmation URL, so without it the callback gets
        // CHARGE_TOKEN_MISSING and nothing is sent.
        if(this.chargeToken == null) {
            callback.onFailure(ValvoNixErrors.CHARGE_TOKEN_MISSING.getError());
            return;
        }

        // Sent as form request params, unlike the JSON body of createCharge; only the API key and
        // tlv are included.
        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("tlv", tlv == null ? "" : tlv);
        postRequest(buildConfirmationUrl(this.context), params, new ChargeConfirmCallback(this, callback));
    }

    public Double getAmount() {
        return amount;
    }

    public CFEMVTransactionState getState() {
        return state;
    }

    public String getChargeToken() {
        return chargeToken;
    }

    public Charge getCharge() {
        return charge;
    }

    public Boolean getFallback() {
        return fallback;
    }

    public void setAuthKey(String key) {
        this.authKey = key;
    }

    public void setMerchantKey(String key) {
        this.merchantKey = key;
    }

    public String getAuthKey() {
        return this.authKey;
    }

    public String getMerchantKey() {
        return this.merchantKey;
    }

    public void setCharge(Charge c) {
        this.charge = c;
    }

    public void setState(CFEMVTransactionState state) {
        Log.d("CFEMVTransaction", "setCurrentState " + state.toString());
        this.state = state;
    }

    private String buildChargesUrl2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        // The base URL can be overridden by _root_api_url in the cf_pref preferences; otherwise
        // getApiBaseUrl() is used and /charges is appended.
        String url = prefs.getString("_root_api_url", getApiBaseUrl()) + "/charges";
        return url;
    }

    private String buildConfirmationUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        // With token abc this gives the base URL followed by /charges/abc/confirmation.
        String url = prefs.getString("_root_api_url", getApiBaseUrl()) + "/charges/" + this.chargeToken + "/confirmation";
        return url;
    }

}
