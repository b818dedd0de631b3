/*
 * Represents a charge returned by the payment server, and provides static operations to refund,
 * void, capture, charge a vaulted card, record a cash charge and send a signature. Each operation
 * builds a JSON body that carries the API token under "key" and posts it to a URL derived from the
 * charges endpoint. A success callback turns the response JSON into a Charge for the caller's
 * handler, and every failure path calls the handler's failure method instead of throwing. Refund,
 * capture, vault and cash operations first ask ValvoNix.getInstance().ValidateApiAccess() for an
 * error and stop there if one is returned. A Charge stores amounts as integer minor units and
 * returns them as two-decimal BigDecimals.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.AmountFormatter;
import com.ralnenor.ChargeRequest;
import com.ralnenor.Logger;
import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.interfaces.ValvoNixSignatureHandler;
import com.ralnenor.util.ConnectionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from ChargeRequest, yet the static methods create their own ChargeRequest or
 * APIResource instances to read request fields and to post, so a Charge instance is never the
 * sender.
 */
public final class Charge extends ChargeRequest {

    protected String token;
    protected String currency;
    /**
     * Held in minor units: 1050 is returned by getAmount as 10.50.
     */
    protected Integer amount;
    /**
     * These three flags are objects and can be null (the default constructor never sets them); the
     * is-getters turn null into false.
     */
    protected Boolean refunded;
    protected Boolean captured;
    protected Boolean voided;
    protected String referenceId;
    protected Integer amountRefunded;
    protected Date created;
    /**
     * Null after the default constructor; after a successful JSON parse it is at least an empty
     * map.
     */
    protected HashMap<String, String> metadata;

    /**
     * Sets token and referenceId to empty, currency to USD, both amounts to zero and created to
     * now; the flags and metadata stay null.
     */
    public Charge() {
        this.token = "";
        this.currency = "USD";
        this.referenceId = "";
        this.amount = 0;
        this.amountRefunded = 0;
        this.created = new Date();
    }

