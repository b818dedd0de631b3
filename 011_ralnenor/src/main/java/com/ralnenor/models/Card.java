/*
 * Models a payment card built from manual entry, a JSON object, a Parcel or raw swipe data, checks
 * its number, expiry date and CVV locally, and sends charge, authorize, private-label decrypt,
 * tokenize and vault requests through the post and postDecrypt methods inherited from
 * ChargeRequest. Each request method stores the caller's Context in a field before the URL getters
 * read SharedPreferences from it. Results come back only through the handler passed in. Charge,
 * authorize and decrypt first ask the ValvoNix singleton whether credentials are set, while
 * tokenize and vault first run validateCard. When cardData holds swipe data, it is sent as "card"
 * in place of the number and expiry fields.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.ChargeRequest;
import com.ralnenor.ExpiryValidator;
import com.ralnenor.JsonMapper;
import com.ralnenor.Logger;
import com.ralnenor.AmountFormatter;
import com.ralnenor.StringChecks;
import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ValvoNixCardVaultHandler;
import com.ralnenor.interfaces.ValvoNixDecryptHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Encryption;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credit card object
 */
@SuppressWarnings("unused")
public final class Card extends ChargeRequest implements Parcelable, Serializable {
    /**
     * Evaluates to "[Card] - ", built from the simple class name.
     */
    private static final String logPrefix = "[" + Card.class.getSimpleName()
            + "] - ";
    protected String name;
    protected String cardNumber;
    protected String cvv;
    protected Integer expirationMonth;
    protected Integer expirationYear;
    protected String zipCode;
    protected String vaultId;
    protected String first6;
    protected String last4;
    protected CardType cardType;
    protected boolean fallback;
    /**
     * Swipe payload, either set directly or as spaced hex by setCardDataHex. When present, it
     * takes the place of the manual number, expiry, CVV and zip in request bodies, and it makes
     * validateNumber pass without checks.
     */
    protected String cardData;
    /**
     * Set by chargeCard, authorize, decryptPrivateLabel, tokenize and vault. getAuthorizeUrl,
     * getDecryptUrl and getVaultUrl read SharedPreferences from it, so one of those calls must
     * have run on this instance first.
     */
    private Context context;

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * Reads the same JSON keys that toJson writes. optInt gives 0 rather than null for a missing
     * month or year, and optString gives an empty string for a missing text key.
     */
    public Card(JSONObject cardJson) {
        this.cardType = CardType.fromName(cardJson.optString("card_type"));
        this.expirationMonth = cardJson.optInt("exp_month");
        this.expirationYear = cardJson.optInt("exp_year");
        this.first6 = cardJson.optString("first_6");
        this.last4 = cardJson.optString("last_4");
        this.cardType = CardType.fromName(cardJson.optString("card_type"));
        this.cardData = cardJson.optString("card_data");
        // Strips spaces, so "4111 1111 1111 1111" is stored as 16 digits.
        this.cardNumber = cardJson.optString("card_number").replaceAll(" ", "");
        this.cvv = cardJson.optString("cvv");
        this.zipCode = cardJson.optString("zip_code");
        this.fallback = cardJson.optBoolean("is_fallback");
        this.name = cardJson.optString("name");
        try {
            if (name != null) {
                // Capitalizes only the first letter, so "jANE" becomes "Jane". An empty name makes
                // substring throw, and the catch then sets "Unknown".
                this.name = name.toUpperCase(Locale.US).substring(0, 1) + name.toLowerCase(Locale.US).substring(1);
            }
        } catch (Exception e) {
            this.name = "Unknown";
        }
    }

    /**
     * Initializes a new credit card without having to have the credit card information you can just get the last 4 and card type
     * @param last4 The last 4 of the card
     * @param card The type of card
     */
    public Card(String last4, CardType card) {
        // All other fields stay null here, so validateExpMonth returns false and the int
        // expiration getters have no value to unbox.
        this.last4 = last4;
        cardType = card;
    }

