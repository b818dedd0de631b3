/*
 * Builds a charge request and posts it asynchronously over HTTPS, handing the response to a
 * ChargeCallback that wraps the caller's payment handler. Card data is sent either as raw swipe
 * bytes or as typed fields. The amount is sent as a digit string with no separator. The
 * four-argument constructor also starts a ReaderManager, which beginSwipe and destroy rely on;
 * after the two-argument constructor those two methods have no reader to use.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.net.http.async.CustomSSLAsyncHttpClient;
import com.net.http.async.HttpRequestParams;

import java.text.NumberFormat;
import java.util.HashMap;

public class Charge extends Transaction {

    /**
     * Stays null when the two-argument constructor is used.
     */
    private ReaderManager readerManager;

    public final static String REQUEST_KEY_CARD = "card";
    public final static String REQUEST_KEY_AMOUNT = "amount";
    public final static String REQUEST_KEY_DESCRIPTION = "description";
    public final static String REQUEST_KEY_CURRENCY = "currency";
    public final static String REQUEST_KEY_CARD_DETAILS = "cardDetails";
    public final static String REQUEST_KEY_CUSTOMER_ID = "customer_id";

    public Charge(String apiKey, String accountToken) {
        super(apiKey, accountToken);
    }

    public Charge(String apiKey, String accountToken, Context context, ValvoNixDeviceHandler deviceHandler) {
        super(apiKey, accountToken);
        readerManager = new ReaderManager(context, deviceHandler);
    }

    /**
     * Expects card details and a Double amount in the map; description, currency and customer id
     * are optional.
     */
    public void create(HashMap parameters, ValvoNixPaymentHandler handler) {
        CustomSSLAsyncHttpClient client = new CustomSSLAsyncHttpClient();

        CardDetailsData cardDetails = (CardDetailsData) parameters.get(REQUEST_KEY_CARD_DETAILS);
        HttpRequestParams params = new HttpRequestParams();

        //APPEND REQUEST
        if (cardDetails.getSwipeData() != null) {
            // Swipe bytes, when present, replace every typed card field and the name.
            params.put("card", cardDetails.getSwipeData());
        } else {
            params.put("card[number]", cardDetails.cardNumber);
            params.put("card[exp_month]", cardDetails.expirationMonth);
            params.put("card[exp_year]", cardDetails.expirationYear);
            params.put("card[cvv]", cardDetails.cvv);
            params.put("name", cardDetails.name);
        }
        params.put("key", getApiKey());
        params.put("account_token", getAccountToken());

        //---check double format
        Double amount = (Double) parameters.get( REQUEST_KEY_AMOUNT );
        NumberFormat formatter = NumberFormat.getNumberInstance();

        formatter.setGroupingUsed(false);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // Fixing two decimals and then stripping both separator characters gives minor units
        // whichever of the two the locale uses: 12.5 formats as 12.50 (or 12,50) and is sent as
        // 1250.
        String amountString = formatter.format(amount);
        amountString = amountString.replace(",", "");
        amountString = amountString.replace(".", "");

        params.put(REQUEST_KEY_AMOUNT, amountString);

        //---optional attributes
		String description = (String)parameters.get( REQUEST_KEY_DESCRIPTION );
        // Absent optional values are sent as empty strings, so all three keys are always posted.
        description = description == null ? "" : description;
		params.put( REQUEST_KEY_DESCRIPTION, description );
        
		String currency = (String)parameters.get( REQUEST_KEY_CURRENCY );
        currency = currency == null ? "" : currency;
		params.put( REQUEST_KEY_CURRENCY, currency );

        String customerId = (String)parameters.get( REQUEST_KEY_CUSTOMER_ID );
        customerId = customerId == null ? "" : customerId;
        params.put( REQUEST_KEY_CUSTOMER_ID, customerId );

        client.post("https://developers.payments.example/api/charges", params, new ChargeCallback(this, handler));
    }

    public void beginSwipe() {
        readerManager.startSwipe();
    }

    public void destroy() {
        readerManager.release();
    }

    public static String getSerialNumber()
    {
        // Reads the static value last set by any ReaderManager's serial-number info event; it is
        // empty until one arrives.
        return ReaderManager.serialNumber;
    }
}
