/*
 * Holds the result of a charge parsed from an API JSON response, and sends refund, void and
 * capture requests for a charge identified by its token. The instance methods read the token from
 * a caller map under "token" and pass this Charge to their response handler. The static methods
 * take the token directly and post through a new ApiClient. Amounts are stored as integer cents
 * and returned as BigDecimal currency values.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.http.client.form.FormParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import lib.support.utils.CardUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Charge extends ApiClient {

    public static final String REQUEST_KEY_AMOUNT = "amount";
    public static final String REQUEST_KEY_DESCRIPTION = "description";
    public static final String REQUEST_KEY_CURRENCY = "currency";
    public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
    public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
    public static final String REQUEST_KEY_META_DATA = "metadata";

    private String token;
    private Integer amount;
    private Boolean refunded;
    private Boolean captured;
    private Boolean voided;
    private Integer amountRefunded;
    private String referenceId;
    private Date created;

    private HashMap metadata;

    /**
     * Booleans are left null here; the is-methods turn them into false on first read.
     */
    public Charge() {
        this.token = "";
        this.referenceId = "";
        this.amount = 0;
        this.amountRefunded = 0;
        this.created = new Date();
    }

    public Charge(JSONObject resJson) {
        super();

        try {
            this.token = resJson.optString("token");
            resJson.optString("currency");
            // Uses getInt, so a missing or non-numeric amount throws JSONException. The catch
            // below logs it, leaving every field after this line unset, including metadata and
            // created. The other fields use opt getters, which fall back to "", false or 0.
            this.amount = resJson.getInt("amount");
            this.refunded = resJson.optBoolean("refunded");
            this.captured = resJson.optBoolean("captured");
            this.voided = resJson.optBoolean("voided");
            this.amountRefunded = resJson.optInt("amount_refunded");
            this.referenceId = resJson.optString("reference_id");

            final JSONObject metaJson = resJson.optJSONObject("metadata");


            // The field is always null at this point in construction, so each Charge gets a new
            // map.
            if (this.metadata == null) {
                this.metadata = new HashMap();
            }

            if (metaJson != null) {
                Iterator<?> keys = metaJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Every value is stored as its string form, so nested objects and numbers
                    // become text.
                    String value = metaJson.optString(key);
                    this.metadata.put(key, value);
                }
            }

            // Records the time of parsing on this device, not a time taken from the response.
            this.created = new Date();


        } catch (JSONException e) {
            CardUtils.log("Charge: JSONException caught: " + e.getLocalizedMessage());
        }
    }

    /**
     * Refund a transaction
     */
    public void refund(
            final HashMap chargeAttributes,
            final ValvoNixPaymentHandler responseHandler) {

        CardUtils.log("Charge refund");

        final FormParams params = new FormParams();

        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put(Charge.REQUEST_KEY_AMOUNT, CardUtils.parseAmount(chargeAttributes).toString());

        // Despite the variable name, this holds the charge token from the "token" key; a missing
        // token gives an empty path segment.
        final String customerId = extractToken(chargeAttributes);

        super.postRequest(
                "https://staging.api.paygate.example/charges" + "/" + customerId + "/refund",
                params,
                new RefundResponseHandler(this, responseHandler)
        );
    }

    /**
     * Refund a transaction
     *
     * @param token           The unique identifier of the transaction being refunded.
     */
    public static void processRefund(String token, double amount, final ValvoNixPaymentHandler responseHandler) {

        CardUtils.log("Charge refund");

        final FormParams params = new FormParams();

        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put(Charge.REQUEST_KEY_AMOUNT, CardUtils.formatAmount(amount).toString());

        // Static, so a new ApiClient sends the request; the handler gets no Charge instance.
        final ApiClient apiClient = new ApiClient();
        apiClient.postRequest("https://staging.api.paygate.example/charges" + "/" + token + "/refund",
                params,
                new ProcessRefundResponseHandler(responseHandler));
    }

    /**
     * Void a transaction
     */
    public void voidCharge(
            final HashMap chargeAttributes,
            final ValvoNixPaymentHandler responseHandler) {

        CardUtils.log("Charge void");

        final FormParams params = new FormParams();

        // A void sends only the API key, with no amount.
        params.put("key", ValvoNix.getInstance().getApiToken());

        final String customerId = extractToken(chargeAttributes);

        super.postRequest(
                "https://staging.api.paygate.example/charges" + "/" + customerId + "/void",
                params,
                new VoidResponseHandler(this, responseHandler)
        );
    }

    /**
     * Void a transaction
     *
     * @param token           The unique identifier of the transaction being voided.
     */
    public static void processVoid(String token, final ValvoNixPaymentHandler responseHandler){

        CardUtils.log("Charge void");

        final FormParams params = new FormParams();

        params.put("key", ValvoNix.getInstance().getApiToken());


        final ApiClient apiClient = new ApiClient();
        apiClient.postRequest("https://staging.api.paygate.example/charges" + "/" + token + "/void",
                params,
                new ProcessVoidResponseHandler(responseHandler));
    }

    /**
     * Capture a transaction
     *
     * @param token           The unique identifier of the transaction being captured.
     */
    public static void processCapture(String token, double amount, final ValvoNixCaptureHandler responseHandler){
        CardUtils.log("Charge capture");

        final FormParams params = new FormParams();

        params.put("key", ValvoNix.getInstance().getApiToken());
        // Unlike void, capture sends the amount, formatted by CardUtils.formatAmount.
        params.put(Charge.REQUEST_KEY_AMOUNT, CardUtils.formatAmount(amount).toString());


        final ApiClient apiClient = new ApiClient();
        apiClient.postRequest("https://staging.api.paygate.example/charges" + "/" + token + "/capture",
                params,
                new CaptureResponseHandler(responseHandler));

    }

    public String getToken(){
        return this.token;
    }

    public BigDecimal getAmount() {
        // Converts cents to currency units with two decimals using half-even rounding; for
        // example, 1999 becomes 19.99.
        double value = (double) this.amount / 100;

        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getAmountRefunded() {
        double value = (double) this.amountRefunded / 100;

        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN);
    }

    public boolean isRefunded() {
        // A null flag is defaulted to false and stored; isCaputred and isVoided work the same way.
        if (this.refunded == null) {
            this.refunded = false;
        }

        return this.refunded;
    }

    public boolean isCaputred() {
        if (this.captured == null) {
            this.captured = false;
        }

        return this.captured;
    }

    public boolean isVoided() {
        if (this.voided == null) {
            this.voided = false;
        }

        return this.voided;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    public Date getCreated() {
        return this.created;
    }

    public HashMap getMetadata() {
        return this.metadata;
    }

    private static String extractToken(HashMap params) {

        String value;

        value = (String) params.get(REQUEST_KEY_CHARGE_TOKEN);
        // A missing token becomes "".
        value = value != null ? value : "";

        return value;
    }

}