    /**
     * @return this card in JSON format
     */
    public JSONObject toJson() {
        // Writes the keys the JSON constructor reads, so a card can round-trip through this
        // object. org.json drops a key whose value is null, so unset fields are simply absent.
        JSONObject json = new JSONObject();
        try {
            try {
                // A null cardType throws here, and the catch falls back to getType, which derives
                // a name from the card number.
                json.put("card_type", cardType.getName());
            } catch (NullPointerException ne) {
                json.put("card_type", getType());
            }
            json.put("exp_month", expirationMonth);
            json.put("exp_year", expirationYear);
            json.put("last_4", last4);
            json.put("first_6", first6);
            json.put("card_data", cardData);
            json.put("card_number", cardNumber);
            json.put("cvv", cvv);
            json.put("zip_code", zipCode);
            json.put("is_fallback", fallback);
            json.put("name", name);
            return json;
        } catch (Exception ex) {
            // Any other failure is logged, and the caller receives null instead of a partial
            // object.
            Logger.debug(ex.getMessage());
            return null;
        }
    }

    /**
     * use for an encrypted card
     *
     * @param expMonth The expiration month of the card
     * @param expYear  The expiration year of the card
     * @param last4    The last 4 digits of the card
     * @param cardName Card holders name
     */
    public Card(int expMonth, int expYear, String last4, String cardName) {
        // The number, CVV, first six digits, type and swipe data are all left null by this
        // constructor.
        expirationMonth = expMonth;
        expirationYear = expYear;
        this.last4 = last4;
        this.name = cardName;
    }

    /**
     * use for an encrypted card
     *
     * @param cardNumber The credit card number - Must be between 15-16 characters
     * @param expMonth   The month the card expires
     * @param expYear    The year the card expires
     * @param cardType   The type of credit card
     */
    public Card(String cardNumber, Integer expMonth, Integer expYear, String cvv, String cardName, String first6, String last4, CardType cardType, boolean fallback) {
        // cardNumber must not be null, because spaces are stripped from it directly. first6 and
        // last4 are stored as given rather than derived from the number.
        this.name = cardName;
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.cvv = cvv;
        this.expirationMonth = expMonth;
        this.expirationYear = expYear;
        this.first6 = first6;
        this.last4 = last4;
        this.cardType = cardType;
        this.fallback = fallback;
    }

    /**
     * Use to manually enter a card. CVV and Zip code are optional
     *
     * @param cardNumber The credit card number - Must be between 15-16 characters
     * @param expMonth   The month the card expires
     * @param expYear    The year the card expires
     * @param cvv        The CVV number - Optional
     * @param zip        The Zip Code - Optional
     */
    public Card(String cardNumber, Integer expMonth, Integer expYear, String cvv, String zip) {
        // Example: "4111 1111 1111 1111" gives cardNumber "4111111111111111", first6 "411111" and
        // last4 "1111". A number shorter than four digits leaves first6 and last4 null. A null
        // number stores empty strings and the unknown type.
        this.name = "";
        this.expirationMonth = expMonth;
        this.expirationYear = expYear;
        this.cvv = cvv;
        if (cardNumber != null) {
            this.cardNumber = cardNumber.replaceAll(" ", "");
            if (this.cardNumber.length() >= 6) {
                this.first6 = this.cardNumber.substring(0, 6);
            }
            if (this.cardNumber.length() >= 4) {
                this.last4 = this.cardNumber.substring(this.cardNumber.length() - 4, this.cardNumber.length());
            }
        } else {
            this.cardNumber = "";
            first6 = "";
            last4 = "";
        }
        // The type is looked up from the parameter as passed, spaces included, not from the
        // stripped field.
        this.cardType = cardNumber != null ? CardType.fromFirstTwo(cardNumber) : CardType.UNKNOWN_CARD;
        this.zipCode = zip;
    }

    /**
     * Returns null after logging the message when encryption fails for any reason, so every
     * getEncrypted method can return null.
     */
    private String encryptString(PublicKey publicKey, String plainText) {
        String cipherText = null;
        try {
            cipherText = new Encryption(publicKey).RSAEncrypt(plainText);
        } catch (Exception exception) {
            Logger.debug("Card: encryptString: Error: " + exception.getLocalizedMessage());
        }
        return cipherText;
    }