    /**
     * Only "amount" is read with getInt, so a missing or non-numeric amount throws a
     * JSONException, which is only logged. Token and currency keep what was already read, and the
     * flags, refunded amount, reference id, metadata and created stay null. The opt reads fall
     * back to "", false or 0 when a key is missing.
     */
    public Charge(JSONObject jsonCharge) {

        try {
            this.token = jsonCharge.optString("token");
            this.currency = jsonCharge.optString("currency");
            this.amount = jsonCharge.getInt("amount");
            this.refunded = jsonCharge.optBoolean("refunded");
            this.captured = jsonCharge.optBoolean("captured");
            this.voided = jsonCharge.optBoolean("voided");
            this.amountRefunded = jsonCharge.optInt("amount_refunded");
            this.referenceId = jsonCharge.optString("reference_id");
            // jsonToMap creates the map even when "metadata" is absent, so a parsed charge always
            // has a non-null map.
            jsonToMap(jsonCharge.optJSONObject("metadata"));
            // The creation time is the moment of parsing on the device and is not read from the
            // response.
            this.created = new Date();
        } catch (JSONException ex) {
            Logger.log("Charge: JSONException caught: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, minus created. Putting a null value removes
     * the key in org.json, so null flags are left out. On a JSONException the partly filled object
     * is still returned.
     */
    public JSONObject toJson(){

        JSONObject json = new JSONObject();
        try {
            json.put("token", this.token);
            json.put("currency", this.currency);
            json.put("amount", this.amount);
            json.put("refunded", this.refunded);
            json.put("captured", this.captured);
            json.put("voided", this.voided);
            json.put("amount_refunded", this.amountRefunded);
            json.put("reference_id", this.referenceId);
            json.put("metadata", new JSONObject(metadata));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /*** Refund Charge
     * Creates a refund for the charge.
     *
     * @param chargeToken
     * @param amount amount to refund
     * @param valvoNixPaymentHandler handler to receive result
     */
    public static void processRefund(final String chargeToken, double amount, final ValvoNixPaymentHandler valvoNixPaymentHandler) {

        Logger.log("Charge refund");

        // A validation error is reported through the handler at once, and no request is sent.
        ValvoNixError apiError = ValvoNix.getInstance().ValidateApiAccess();
        if (apiError != null) {
            valvoNixPaymentHandler.transactionFailed(apiError);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("key", ValvoNix.getInstance().getApiToken());
            // The double amount goes through AmountFormatter and is sent as a string, not a
            // number.
            json.put("amount", AmountFormatter.format(amount).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource apiResource = new APIResource();
        // The response is accepted as a Charge without checking its "refunded" flag, unlike void
        // and capture, which check their flags.
        apiResource.postRequest(getRefundUrl(chargeToken), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                Charge receiveCharge = new Charge(responseJson);
                valvoNixPaymentHandler.transactionSuccessful(receiveCharge);
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                valvoNixPaymentHandler.transactionFailed(valvoNixError);
            }
        });
    }


    /*** Void the Charge.
     *
     * @param chargeToken
     * @param valvoNixPaymentHandler handler to receive result
     */
    public static void processVoid(final String chargeToken, final ValvoNixPaymentHandler valvoNixPaymentHandler) {

        Logger.log("Charge void");

        // The body holds only the API key; the charge is identified by the token in the URL.
        JSONObject json = new JSONObject();
        try {
            json.put("key", ValvoNix.getInstance().getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource apiResource = new APIResource();
        apiResource.postRequest(getVoidUrl(chargeToken), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                // An HTTP success is not enough: the response must have "voided" set to true. A
                // missing key reads as false and yields CHARGE_NOT_VOIDED.
                if(responseJson.optBoolean("voided")){
                    Charge receiveCharge = new Charge(responseJson);
                    valvoNixPaymentHandler.transactionSuccessful(receiveCharge);
                }
                else{
                    Logger.log(ValvoNixError.CHARGE_NOT_VOIDED.toString());
                    valvoNixPaymentHandler.transactionFailed(ValvoNixError.CHARGE_NOT_VOIDED);
                }
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                valvoNixPaymentHandler.transactionFailed(valvoNixError);
            }
        });
    }


    /*** Capture the Charge
     *
     * @param chargeToken
     * @param amount
     * @param valvoNixChargeHandler handler to receive result
     */
    public static void processCapture(final String chargeToken, double amount, final ValvoNixCaptureHandler valvoNixChargeHandler) {

        Logger.log("Charge capture");

        ValvoNixError apiError = ValvoNix.getInstance().ValidateApiAccess();
        if (apiError != null) {
            // Capture reports through ValvoNixCaptureHandler, whose callbacks are
            // captureSuccessful and captureFailed rather than the transaction callbacks.
            valvoNixChargeHandler.captureFailed(apiError);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("key", ValvoNix.getInstance().getApiToken());
            json.put("amount", AmountFormatter.format(amount).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource apiResource = new APIResource();
        apiResource.postRequest(getCaptureUrl(chargeToken), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                // As with void, the server's "captured" flag decides between success and
                // CHARGE_NOT_CAPTURED.
                if(responseJson.optBoolean("captured")){
                    Charge receiveCharge = new Charge(responseJson);
                    valvoNixChargeHandler.captureSuccessful(receiveCharge);
                }
                else{
                    Logger.log(ValvoNixError.CHARGE_NOT_CAPTURED.toString());
                    valvoNixChargeHandler.captureFailed(ValvoNixError.CHARGE_NOT_CAPTURED);
                }
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                valvoNixChargeHandler.captureFailed(valvoNixError);
            }
        });
    }


    /*** charge a card using a vaulted reference id
     * Sends account_token, key, vault, amount, description, currency, customer_id,
     * callback_url, merchant_id, service_fee, fallback, tlv and metadata.
     * @param context
     * @param vaultId
     * @param amountMap
     * @param valvoNixPaymentHandler handled to receive result
     */
    public static void chargeVaultId(final Context context, final String vaultId, final HashMap amountMap, final ValvoNixPaymentHandler valvoNixPaymentHandler) {

        Logger.log("Charge vault");

        // Connectivity is checked before API access, so an offline device gets
        // NO_INTERNET_CONNECTION even when the keys are missing.
        if (ConnectionUtils.isDeviceOffline(context)) {
            valvoNixPaymentHandler.transactionFailed(ValvoNixError.NO_INTERNET_CONNECTION);
            return;
        }

        ValvoNixError valvoNixError = ValvoNix.getInstance().ValidateApiAccess();
        if (valvoNixError != null) {
            valvoNixPaymentHandler.transactionFailed(valvoNixError);
            return;
        }

        // Used only to pull the optional fields out of amountMap; the post goes through the
        // separate APIResource below.
        ChargeRequest apiResource = new ChargeRequest();

        JSONObject json = new JSONObject();
        try {
            json.put("account_token", ValvoNix.getInstance().getAccountToken());
            json.put("key", ValvoNix.getInstance().getApiToken());
            json.put("vault", vaultId);

            json.put("amount", AmountFormatter.format(amountMap).toString());
            json.put("description", apiResource.getDescription(amountMap));
            json.put("currency", apiResource.getCurrency(amountMap));
            json.put("customer_id", apiResource.getCustomerId(amountMap));
            json.put("callback_url", apiResource.getCallbackUrl(amountMap));
            json.put("merchant_id", apiResource.getMerchantId(amountMap));
            json.put("service_fee", apiResource.getServiceFee(amountMap));

            // Vaulted charges always send fallback false, and the card is identified by vaultId
            // instead of card data.
            json.put("fallback", false);
            json.put("tlv", apiResource.getTlv(amountMap));

            // Metadata is put as the raw map value, whereas cashCharge sends its string form.
            json.put("metadata", amountMap.get("metadata"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource api = new APIResource();
        // Uses the class's static charges URL, while cashCharge asks its ChargeRequest for a
        // context-based one.
        api.postRequest(getChargesUrl(), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                Logger.log("Charge: processVaultedCard: requestSuccessful");
                Charge receiveCharge = new Charge(responseJson);
                valvoNixPaymentHandler.transactionSuccessful(receiveCharge);
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                Logger.logError("Charge: processVaultedCard: requestFailed: Error: " + valvoNixError.toString());
                valvoNixPaymentHandler.transactionFailed(valvoNixError);
            }
        });
    }


    /*** Sends the signature for a charge, identified by its charge token.
     *
     * @param context
     * @param chargeToken
     * @param signature
     * @param signatureHandler
     */
    public static void sendSignatureData(
            final Context context,
            final String chargeToken,
            final String signature,
            final ValvoNixSignatureHandler signatureHandler)
    {
        // No access or connectivity check is made here; sendSignature on ChargeRequest gets the
        // context and does the request.
        ChargeRequest apiResource = new ChargeRequest();
        apiResource.sendSignature(context, chargeToken, signature, new ValvoNixRequestHandler(){
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                // A success callback without a body counts as a failure and reports UNKNOWN_ERROR.
                if(responseJson != null) {
                    signatureHandler.signatureSuccessful();
                }
                else{
                    signatureHandler.signatureFailed(ValvoNixError.UNKNOWN_ERROR);
                }
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                signatureHandler.signatureFailed(valvoNixError);
            }
        });
    }


    /*** Stores a cash transaction in ValvoNix.
     * Submission fields
     * amount – required, must not be zero
     * description, currency, customer_id, callback_url, merchant_id, service_fee,
     * sub_merchant_id and metadata are taken from the map as well
     * @param context
     * @param amountMap
     * @param valvoNixPaymentHandler
     */
    public static void cashCharge(final Context context, final HashMap amountMap, final ValvoNixPaymentHandler valvoNixPaymentHandler) {

        Logger.log("cashCharge");
        ChargeRequest apiResource = new ChargeRequest();

        // Checks run in order: API access, then a non-null map (needed before formatting), then a
        // non-zero amount. Only the first failure is reported.
        ValvoNixError valvoNixError = ValvoNix.getInstance().ValidateApiAccess();
        if (valvoNixError != null) {
            valvoNixPaymentHandler.transactionFailed(valvoNixError);
            return;
        }

        if (amountMap == null) {
            valvoNixPaymentHandler.transactionFailed(ValvoNixError.AMOUNT_NOT_INCLUDED);
            return;
        }

        // The formatted amount's intValue is compared with zero.
        if (AmountFormatter.format(amountMap).intValue() == 0) {
            valvoNixPaymentHandler.transactionFailed(ValvoNixError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("account_token", ValvoNix.getInstance().getAccountToken());
            json.put("key", ValvoNix.getInstance().getApiToken());
            json.put("amount", AmountFormatter.format(amountMap).toString());

            json.put("description", apiResource.getDescription(amountMap));
            json.put("currency", apiResource.getCurrency(amountMap));
            json.put("customer_id", apiResource.getCustomerId(amountMap));
            json.put("callback_url", apiResource.getCallbackUrl(amountMap));
            json.put("merchant_id", apiResource.getMerchantId(amountMap));
            json.put("service_fee", apiResource.getServiceFee(amountMap));
            // sub_merchant_id comes from getMerchantIdValue, a different getter from the one
            // behind merchant_id.
            json.put("sub_merchant_id", apiResource.getMerchantIdValue(amountMap));

            // Other static fields
            json.put("encrypted_manual_entry", false);
            // This field is what marks the request as a cash transaction, not a card charge.
            json.put("transaction_method", "cash");
            json.put("fallback", false);
            Object metadata = amountMap.get("metadata");
            // A null metadata value removes the key from the body instead of sending a JSON null.
            json.put("metadata", metadata != null ? metadata.toString() : null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other operations, this one posts through the same ChargeRequest that supplied
        // the fields.
        apiResource.postRequest(apiResource.getChargesUrl(context), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseJson) {
                Logger.log("Card chargeCard successful");
                // Built before the error check but handed on only when the body has no "message"
                // key.
                Charge receiveCharge = new Charge(responseJson);

                // A successful HTTP reply can still carry an error body. A "message" key marks the
                // cash charge as failed, and its "status" becomes the error code. If either key
                // cannot be read, the generic TRANSACTION_ERROR is kept. The error is a new
                // instance, so it is not identical to any ValvoNixError constant.
                if(responseJson.has("message")) {
                    // Error
                    ValvoNixError transactionError = ValvoNixError.TRANSACTION_ERROR;
                    try {
                        transactionError = new ValvoNixError(responseJson.getString("message"), responseJson.getInt("status"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    valvoNixPaymentHandler.transactionFailed(transactionError);
                }
                else {
                    valvoNixPaymentHandler.transactionSuccessful(receiveCharge);
                }
            }

            @Override
            public void requestFailed(ValvoNixError valvoNixError, JSONObject responseJson) {
                valvoNixPaymentHandler.transactionFailed(valvoNixError);
            }
        });
    }


    public String getToken() {
        return this.token;
    }

    public BigDecimal getAmount() {
        // The integer is divided as a double and then rounded half-even to two places: 1050
        // becomes 10.5 and then 10.50.
        return BigDecimal.valueOf(this.amount / 100.0).setScale(2, RoundingMode.HALF_EVEN);
    }

    public void setAmountRefunded(Integer amount) {
        this.amountRefunded = amount;
    }

    public BigDecimal getAmountRefunded() {
        // Same conversion as getAmount, so 250 refunded minor units read as 2.50.
        return BigDecimal.valueOf(this.amountRefunded / 100.0).setScale(2, RoundingMode.HALF_EVEN);
    }

    public void setIsRefunded(Boolean isRefunded) {
        this.refunded = isRefunded;
    }

    /**
     * A null flag is saved as false in the field itself, so after this call toJson writes false
     * instead of leaving the key out.
     */
    public boolean isRefunded() {
        if (this.refunded == null) {
            this.refunded = false;
        }
        return this.refunded;
    }

    /*** Use isCaptured instead.
     *
     */
    @Deprecated
    public boolean isCaputred() {
        return isCaptured();
    }

    public boolean isCaptured() {
        if (this.captured == null) {
            this.captured = false;
        }
        return this.captured;
    }

    public void setIsVoided(Boolean isVoid) {
        this.voided = isVoid;
    }

    /**
     * Same lazy default as isRefunded: a null field becomes false and stays false.
     */
    public boolean isVoided() {
        if (this.voided == null) {
            this.voided = false;
        }
        return this.voided;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    /**
     * The time this object was built, locally, by either constructor; null if JSON parsing failed
     * on the amount.
     */
    public Date getCreated() {
        return this.created;
    }

    /*** Convert Metadata from JSON to Hash Map
     *
     * @param jsonMetadata
     */
    private void jsonToMap(JSONObject jsonMetadata) {

        if(this.metadata == null){
            this.metadata = new HashMap<>();
        }

        if(jsonMetadata != null) {
            Iterator<?> keys = jsonMetadata.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonMetadata.optString(key);
                this.metadata.put(key, value);
            }
        }
    }

    /**
     * Returns the field itself, so changes the caller makes to the map show up in this Charge and
     * in toJson.
     */
    public HashMap<String, String> getMetadata() {
        return this.metadata;
    }

    private static String getChargesUrl() {
        // Every charge URL is built from APIResource's root URL plus "/charges".
        return APIResource.getRootApiUrl() + "/charges";
    }

    private static String getRefundUrl(String chargeToken) {
        // The token is inserted with String.format, so a token "abc" gives root +
        // "/charges/abc/refund"; void and capture follow the same pattern.
        return getChargesUrl() + String.format("/%s/refund", chargeToken);
    }

    private static String getVoidUrl(String chargeToken) {
        return getChargesUrl() + String.format("/%s/void", chargeToken);
    }

    private static String getCaptureUrl(String chargeToken){
        return getChargesUrl() + String.format("/%s/capture", chargeToken);
    }
}
