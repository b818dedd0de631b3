/*
 * Builds and posts charge and refund requests, and owns a ValvoNixReader created with the device
 * handler. create reads the Card, amount, description, currency and customer id from a HashMap
 * keyed by the REQUEST_KEY constants. refund reads only the amount and the charge token. Both send
 * the API token from ValvoNix, and both pass amounts through formatAmount, which turns a Double
 * into a digits-only string with two implied decimals.
 */
package com.ralnenor.models;

import android.content.Context;

import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import java.text.NumberFormat;
import java.util.HashMap;

public class Charge extends ApiClient {

    private ValvoNixReader reader;

    public static final String REQUEST_KEY_CARD = "card";
    public static final String REQUEST_KEY_AMOUNT = "amount";
    public static final String REQUEST_KEY_DESCRIPTION = "description";
    public static final String REQUEST_KEY_CURRENCY = "currency";
    public static final String REQUEST_KEY_CARD_DETAILS = "cardDetails";
    public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
    public static final String REQUEST_KEY_CHARGE_TOKEN = "token";

    public Charge(Context context, ValvoNixDeviceHandler deviceHandler) {
        this.reader = new ValvoNixReader(context, deviceHandler);
    }

    /**
     * chargeInfo must hold a Card under cardDetails and a Double under amount. Description,
     * currency and customer_id default to empty strings when absent. Raw reader bytes, when
     * present, replace the typed card fields and the name.
     */
    public void create(HashMap chargeInfo, ValvoNixPaymentHandler handler) {
        Card card = (Card) chargeInfo.get(REQUEST_KEY_CARD_DETAILS);
        i requestParams = new i();

        if (card.getRawBytesHex() != null) {
            requestParams.a(REQUEST_KEY_CARD, card.getRawBytesHex());
        } else {
            requestParams.a("card[number]", card.cardNumber);
            requestParams.a("card[exp_month]", card.expirationMonth.toString());
            requestParams.a("card[exp_year]", card.expirationYear.toString());
            requestParams.a("card[cvv]", card.cvv);
            requestParams.a("name", card.name);
        }

        requestParams.a("key", ValvoNix.getInstance().getApiToken());
        requestParams.a("account_token", ValvoNix.getInstance().getAccountToken());
        requestParams.a(REQUEST_KEY_AMOUNT, formatAmount(chargeInfo));
        String charge_description = (String) chargeInfo.get(REQUEST_KEY_DESCRIPTION);
        if(charge_description == null){ charge_description = ""; }
        requestParams.a(REQUEST_KEY_DESCRIPTION, charge_description);
        String charge_currency = (String) chargeInfo.get(REQUEST_KEY_CURRENCY);
        if(charge_currency == null){ charge_currency = ""; }
        requestParams.a(REQUEST_KEY_CURRENCY, charge_currency);
        String customer_id = (String) chargeInfo.get(REQUEST_KEY_CUSTOMER_ID);
        if(customer_id == null){ customer_id = ""; }
        requestParams.a(REQUEST_KEY_CUSTOMER_ID, customer_id);

        super.post("https://api.payments.example/charges", requestParams, handler);
    }

    /**
     * The charge token goes into the route rather than the parameters, so a missing token gives an
     * empty path segment before /refund.
     */
    public void refund(HashMap chargeInfo, ValvoNixPaymentHandler handler) {
        i requestParams = new i();

        requestParams.a("key", ValvoNix.getInstance().getApiToken());
        requestParams.a(REQUEST_KEY_AMOUNT, formatAmount(chargeInfo));

        String charge_token = (String) chargeInfo.get(REQUEST_KEY_CHARGE_TOKEN);
        if(charge_token == null){ charge_token = ""; }

        super.post("https://api.payments.example/charges" + "/" + charge_token + "/refund", requestParams, handler);
    }

    public void beginSwipe() {
        reader.stopReader();
    }

    public void destroy() {
        reader.release();
    }

    /**
     * Reads a static field, so every Charge sees the same value.
     */
    public static String getSerialNumber() {
        return ValvoNixReader.serialNumber;
    }

    /**
     * Formats with exactly two decimals and no grouping in the default locale, then strips commas
     * and dots, so 12.5 becomes "1250" and 3 becomes "300". The amount entry must be a Double,
     * because the value is cast before formatting.
     */
    private static String formatAmount(HashMap chargeInfo) {
        Double amount = (Double) chargeInfo.get(REQUEST_KEY_AMOUNT);
        String charge_amount;
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);
        charge_amount = formatter.format(amount).replace(",", "").replace(".", "");
        return charge_amount;
    }

}