    /**
     * Charges this card
     *
     * @param context Context of the application
     * @param reqInfo A hash map of the information needed to charge the card
     * @param handler A ValvoNixPaymentHandler which will tell you if the transaction failed or was successful
     */
    public void chargeCard(Context context, HashMap reqInfo, final ValvoNixPaymentHandler handler) {
        // Fails fast, with no network call, when the device is offline or the ValvoNix credentials
        // are unset, and reports the error through the handler.
        Logger.info("Card chargeCard");
        if (ConnectionUtils.isDeviceOffline(context)) {
            handler.transactionFailed(ValvoNixError.NO_INTERNET_CONNECTION);
            return;
        }

        //check that the api and account tokens are set.
        ValvoNixError cfError = ValvoNix.getInstance().ValidateApiAccess();
        if (cfError != null) {
            handler.transactionFailed(cfError);
            return;
        }

        this.context = context;
        JSONObject json = new JSONObject();
        // A JSONException here is only printed. The request still goes out with the fields added
        // before the failure.
        try {
            json.put("account_token", ValvoNix.getInstance().getAccountToken());
            json.put("key", ValvoNix.getInstance().getApiToken());
            // Sends the amount as text from AmountFormatter. Unlike authorize, this method does
            // not reject a zero amount.
            json.put("amount", AmountFormatter.getAmount(reqInfo).toString());
            json.put("description", getDescription(reqInfo));
            json.put("currency", getCurrency(reqInfo));
            json.put("customer_id", getCustomerId(reqInfo));
            json.put("callback_url", getCallbackUrl(reqInfo));
            json.put("merchant_id", getMerchantId(reqInfo));
            json.put("service_fee", getServiceFee(reqInfo));
            json.put("fallback",this.fallback);
            json.put("tlv", this.getTlv(reqInfo));
            // Puts metadata as the raw map value, whereas authorize sends getMetadata(reqInfo) as
            // a string.
            json.put("metadata", reqInfo.get("metadata"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Non-empty swipe data is sent as the "card" string. Otherwise the manual fields are
        // nested in a "card" object, with month and year as strings and the zip as "" when unset.
        if (cardData != null && !cardData.equals("")) {
            Logger.debug("Card: chargeCard: Card data is a from a swipe");
            try {
                json.put("card", getCardData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug("Card: chargeCard: Card data is from a manual entry");
            try {
                JSONObject cardObject = new JSONObject();
                cardObject.put("number", cardNumber);
                cardObject.put("exp_month", String.valueOf(expirationMonth));
                cardObject.put("exp_year", String.valueOf(expirationYear));
                cardObject.put("zipcode", getZipCode());
                cardObject.put("cvv", cvv);
                json.put("card", cardObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // getChargesUrl comes from ChargeRequest. A successful response is wrapped in a Charge
        // before it reaches the handler.
        super.post(getChargesUrl(context), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                Logger.debug("Card: chargeCard: requestSuccessful");
                Charge chargeResponse = new Charge(response);
                handler.transactionSuccessful(chargeResponse);
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject response) {
                Logger.info("Card: chargeCard: requestFailed: Error: " + error.toString());
                handler.transactionFailed(error);
            }
        });
    }

    /**
     * This runs authorization on the server.
     *
     * @param context        Context of the application
     * @param reqInfo        A hashmap with the information for the authorization request
     * @param authHandler The 'callback' with the results of the authorization
     */
    public void authorize(Context context, HashMap reqInfo, final ValvoNixAuthHandler authHandler) {
        // Unlike chargeCard, no offline check is made before the request.
        Logger.debug("Card authCard");
        this.context = context;

        //check that the api and account tokens are set.
        ValvoNixError cfError = ValvoNix.getInstance().ValidateApiAccess();
        if (cfError != null) {
            authHandler.authFailed(cfError);
            return;
        }

        // Rejects a zero amount before any JSON is built and reports
        // TRANSACTION_AMOUNT_CANNOT_BE_ZERO.
        if (AmountFormatter.getAmount(reqInfo) == 0) {
            Logger.debug(ValvoNixError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO.getMessage());
            authHandler.authFailed(ValvoNixError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("account_token", ValvoNix.getInstance().getAccountToken());
            json.put("key", ValvoNix.getInstance().getApiToken());
            json.put("amount", AmountFormatter.getAmount(reqInfo).toString());
            json.put("description", getDescription(reqInfo));
            json.put("currency", getCurrency(reqInfo));
            json.put("customer_id", getCustomerId(reqInfo));
            json.put("callback_url", getCallbackUrl(reqInfo));
            json.put("merchant_id", getMerchantId(reqInfo));
            json.put("service_fee", getServiceFee(reqInfo));
            json.put("metadata", getMetadata(reqInfo).toString());

            // Manual fields go at the top level of the body here, not inside a nested "card"
            // object as in chargeCard.
            if (!StringChecks.isEmpty(getCardData())) {
                Logger.debug("Card data is a from a swipe");
                json.put("card", getCardData());
            } else {
                Logger.debug("Card data is a from manual entry");
                json.put("exp_month", String.valueOf(expirationMonth));
                json.put("exp_year", String.valueOf(expirationYear));
                json.put("number", cardNumber);
                json.put("cvv", cvv);
                json.put("zipcode", getZipCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getAuthorizeUrl reads the Context stored above, so that assignment must stay before this
        // call. The response is wrapped in a Charge for authValid.
        super.post(getAuthorizeUrl(), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                Logger.debug("Card auth successful");
                Charge authResponse = new Charge(response);
                authHandler.authValid(authResponse);
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject response) {
                authHandler.authFailed(error);
            }
        });
    }

    /**
     * This is a method to decrypt a private label credit card
     *
     * @param context       Context of the application
     * @param decryptHandler The 'callback' with the results of the private label decrypt
     */
    public void decryptPrivateLabel(final Context context, final ValvoNixDecryptHandler decryptHandler) {
        // Sends only the swipe data and the API key; no card number or expiry fields take part in
        // this request.
        Logger.debug("Private label decrypt");

        //check that the api and account tokens are set.
        ValvoNixError cfError = ValvoNix.getInstance().ValidateApiAccess();
        if (cfError != null) {
            decryptHandler.decryptFailed(cfError);
            return;
        }

        this.context = context;

        JSONObject json = new JSONObject();
        try {
            // String.valueOf turns a null cardData into the text "null".
            json.put("card", String.valueOf(getCardData()));
            json.put("key", ValvoNix.getInstance().getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.postDecrypt(getDecryptUrl(), json, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                Logger.debug("Card decrypt successful");
                try {
                    // Converts the response to a HashMap for decryptSuccess. If the conversion
                    // throws, the error is only printed and neither callback fires.
                    HashMap cardHash = JsonMapper.toHashMap(response);
                    decryptHandler.decryptSuccess(cardHash);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject response) {
                decryptHandler.decryptFailed(error);
            }
        });
    }

    public String getName() {
        return name;
    }

    @Deprecated
    public String getCardNumber() {
        // Example: a stored "4111111111111111" is returned as "**** **** **** 1111". A value that
        // already contains "*" is returned unchanged, and one of four characters or fewer is
        // returned as stored.
        Logger.debug("com.ralnenor.models.Card.getCardNumber() is deprecated");
        if (StringChecks.isEmpty(cardNumber)) return "";
        if (cardNumber.contains("*")) return cardNumber;
        if (cardNumber.length() > 4) {
            return "**** **** **** " + getLast4();
        }

        return cardNumber;
    }

    public String getEncryptedCardNumber(PublicKey publicKey) {
        return encryptString(publicKey, cardNumber);
    }

    /**
     * Returns cardData as stored; no key is applied in this method.
     */
    public String getEncryptedCardData() {
        return getCardData();
    }

    /**
     * Swipe data takes precedence whenever cardData is non-null, even if it is empty. Otherwise
     * number, month and year are each RSA-encrypted with the given key, and any of them may be
     * null if encryption failed. CVV and zip are not included.
     */
    public HashMap getEncryptedCardHash(PublicKey publicKey) {
        final HashMap cardHash = new HashMap();
        if (getCardData() != null) {
            cardHash.put("card", getCardData());
        } else {
            cardHash.put("number", getEncryptedCardNumber(publicKey));
            cardHash.put("exp_month", getEncryptedExpirationMonth(publicKey));
            cardHash.put("exp_year", getEncryptedExpirationYear(publicKey));
        }

        return cardHash;
    }

    /**
     * Unboxes the Integer field, so a card built without an expiration month throws
     * NullPointerException here.
     */
    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getEncryptedExpirationMonth(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationMonth));
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getEncryptedExpirationYear(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationYear));
    }

    /**
     * Because of String.valueOf, a null CVV is encrypted as the text "null"; the zip code below
     * behaves the same way.
     */
    public String getEncryptedCVV(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(cvv));
    }

    public String getEncryptedZipCode(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(zipCode));
    }

    /**
     * Falls back to deriving the digits from cardNumber when the stored value is blank.
     */
    public String getLast4() {
        if (!StringChecks.isBlank(last4)) {
            return last4;
        }
        return extractLast4(this.cardNumber);
    }

    /**
     * Strips spaces and needs more than four characters, so "1234" yields null while "12345"
     * yields "2345". Null input also yields null.
     */
    public static String extractLast4(String unformattedCreditCardString) {
        String output = null;

        if (unformattedCreditCardString != null) {
            // remove spaces
            unformattedCreditCardString = unformattedCreditCardString.replaceAll(" ", "");
            if (unformattedCreditCardString.length() > 4) {
                output = unformattedCreditCardString.substring(unformattedCreditCardString.length() - 4, unformattedCreditCardString.length());
            }
        }
        return output;
    }

    public String getFirst6() {
        if (!StringChecks.isBlank(first6)) {
            return first6;
        }
        return extractFirst6(this.cardNumber);
    }

    /**
     * Needs more than six characters after spaces are removed, so "411111" yields null and
     * "4111112" yields "411111".
     */
    public static String extractFirst6(String unformattedCreditCardString) {
        String output = null;

        if (unformattedCreditCardString != null) {
            unformattedCreditCardString = unformattedCreditCardString.replaceAll(" ", "");
            if (unformattedCreditCardString.length() > 6) {
                output = unformattedCreditCardString.substring(0, 6);
            }
        }
        return output;
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * An explicit cardType wins. Otherwise the name is derived from the number's leading digits,
     * and a blank number gives the unknown type's name.
     */
    public String getType() {
        if (cardType != null) return cardType.getName();
        if (StringChecks.isBlank(cardNumber)) return CardType.UNKNOWN_CARD.getName();

        CardType derivedType = CardType.fromFirstTwo(cardNumber);
        return derivedType.getName();
    }

    /**
     * Replaces a null zip with "" and keeps it, so later reads of the field also see "".
     */
    public String getZipCode() {
        if (zipCode == null) {
            zipCode = "";
        }
        return zipCode;
    }

    /**
     * Stays "" until vault receives a "vault" value from the server.
     */
    public String getVaultId() {
        if (vaultId == null) {
            return "";
        }
        return vaultId;
    }

    /**
     * tokenize a card and receive the response in a callback
     */
    public void tokenize(Context context, ValvoNixTokenizationHandler tokenizationHandler) {
        // Runs only the local card checks first, with no credential or offline check. A null
        // handler is allowed because every callback is guarded.
        Logger.debug("Card: tokenize");
        if (!validateCard()) {
            if (tokenizationHandler != null) {
                tokenizationHandler.tokenizationFailed(ValvoNixError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }
        this.context = context;
        final ValvoNixTokenizationHandler handler = tokenizationHandler;

        super.post(getTokenizeUrl(), getTokenizeParams(), new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                Logger.debug("Card tokenize successful");
                try {
                    // A success response without a "token" string is reported as
                    // BAD_RESPONSE_FROM_SERVER.
                    String token = response.getString("token");
                    if (handler != null)
                        handler.tokenizationSuccessful(token);
                } catch (JSONException e) {
                    if (handler != null)
                        handler.tokenizationFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER);
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject response) {
                if (handler != null)
                    handler.tokenizationFailed(error);
            }
        });
    }

    /**
     * vault a card and receive the response in a callback
     */
    public void vault(Context context, ValvoNixCardVaultHandler vaultHandler) {
        // Posts the same body as tokenize, but to the vault URL, and stores the returned vault id
        // on this card.
        Logger.debug("Card: vault");
        if (!validateCard()) {
            if (vaultHandler != null) {
                vaultHandler.vaultFailed(ValvoNixError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }
        this.context = context;
        final ValvoNixCardVaultHandler handler = vaultHandler;

        super.post(getVaultUrl(), getTokenizeParams(), new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                Logger.debug("Card vault successful");
                if (response.has("vault")) {
                    try {
                        // If reading the value throws, the error is logged and vaultSuccess is
                        // still called, with vaultId unchanged.
                        vaultId = response.getString("vault");
                    } catch (JSONException e) {
                        Logger.debug("Card: vault: requestSuccessful: Error: " + e.getLocalizedMessage());
                    }
                    if (handler != null)
                        handler.vaultSuccess();
                } else {
                    if (handler != null)
                        handler.vaultFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER);
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject response) {
                if (handler != null)
                    handler.vaultFailed(error);
            }
        });
    }

    /**
     * Manual cards send only number, month and year; CVV and zip are left out. Month and year must
     * be non-null, because toString is called on them and the resulting NullPointerException is
     * not caught here. validateCard ensures this for tokenize and vault.
     */
    public JSONObject getTokenizeParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", ValvoNix.getInstance().getApiToken());
            json.put("account_token", ValvoNix.getInstance().getAccountToken());
            if (!StringChecks.isEmpty(getCardData())) {
                Logger.debug("Card: getTokenizeParams: Card data is a from a swipe");
                json.put("card", getCardData());
            } else {
                JSONObject card = new JSONObject();
                Logger.debug("Card: getTokenizeParams: Card data is from manual edit");
                card.put("number", cardNumber);
                card.put("exp_month", expirationMonth.toString());
                card.put("exp_year", expirationYear.toString());

                json.put("card", card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Validates the card for processing based on these criteria.
     *
     * @return boolean true if the card is "good"
     */
    public boolean validateCard() {
        // CVV is optional and is checked only when present. Number and expiry are always checked,
        // so even a swipe card needs a valid expiry date.
        boolean valid = false;

        if (cvv == null || cvv.equals("")) {
            valid = validateNumber() && validateExpiryDate();
        } else {
            valid = validateNumber() && validateExpiryDate() && validateCVC();
        }

        return valid;
    }

    /**
     * Luhn Algorithm - used to validate a credit card number
     *
     * @param number the credit card number being validated as a String type
     * @return boolean true if the card number is valid
     */
    private boolean isLuhnValid(String number) {
        // n1 is the running sum, n2 flips on each digit so that every second digit from the right
        // is doubled, and m is the modulus. Example "79927398713": the undoubled digits
        // 3,7,9,7,9,7 sum to 42, and the doubled digits 1,8,3,2,9 give 2,7,6,4,9, which sum to 28.
        // The total of 70 is divisible by 10, so the number passes. Any non-digit returns false at
        // once.
        int n, n1 = 0, n2 = 1, m = 10;
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (!Character.isDigit(c))
                return false;
            n = Integer.parseInt(c + "");
            n2 = n2 == 0 ? 1 : 0;
            if (n2 != 0)
                n = n * 2;
            if (n > 9)
                n = n - 9;
            n1 = n1 + n;
        }
        if ((n1 % m) == 0)
            return true;
        return false;
    }

    /**
     * Validates a credit card on several criteria
     *
     * @return boolean true if the credit card is valid
     */
    public boolean validateNumber() {
        // Check to see if the credit card number is from a swipe
        if (!StringChecks.isEmpty(getCardData())) {
            // Swipe data bypasses all number checks, so its type and length are never verified.
            Logger.debug("Card validateNumber from swipe");
            return true;
        }

        // check for a blank number
        if (StringChecks.isBlank(cardNumber)) {
            Logger.debug("Card validateNumber Blank TextField");
            return false;
        }
        // Removes whitespace and hyphens, so "4111-1111 1111-1111" becomes sixteen digits before
        // the numeric and Luhn checks.
        String number = cardNumber.trim().replaceAll("\\s+|-", "");

        // check for legal characters
        if (StringChecks.isBlank(number) || !(StringChecks.isNumeric(number))) {
            Logger.debug("Card: validateNumber: Invalid Number");
            return false;
        }

        // check against luhn algo
        if (!isLuhnValid(number)) {
            Logger.debug("Card: validateNumber: Invalid Number");
            return false;
        }

        // check against the lengths of each type
        boolean isValid = (cardType == CardType.AMERICAN_EXPRESS) ? number.length() == 15 : number.length() == 16;

        // Reached only after the Luhn check. American Express must have 15 digits, and any other
        // type, including an unknown or null one, exactly 16.
        if (isValid) {
            Logger.debug("Card: validateNumber: Valid Number");
        }

        return isValid;
    }

    /**
     * Validates CVC on several criteria
     *
     * @return boolean true if the CVC is valid
     */
    public boolean validateCVC() {
        // check to see if entry was blank
        if (StringChecks.isBlank(cvv)) {
            Logger.debug("Card: validateCVC: Blank TextField");
            return false;
        }
        // Trimmed, so surrounding spaces do not count toward the length.
        String code = cvv.trim();

        // check to see if we have a valid cvc length per card type
        boolean validLength = false;
        // The unknown type accepts 3 or 4 digits, American Express needs 4, and any other type,
        // null included, needs 3. Example: "1234" passes for the unknown type but fails for any
        // type other than American Express.
        if ((cardType == CardType.UNKNOWN_CARD
                && (code.length() >= 3 && code.length() <= 4))
                || (cardType == CardType.AMERICAN_EXPRESS
                && code.length() == 4)
                || (cardType != CardType.AMERICAN_EXPRESS
                && code.length() == 3)) {
            validLength = true;
        }

        // check to see if it is a valid length and no special characters
        if (!StringChecks.isNumeric(code)
                || !validLength) {
            Logger.debug("Card: validateCVC: Invalid CVC");
            return false;
        }

        Logger.debug("Card: validateCVC: Valid");
        return true;
    }

    /**
     * Validates the expiration date
     *
     * @return boolean true if the expiration date is valid
     */
    public boolean validateExpiryDate() {
        // if ExpMonth is invalid then false
        if (!validateExpMonth()) {
            // Checks month and year separately before the combined date check, which keeps null
            // values away from ExpiryValidator. Note that isInvalidDate takes the year first, then
            // the month.
            return false;
        }

        // if ExpYear is invalid then false
        if (!validateExpYear()) {
            return false;
        }

        // if the date is rejected by the validator return false
        if (ExpiryValidator.isInvalidDate(expirationYear, expirationMonth)) {
            return false;
        }

        return true;
    }

    /**
     * Validates the month of the expiration date value
     *
     * @return boolean true if 1 - 12
     */
    public boolean validateExpMonth() {
        if (expirationMonth == null) {
            return false;
        }
        // Valid only from 1 to 12, so the 0 that the JSON constructor stores for a missing month
        // fails here.
        return expirationMonth >= 1 && expirationMonth <= 12;
    }

    /**
     * Validates the year of the expiration date value
     *
     * @return boolean true if the year is accepted by the validator
     */
    public boolean validateExpYear() {
        if (expirationYear == null) {
            return false;
        }

        // A null year fails before ExpiryValidator sees it.
        return !ExpiryValidator.isInvalidYear(expirationYear);
    }

    /**
     * Each byte becomes two lowercase hex digits, and a space follows every fourth byte except the
     * last. Example: bytes 0x01, 0xAB, 0x00, 0xFF, 0x10 give "01ab00ff 10".
     */
    public void setCardDataHex(byte[] cardData) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < cardData.length; i++) {
            // Masking with 0xFF drops sign extension, so byte -1 becomes 255 and prints as "ff"
            // rather than "ffffffff".
            int value = 0xFF & cardData[i];
            String hex = Integer.toHexString(value);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            buffer.append(hex);
            int padding = (i + 1) % 4;
            if (padding == 0 && i != cardData.length - 1) {
                buffer.append(' ');
            }
        }
        this.cardData = buffer.toString();
    }

    public void setCardData(String carData) {
        this.cardData = carData;
    }

    protected String getCardData() {
        return cardData;
    }

    /**
     * Parcelable constructor
     */
    public Card(Parcel in) {
        // Delegates to readFromParcel, which must read values in the order writeToParcel writes
        // them.
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, number, CVV, month, year, type name and swipe data, all as strings and in that
     * order. first6, last4, zipCode, vaultId and fallback are not written, so a card read back has
     * them null or false. Integers go through String.valueOf, so a null month becomes "null".
     */
    public void writeToParcel(Parcel out, int flags) {
        Logger.debug("Card: writeToParcel");
        out.writeString(name);
        out.writeString(cardNumber);
        out.writeString(cvv);
        out.writeString(String.valueOf(expirationMonth));
        out.writeString(String.valueOf(expirationYear));
        // An empty string marks a missing type, which readFromParcel then derives from the number.
        if (cardType != null) {
            out.writeString(cardType.getName());
        } else {
            Logger.debug("Card: writeToParcel: type == null");
            out.writeString("");
        }
        if (cardData != null) {
            Logger.debug("Card: writeToParcel: cardData == null");
            out.writeString(this.cardData);
        } else {
            out.writeString("");
        }
    }

    /**
     * Parcelable reader
     */
    protected void readFromParcel(Parcel in) {
        Logger.debug("Card: readFromParcel");
        name = in.readString();
        String number = in.readString();
        // Strips spaces again, as the constructors do.
        cardNumber = number != null ? number.replaceAll(" ", "") : null;
        cvv = in.readString();
        expirationMonth = parseParcelInteger(in.readString());
        expirationYear = parseParcelInteger(in.readString());
        String typeStr = in.readString();
        if (typeStr != null && !typeStr.equals("")) {
            cardType = CardType.fromName(typeStr);
        } else {
            // With no stored type name, the type is derived from the card number through
            // CardType.fromString.
            cardType = CardType.fromString(cardNumber);
        }
        // Comes back as "" rather than null when no swipe data was written.
        cardData = in.readString();
    }

    private static Integer parseParcelInteger(String value) {
        // Reverses String.valueOf from writeToParcel: "null" and null give null, and "7" gives 7.
        // Any other non-numeric text throws NumberFormatException.
        return value == null || value.equals("null") ? null : Integer.valueOf(value);
    }

    /**
     * Required by Parcelable so Android can rebuild single cards and arrays of cards from a
     * Parcel.
     */
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    /**
     * A "_root_api_url" value in the private "cf_pref" preferences overrides the root from
     * getRootApiUrl, and "/authorize" is appended to it.
     */
    public String getAuthorizeUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String root_api_url = prefs.getString("_root_api_url", getRootApiUrl());
        return root_api_url + "/authorize";
    }

    /**
     * Applies the same preference override as getAuthorizeUrl and appends the private-label
     * decrypt path.
     */
    public String getDecryptUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String root_api_url = prefs.getString("_root_api_url", getRootApiUrl());
        return root_api_url + "/charges/decrypt_private_label_credit_card";
    }

    /**
     * Always builds on getRootApiUrl and ignores the stored "_root_api_url" override, so it needs
     * no Context.
     */
    private String getTokenizeUrl() {
        return getRootApiUrl() + "/cards/tokenize";
    }

    /**
     * Applies the same preference override and Context requirement as getAuthorizeUrl, with the
     * vault path.
     */
    public String getVaultUrl() {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootApiUrl = prefs.getString("_root_api_url", getRootApiUrl());
        return rootApiUrl + "/cards/vault";
    }

    public void setCardType(String type) {
        this.cardType = CardType.fromName(type);
    }

    /**
     * cardType must be set. The flag chooses between the abbreviated name and the full name.
     */
    public String getCardTypeStringAbreviated(boolean abbreviated) {
        if (abbreviated) {
            return cardType.getAbbreviatedName();
        } else {
            return cardType.getName();
        }
    }
}
