package com.ralnenor.models;

import android.content.Context;

import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Class representing a charge (transaction, or swipe) to a payment method
 */
public class Charge extends PaymentModel {
    
	public static final String REQUEST_KEY_CARD = "card";
    /**
     * A constant for REQUEST_KEY_AMOUNT param's
     */
    public static final String REQUEST_KEY_AMOUNT = "amount";
    /**
     * A constant for REQUEST_KEY_DESCRIPTION param's
     */
    public static final String REQUEST_KEY_DESCRIPTION = "description";
    /**
     * A constant for REQUEST_KEY_CURRENCY param's
     */
    public static final String REQUEST_KEY_CURRENCY = "currency";
    /**
     * A constant for REQUEST_KEY_CARD_DETAILS param's
     */
    public static final String REQUEST_KEY_CARD_DETAILS = "cardDetails";
    /**
     * Use if you use have implemented a system where users may have stored credit cards. No requirement to use.
     */
    public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
    /**
     * A constant for REQUEST_KEY_CHARGE_TOKEN param's
     */
    public static final String REQUEST_KEY_CHARGE_TOKEN = "token";

    private Reader reader;
    
    /**
     * Create a charge instance to swipe payment(s) for
     * @param context the context used by the reader
     * @param parentHandler  an object adhering to the {@link ValvoNixDeviceHandler} protocol
     */
    public Charge(Context context, ValvoNixDeviceHandler parentHandler) {
        this.reader = new Reader(context, parentHandler);
    }

    /**
     * Creates a Charge instance from dictionary payload from API response.
     * @param jsonPayload the JSON payload of an API response
     */
    public Charge(JSONObject jsonPayload)
    {
    	try
    	{
	        String token = jsonPayload.getString("token");
	        Integer amount = jsonPayload.getInt("amount");
	        Boolean refunded = jsonPayload.getBoolean("refunded");
	        Integer refundAmount = jsonPayload.getInt("amount_refunded");
	        String referenceID = jsonPayload.getString("reference_id");
	        Date createdAt = new Date();
    	}
    	catch (JSONException e)
    	{
    		//not implemented
    	}
    }
    
    /**
     * Prepares the request parameters for a charge on the card in the given details.
     * @param parameters a dictionary object with authorization details. All fields should be set using given constants.
     * @param handler an object adhering to the {@link ValvoNixPaymentHandler} protocol
     */
    @SuppressWarnings("unchecked")
	public void create(HashMap parameters, ValvoNixPaymentHandler handler) {
        // The card is expected under REQUEST_KEY_CARD_DETAILS; a missing entry fails on first use.
        Card card = (Card)parameters.get(REQUEST_KEY_CARD_DETAILS);
        i p = new i();

        if (card.getRawDataHex() != null)
            p.a(REQUEST_KEY_CARD, card.getRawDataHex());
        else {
	        p.a("card[number]", card.cardNumber);
	        // Unlike Card.chargeCard, a null expiry fails here instead of being sent as "null".
	        p.a("card[exp_month]", card.expirationMonth.toString());
	        p.a("card[exp_year]", card.expirationYear.toString());
	        p.a("card[cvv]", card.cvvCode);
	        p.a("name", card.holderName);
        }

        p.a("key", ValvoNix.getInstance().getApiToken());
        p.a("account_token", ValvoNix.getInstance().getAccountToken());
        // Same minor-unit formatting as Card.chargeCard.
        p.a(REQUEST_KEY_AMOUNT, formatAmount(parameters));
        
		
        String description = ((String)parameters.get(REQUEST_KEY_DESCRIPTION)) != null ? ((String)parameters.get(REQUEST_KEY_DESCRIPTION)) : "";
        p.a(REQUEST_KEY_DESCRIPTION, description);

        String currency = ((String)parameters.get(REQUEST_KEY_CURRENCY)) != null ? ((String)parameters.get(REQUEST_KEY_CURRENCY)) : "";
        p.a(REQUEST_KEY_CURRENCY, currency);

        String customerID = ((String)parameters.get(REQUEST_KEY_CUSTOMER_ID)) != null ? ((String)parameters.get(REQUEST_KEY_CUSTOMER_ID)) : "";
        // Parameters are only assembled here; nothing in this method sends them or uses the
        // handler.
        p.a(REQUEST_KEY_CUSTOMER_ID, customerID);
    }
    
    /**
     * Prepares the request parameters for a refund on a charge.
     * @param parameters dictionary object with refund details. Particularly the amount to refund.
     * @param handler an object adhering to the {@link ValvoNixPaymentHandler} protocol
     */
    @SuppressWarnings("unchecked")
	public void refund(HashMap parameters, ValvoNixPaymentHandler handler) {
        i p = new i();
        p.a("key", ValvoNix.getInstance().getApiToken());
        // Builds only the key and amount; no request is made from this method.
        p.a(REQUEST_KEY_AMOUNT, formatAmount(parameters));
    }
    
    public void beginSwipe() {
    	this.reader.beginSwipe();
    }
    
    public void destroy() {
    	this.reader.destroy();
    }
    
    public static String getSerialNumber() {
    	// Empty until the reader reports a serial number, and reset to empty on disconnect.
    	return Reader.serialNumber;
    }
    
    private static String formatAmount(HashMap amountArg) {
    	// Turns a Double such as 12.5 into "1250" by forcing two decimals and dropping the
    	// separators.
    	Double amount = (Double)amountArg.get(REQUEST_KEY_AMOUNT);
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		String amountStr = format.format(amount).replace(",", "").replace(".", "");
		return amountStr;
    }
}
