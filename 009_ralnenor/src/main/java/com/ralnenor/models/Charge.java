/*
 * Builds charge and refund requests from a parameter map and sends them through the inherited
 * sendRequest. The API key and account token passed to the constructor go into the requests. Only
 * the four-argument constructor creates the CardReader, which beginSwipe and destroy need; with
 * the two-argument one they hit a null reader.
 */
package com.ralnenor.models;

import android.content.Context;

import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import java.text.NumberFormat;
import java.util.HashMap;

public class Charge extends ValvoNixRequest
{
  public static final String REQUEST_KEY_CARD = "card";
  public static final String REQUEST_KEY_AMOUNT = "amount";
  public static final String REQUEST_KEY_DESCRIPTION = "description";
  public static final String REQUEST_KEY_CURRENCY = "currency";
  public static final String REQUEST_KEY_CARD_DETAILS = "cardDetails";
  public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
  public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
  private CardReader reader;

  public Charge(String apiKey, String accountToken)
  {
    super(apiKey, accountToken);
  }

  public Charge(String apiKey, String accountToken, Context context, ValvoNixDeviceHandler deviceHandler) {
    super(apiKey, accountToken);
    this.reader = new CardReader(context, deviceHandler);
  }

  /**
   * params must hold a Card under "cardDetails", or getRawDataHex throws on null. A swiped card is
   * sent as its hex string alone, with no number, expiry, CVV or name. Missing description,
   * currency and customer_id are sent as empty strings.
   */
  public void create(HashMap params, ValvoNixPaymentHandler handler) {
    Card card = (Card)params.get("cardDetails");
    i requestParams = new i();

    if (card.getRawDataHex() != null) {
      requestParams.a("card", card.getRawDataHex());
    } else {
      requestParams.a("card[number]", card.cardNumber);
      requestParams.a("card[exp_month]", card.expireMonth);
      requestParams.a("card[exp_year]", card.expireYear);
      requestParams.a("card[cvv]", card.cvvCode);
      requestParams.a("name", card.personName);
    }

    requestParams.a("key", getApiKey());
    requestParams.a("account_token", getAccountToken());
    requestParams.a("amount", formatAmount(params));

    String description = (String)params.get("description");
    if (description == null) {
      description = "";
    }
    requestParams.a("description", description);

    String currency = (String)params.get("currency");
    if (currency == null) {
      currency = "";
    }
    requestParams.a("currency", currency);

    String customerId = (String)params.get("customer_id");
    if (customerId == null) {
      customerId = "";
    }
    requestParams.a("customer_id", customerId);

    super.sendRequest("https://api.ralnenor.com/charges", requestParams, handler);
  }

  /**
   * Only the API key and amount go in the body; the account token is not sent. A missing token
   * leaves an empty path segment, giving ".../charges//refund".
   */
  public void refund(HashMap params, ValvoNixPaymentHandler handler) {
    i requestParams = new i();

    requestParams.a("key", getApiKey());
    requestParams.a("amount", formatAmount(params));

    String token = (String)params.get("token");
    if (token == null) {
      token = "";
    }

    super.sendRequest("https://api.ralnenor.com/charges/" + token + "/refund", requestParams, handler);
  }

  public void beginSwipe() {
    this.reader.beginSwipe();
  }

  public void destroy() {
    this.reader.disconnect();
  }

  /**
   * Stays empty until a reader reports its serial, and is reset to "" when a disconnect message is
   * handled.
   */
  public static String getSerialNumber() {
    return CardReader.serialNumber;
  }

  // Amount in minor units, e.g. 12.5 -> "1250"
  private static String formatAmount(HashMap params) {
    Double amount = (Double)params.get("amount");
    NumberFormat numberFormat;
    (numberFormat = NumberFormat.getNumberInstance()).setMinimumFractionDigits(2);
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setGroupingUsed(false);
    return numberFormat.format(amount).replace(",", "").replace(".", "");
  }
}
