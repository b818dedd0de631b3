/*
 * Represents one chip-card charge, carried out in two server calls. submitCharge posts a JSON
 * charge with the card's TLV data to the charges endpoint. ChargeResponseHandler then stores the
 * returned token, Charge and signature flag on this object. confirmCharge posts the TLV again to
 * that token's confirmation endpoint, so it only works after a submit has succeeded. The API root
 * comes from the shared preference "_root_api_url", falling back to getApiBaseUrl(). The state
 * starts at NEW and is changed only through setState.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import com.ralnenor.util.AmountUtils;
import com.loopj.android.http.RequestParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class CFEMVTransaction extends ChargeResource {

    private HashMap metadata;
    private CFEMVTransactionState state;
    private Double amount;
    private Context context;
    private int attempts;

    private String customerId;
    private String merchantId;

    public CFEMVTransactionState getState() {
        return state;
    }

    public void setState(CFEMVTransactionState state) {
        // Every change is logged before it is stored, so a null state throws a
        // NullPointerException here.
        Log.d("CFEMVTransaction", "setCurrentState " + state.toString());
        this.state = state;
    }

    public Double getAmount() {
        return amount;
    }

    /**
     * Package-private so that ChargeResponseHandler can write it; it stays null until a submit
     * response contains "token".
     */
    String token;

    public String getToken() {
        return token;
    }

    Charge charge;

    public Charge getCharge() {
        return charge;
    }

    /**
     * Starts false and is set to true only by ChargeResponseHandler, when the cardholder
     * verification method is "sign".
     */
    Boolean signatureRequired = false;

    public Boolean getSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Leaves amount null, so canUseSwipe() returns false until a copy with an amount is used.
     */
    public CFEMVTransaction(Context context) {
        this.context = context;
        this.attempts = 0;
        this.amount = null;
        this.state = CFEMVTransactionState.NEW;
    }

    public CFEMVTransaction(Context context, Double amount, HashMap metadata) {
        this.context = context;
        this.attempts = 0;
        this.amount = amount;
        this.state = CFEMVTransactionState.NEW;
        this.metadata = metadata;
    }

    /**
     * Both conditions must hold: for example, WAITING_FOR_SWIPE with a null amount gives false,
     * and NEW with an amount also gives false.
     */
    public boolean canUseSwipe() {
        if (!(state == CFEMVTransactionState.FALLBACK || state == CFEMVTransactionState.WAITING_FOR_SWIPE)) {
            return false;
        }
        return getAmount() != null;
    }

    public CFEMVTransaction copy() {
        // The copy shares the same metadata map and resets everything else: state NEW, attempts 0,
        // and no token, charge, ids or signature flag.
        return new CFEMVTransaction(this.context, this.amount, this.metadata);
    }

    public void submitCharge (String tlv, HashMap params, ChargeCallback callback)
    {
        // A credential failure is reported through the callback and no request is sent.
        ValvoNixError cfe = ValvoNix.getInstance().checkCredentials();
        if (cfe != null) {
            callback.onFailure(cfe);
            return;
        }

        JSONObject jsonParams = new JSONObject();

        try
        {
            jsonParams.put("account_token",ValvoNix.getInstance().getAccountToken());
            jsonParams.put("key", ValvoNix.getInstance().getApiToken());
            jsonParams.put("encrypted_manual_entry",  false);


            // AmountUtils.amountToCents must return non-null or this throws.
            jsonParams.put("amount", AmountUtils.amountToCents(params).toString() );
            jsonParams.put("card", "");
            jsonParams.put("description", getDescription(params));
            jsonParams.put("currency", getCurrency(params));
            jsonParams.put("customer_id", getCustomerId(params));
            jsonParams.put("callback_url", getCallbackUrl(params));
            jsonParams.put("merchant_id", getMerchantId(params));

            jsonParams.put("service_fee",   getServiceFee(params));

            jsonParams.put("fallback", false);
            // A null TLV is sent as an empty string.
            jsonParams.put("tlv", tlv==null ? "" : tlv);

            ((JSONObject)params.get("metadata")).put("transaction_method", "dipped");
            jsonParams.put("metadata", (params.get("metadata")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity jsonEntity = null;
        try {
            jsonEntity = new StringEntity(jsonParams.toString());
            jsonEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The handler records the token and Charge on this object before the caller's callback
        // runs.
        postJsonEntity(context, getChargesUrl2(context), jsonEntity, new ChargeResponseHandler(this,callback));

    }

    public void confirmCharge (String tlv, ChargeCallback callback) {
        ValvoNixError cfe = ValvoNix.getInstance().checkCredentials();
        if (cfe != null) {
            callback.onFailure(cfe);
            return;
        }


        // The token exists only after a successful submitCharge, so calling this first fails with
        // CHARGE_TOKEN_MISSING.
        if (token == null)
        {
            callback.onFailure(ValvoNixErrors.CHARGE_TOKEN_MISSING.getError());
            return;
        }

        // The confirmation is sent as form parameters carrying only the key and the TLV; the URL
        // identifies the charge.
        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("tlv", tlv==null ? "" : tlv);

        postRequest(getConfirmationUrl(context), params, (new ChargeConfirmHandler(this,callback)));
    }


    /* Support functions */


    public void setCustomerId(String s) {
        customerId = s;
    }
    public void setMerchantId(String s) {
        merchantId = s;
    }
    public String getCustomerId() {
        return customerId;
    }
    public String getMerchantId() {
        return merchantId;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }

    private String getChargesUrl2(Context context) {
        // Mode 0 is private mode; a stored root "R" gives "R/charges".
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        String root = prefs.getString("_root_api_url", getApiBaseUrl());
        return root + "/charges";
    }

    private String getConfirmationUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        String root = prefs.getString("_root_api_url", getApiBaseUrl());
        // The token is placed straight into the path, for example "R/charges/abc/confirmation".
        return root + "/charges/" + token + "/confirmation";
    }

}
