/*
 * Represents one payment card, entered by hand or read from a swipe, and sends it to the payment
 * API. The swipe path is chosen by setting encryptedCardData, either directly or through
 * setCardDataFromBytes; when it is non-empty, chargeCard, authorize and tokenize send that string
 * instead of the number and expiry fields. Each request method stores the Context it is given,
 * builds FormParams with tokens from the ValvoNix singleton and caller-supplied values, and posts
 * them through ApiClient.postRequest with a response handler that receives this Card. The validate
 * methods check the number, expiry and CVC locally, and the Parcelable code writes fields in a
 * fixed order and reads them back in that same order.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Encryption;
import com.http.client.form.FormParams;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import lib.support.utils.CardUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Card extends ApiClient implements Parcelable {

    /**
     * These names label form parameters, and the extract helpers below also use them as keys into
     * the caller's parameter map.
     */
    public static final String REQUEST_KEY_CARD = "card";
    public static final String REQUEST_KEY_AMOUNT = "amount";
    public static final String REQUEST_KEY_DESCRIPTION = "description";
    public static final String REQUEST_KEY_CURRENCY = "currency";
    public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
    public static final String REQUEST_KEY_CHARGE_TOKEN = "token";

    /**
     * Used as the log tag when encryption fails in encrypt.
     */
    static final String TAG = Card.class.getSimpleName();

    private String holderName;
    private String cardNumber;
    private String cvc;
    private Integer expirationMonth;
    private Integer expirationYear;
    /**
     * When non-empty, this replaces the manual number, expiry, zip and cvv fields in every request
     * this class builds.
     */
    private String encryptedCardData;
    /**
     * May be supplied by the caller or derived from cardNumber; getLast4 falls back to cardNumber
     * when this is blank.
     */
    private String last4;
    private CardType cardType;
    private String zipCode;

    /**
     * Set again by each request method; chargeCard and authorize then read the API base URL from
     * its shared preferences.
     */
    private Context context;

    /**
     * Last four digits and card type are stored exactly as passed, not derived from the number;
     * zipCode stays null until getZipCode replaces it with "".
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvc, String holderName, String lastFour, CardType cardType) {
        super();
        this.holderName = holderName;
        this.cardNumber = cardNumber;
        this.cvc = cvc;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.last4 = lastFour;
        this.cardType = cardType;
    }

    /**
     * Derives the last four digits and card type from the number; for example "4111111111111111"
     * gives last4 "1111", a number of four or fewer characters gives "", and a null number gives
     * UNKNOWN_CARD. cvc may be null, which validateCard treats as an absent CVC.
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvc, String zipCode) {
        super();
        this.holderName = "";
        this.cardNumber = cardNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvc = cvc;
        this.last4 = cardNumber != null && cardNumber.length() > 4 ?
                cardNumber.substring(cardNumber.length() - 4, cardNumber.length()) : "";
        this.cardType = cardNumber != null ? CardType.fromNumber(cardNumber) : CardType.UNKNOWN_CARD;
        this.zipCode = zipCode;
    }

    /**
     * Any exception from building the Encryption or from RSAEncrypt is logged and swallowed, so
     * callers receive null instead of an exception.
     */
    private static String encrypt(PublicKey publicKey, String value) {
        String encrypted = null;
        try {
            final Encryption encryption = new Encryption(publicKey);
            encrypted = encryption.RSAEncrypt(value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return encrypted;
    }

    /**
     * Charge Card
     */
    public void chargeCard(
            final HashMap parameters,
            final ValvoNixPaymentHandler responseHandler,
            final Context context) {
        CardUtils.log("Card chargeCard");

        // Must be non-null, because it is used below for getSharedPreferences.
        this.context = context;

        final FormParams params = new FormParams();

        // Both tokens are read from the ValvoNix singleton at call time, so they need to be set
        // before any request is built.
        params.put("account_token", ValvoNix.getInstance().getAccountToken());
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put(REQUEST_KEY_AMOUNT, CardUtils.parseAmount(parameters).toString());
        // A missing description, currency, customer id, merchant id or service fee is sent as ""
        // rather than left out.
        params.put(REQUEST_KEY_DESCRIPTION, extractDescription(parameters));
        params.put(REQUEST_KEY_CURRENCY, extractCurrency(parameters));
        params.put(REQUEST_KEY_CUSTOMER_ID, extractCustomerId(parameters));
        params.put("merchant_id", extractMerchantId(parameters));
        params.put("service_fee", extractServiceFee(parameters));
        // The caller's nested "metadata" map is sent as a JSON object string; it becomes "{}" when
        // absent.
        params.put("metadata", buildMetadata(parameters).toString());

        if (!TextUtils.isEmpty(this.encryptedCardData)) {
            CardUtils.log("Card data is a from a swipe");
            params.put(REQUEST_KEY_CARD, this.encryptedCardData);
        } else {
            CardUtils.log("Card data is a from a manual entry");
            // The manual branch sends no CVC. String.valueOf turns a null month or year into the
            // text "null".
            params.put("card[number]", this.cardNumber);
            params.put("card[exp_month]", String.valueOf(this.expirationMonth));
            params.put("card[exp_year]", String.valueOf(this.expirationYear));
            // Reads the field directly, so a null zip is passed as null here, while authorize goes
            // through getZipCode.
            params.put("zipcode", this.zipCode);
        }

        final SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        // The base URL is taken from the "_root_api_url" preference in "cf_pref", with a built-in
        // fallback when it is not set; authorize reads the same key.
        String rootPath = prefs.getString("_root_api_url", "https://staging.api.paygate.example");

        super.postRequest(rootPath + "/charges", params, new ChargeResponseHandler(this, responseHandler));
    }

    /**
     * Auth Card
     */
    public void authorize(
            final HashMap parameters,
            final ValvoNixAuthHandler responseHandler,
            final Context context) {

        // Builds the same parameters as chargeCard, takes the zip from getZipCode, and posts to
        // the authorize path with an AuthorizeResponseHandler.
        CardUtils.log("Card authCard");

        this.context = context;

        final FormParams params = new FormParams();

        params.put("account_token", ValvoNix.getInstance().getAccountToken());
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put(REQUEST_KEY_AMOUNT, CardUtils.parseAmount(parameters).toString());
        params.put(REQUEST_KEY_DESCRIPTION, extractDescription(parameters));
        params.put(REQUEST_KEY_CURRENCY, extractCurrency(parameters));
        params.put(REQUEST_KEY_CUSTOMER_ID, extractCustomerId(parameters));
        params.put("merchant_id", extractMerchantId(parameters));
        params.put("service_fee", extractServiceFee(parameters));
        params.put("metadata", buildMetadata(parameters).toString());

        if (!TextUtils.isEmpty(this.encryptedCardData)) {
            CardUtils.log("Card data is a from a swipe");

            params.put(REQUEST_KEY_CARD, this.encryptedCardData);
        } else {
            CardUtils.log("Card data is a from manual entry");
            params.put("card[number]", this.cardNumber);
            params.put("card[exp_month]", String.valueOf(this.expirationMonth));
            params.put("card[exp_year]", String.valueOf(this.expirationYear));
            params.put("zipcode", getZipCode());
        }

        final SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootPath = prefs.getString("_root_api_url", "https://staging.api.paygate.example");

        super.postRequest(rootPath + "/authorize", params, new AuthorizeResponseHandler(this, responseHandler));
    }


    public String getName() {
        return this.holderName;
    }

    /**
     * Masks any number that holds no '*' and is longer than four characters, for example
     * "4111111111111111" becomes "**** **** **** 1111"; numbers that are already masked or short
     * are returned unchanged, and a null or empty number gives "".
     */
    public String getCardNumber() {
        String card = "";

        if (TextUtils.isEmpty(this.cardNumber)) {
            return card;
        } else {
            card = !this.cardNumber.contains("*") && this.cardNumber.length() > 4 ? "**** **** **** " + this.getLast4() : this.cardNumber;

            return card;
        }
    }

    /**
     * Encrypts the full, unmasked number; returns null if encryption fails.
     */
    public String getEncryptedCardNumber(PublicKey publicKey) {
        return encrypt(publicKey, this.cardNumber);
    }

    public String getEncryptedCardData() {
        return this.encryptedCardData;
    }

    /**
     * Generate a map of the credit card data depending on whether the data was input manually by the user
     * or swiped from a card reader.
     * @param publicKey The public key used to encrypt the values
     * @return map of the card fields
     */
    public HashMap getEncryptedCardHash(PublicKey publicKey) {
        // Unlike the request methods, the swipe check here tests only for null, so an empty
        // encrypted string is still put under "card". In the manual case each field is encrypted
        // separately, and any of them may be null if encryption fails.
        final HashMap cardData = new HashMap();

        // Credit card data
        if (this.encryptedCardData != null) {
            cardData.put("card", this.encryptedCardData);
        } else {
            cardData.put("card[number]", getEncryptedCardNumber(publicKey));
            cardData.put("card[exp_month]", getEncryptedExpirationMonth(publicKey));
            cardData.put("card[exp_year]", getEncryptedExpirationYear(publicKey));

        }

        return cardData;
    }

    /**
     * Unboxes the Integer, so a null month throws NullPointerException; getExpirationYear behaves
     * the same way.
     */
    public int getExpirationMonth() {
        return this.expirationMonth;
    }

    public String getEncryptedExpirationMonth(PublicKey publicKey) {
        return encrypt(publicKey, String.valueOf(this.expirationMonth));
    }

    public int getExpirationYear() {
        return this.expirationYear;
    }

    public String getEncryptedExpirationYear(PublicKey publicKey) {
        return encrypt(publicKey, String.valueOf(this.expirationYear));
    }

    public String getLast4() {

        // A stored non-blank value wins. Otherwise the value is derived from the number, and this
        // returns null rather than "" when the number is missing or four characters or fewer.
        if (CardUtils.isBlank(this.last4)) {
            // grab the last 4 from cardNumber
            return (this.cardNumber != null) && (this.cardNumber.length() > 4) ? this.cardNumber.substring(this.cardNumber.length() - 4, this.cardNumber.length()) : null;
        } else {
            return this.last4;
        }

    }

    public CardType getCardType() {
        return this.cardType;
    }

    public String getType() {

        String cardTypeString;

        // The card type's own name is used whenever cardType is set; the prefix checks run only
        // when cardType is null and the number is not blank.
        if (this.cardType == null && !CardUtils.isBlank(this.cardNumber)) {

            if (CardUtils.hasAnyPrefix(this.cardNumber, "", "")) {
                cardTypeString = "American Express";
            } else if (CardUtils.hasAnyPrefix(this.cardNumber, "", "", "", "")) {
                cardTypeString = "Discover";
            } else if (CardUtils.hasAnyPrefix(this.cardNumber, new String[]{})) {
                cardTypeString = "";
            } else if (CardUtils.hasAnyPrefix(this.cardNumber, "", "", "", "")) {
                cardTypeString = "Diners Club";
            } else if (CardUtils.hasAnyPrefix(this.cardNumber, new String[]{})) {
                cardTypeString = "Visa";
            } else if (CardUtils.hasAnyPrefix(this.cardNumber, new String[]{})) {
                cardTypeString = "MasterCard";
            } else {
                cardTypeString = "Unknown";
            }

        } else {
            cardTypeString = this.cardType.getName();
        }

        return cardTypeString;
    }

    public String getZipCode() {
        // Replaces null with "" and keeps it, so later direct reads of the field also see "".
        if (this.zipCode == null) {
            this.zipCode = "";
        }
        return this.zipCode;
    }

    /**
     * Tokenize a card
     */
    public void tokenize(
            final ValvoNixTokenizationHandler responseHandler,
            final Context context) {

        CardUtils.log("Tokenize card...");

        // Stored like the other request methods, but the URL below is fixed and not read from
        // preferences.
        this.context = context;

        final FormParams params = new FormParams();

        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("account_token", ValvoNix.getInstance().getAccountToken());

        if (!TextUtils.isEmpty(this.encryptedCardData)) {
            CardUtils.log("Card data is a from a swipe");
            params.put(Card.REQUEST_KEY_CARD, this.encryptedCardData);
        } else {
            CardUtils.log("Card data is from manual edit");
            params.put("card[number]", this.cardNumber);
            // Calls toString on the Integer fields, so a null month or year throws here instead of
            // being sent as "null". This is the only request that sends the CVV.
            params.put("card[exp_month]", this.expirationMonth.toString());
            params.put("card[exp_year]", this.expirationYear.toString());
            params.put("card[cvv]", this.cvc);
        }

        // The TokenizeResponseHandler receives this Card and the caller's handler.
        super.postRequest(
                "https://staging.api.paygate.example/cards/tokenize",
                params,
                new TokenizeResponseHandler(this, responseHandler)
        );
    }

    // VALIDATION METHODS

    /**
     * Validates if all input parameters of a card is valid.
     * @return boolean stating if each fields of the card are selected with the right inputs.
     */
    public boolean validateCard() {
        // cvc is optional
        if (this.cvc == null) {
            // A null CVC skips the CVC check entirely, while an empty CVC is still checked and
            // fails as blank. The checks short-circuit in the order number, expiry, CVC.
            if (validateNumber() && validateExpiryDate()) {
                return true;
            }
            else {
                return false;
            }
        } else {
            if (validateNumber() && validateExpiryDate() && validateCVC()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true or false if the credit card number is valid
     *
     * @return boolean value stating validity of 'card.number' property.
     */
    public boolean validateNumber() {
        if (CardUtils.isBlank(this.cardNumber)) {
            CardUtils.log("Card validateNumber Blank TextField");
            return false;
        }

        final String numbersOnly = this.cardNumber.trim()
                .replaceAll("", "");

        // Checks the validity of the entered number using the Luhn algorithm.
        if (!CardUtils.isBlank(numbersOnly) && CardUtils.isWholeNumber(numbersOnly)) {
            // Luhn check: starting from the rightmost digit, every second digit is doubled and the
            // results are summed. For "4111111111111111", the eight undoubled 1s give 8, seven
            // doubled 1s give 14, and the leading 4 doubled gives 8, for a total of 30, which is
            // divisible by 10 and so valid.
            String reversedNumber = numbersOnly;
            int sum = 0;
            boolean alternate = false;
            boolean allDigits = true;
            for (int i = reversedNumber.length() - 1; i >= 0; i--) {
                char digit = reversedNumber.charAt(i);
                if (!Character.isDigit(digit)) {
                    allDigits = false;
                    break;
                }
                int n = Integer.parseInt(String.valueOf(digit));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        // For doubled values from 10 to 18 this equals n - 9, the sum of the two
                        // digits; for example 7 doubled is 14, which becomes 4 + 1 = 5.
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }

            if (allDigits && sum % 10 == 0) {
                //validate length
                if (("American Express".equals(this.cardType.getName()) && numbersOnly.length() != 15) || (!"American Express".equals(this.cardType.getName()) && numbersOnly.length() != 16)) {
                    return false;
                }

                CardUtils.log("Card validateNumber Valid");
                return true;
            }
        }

        CardUtils.log("Card validateNumber Invalid Luhn Number");
        return false;
    }

    /**
     * Get a boolean value if CVC is valid.
     *
     * @return boolean value stating validity of 'card.cvc' property.
     */
    public boolean validateCVC() {
        if (CardUtils.isBlank(this.cvc)) {
            CardUtils.log("Card validateCVC Blank TextField");
            return false;
        }

        final String trimmedCvc = this.cvc.trim();
        // Allowed CVC lengths: an unknown card accepts 3 or 4 digits, "American Express" needs
        // exactly 4, and any other type needs exactly 3. The CVC must also be a whole number.
        final boolean validLength = (this.cardType == CardType.UNKNOWN_CARD && trimmedCvc.length() >= 3 && trimmedCvc.length() <= 4) || ("American Express".equals(this.cardType.getName()) && trimmedCvc.length() == 4) || (!"American Express".equals(this.cardType.getName()) && trimmedCvc.length() == 3);

        if (!CardUtils.isWholeNumber(trimmedCvc) || !validLength) {
            CardUtils.log("Card validateCVC Invalid");
            return false;
        }

        CardUtils.log("Card validateCVC Valid");
        return true;
    }

    /**
     * Get a boolean value if expiry date is valid.
     *
     * @return boolean value stating validity of 'card.expiryDate' property.
     */
    public boolean validateExpiryDate() {
        if (!validateExpMonth()) {
            return false;
        }

        if (!validateExpYear()) {
            return false;
        }

        // The expiry is valid only if the month is in 1..12, the year has not passed, and
        // CardUtils.hasMonthPassed reports false for that year and month.
        if (!CardUtils.hasMonthPassed(this.expirationYear, this.expirationMonth)) {
            return true;
        }

        return false;
    }

    /**
     * Get a boolean value if expiry month is valid.
     *
     * @return boolean value stating validity of 'card.expiryMonth' property.
     */
    public boolean validateExpMonth() {
        if (this.expirationMonth == null) {
            return false;
        }

        // Accepts months 1 through 12 inclusive.
        return (this.expirationMonth > 0 && this.expirationMonth <= 12);
    }

    /**
     * Get a boolean value if expiry year is valid.
     *
     * @return boolean value stating validity of 'card.expiryYear' property.
     */
    public boolean validateExpYear() {
        if (this.expirationYear == null) {
            return false;
        }

        if (!CardUtils.hasYearPassed(this.expirationYear)) {
            return true;
        }

        return false;

    }

    /*
     * Convert raw byte[] to a hex string
     */
    public void setCardDataFromBytes(byte[] cardData) {
        // Encodes each byte as two lowercase hex digits and adds a space after every fourth byte
        // except the last. For example, bytes 0A FF 01 02 03 give "0aff0102 03". A null array
        // throws.
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < cardData.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 becomes "ff"
            // instead of "ffffffff"; the check that follows pads single digits such as "a" to
            // "0a".
            String token = Integer.toHexString(0xFF & cardData[i]);
            if (token.length() == 1) {
                token = "0" + token;
            }
            hexString.append(token);
            if ((((i + 1) % 4) == 0) && (i != (cardData.length - 1))) {
                hexString.append(' ');
            }
        }
        // Storing the result switches every later request to the swipe branch.
        this.setEncryptedCardData(hexString.toString());
    }

    public void setEncryptedCardData(String encryptedCardData) {
        this.encryptedCardData = encryptedCardData;
    }

    /**
     * This and the other extract helpers cast the map value to String, so a value of another type
     * throws ClassCastException; a missing key gives "".
     */
    private static String extractDescription(HashMap params) {
        String value;

        value = (String) params.get(REQUEST_KEY_DESCRIPTION);
        value = value != null ? value : "";

        return value;
    }

    private static String extractCustomerId(HashMap params) {
        String customerId;

        customerId = (String) params.get(REQUEST_KEY_CUSTOMER_ID);
        customerId = customerId != null ? customerId : "";

        return customerId;
    }

    private static String extractMerchantId(HashMap params) {
        String merchantId;

        merchantId = (String) params.get("merchant_id");
        merchantId = merchantId != null ? merchantId : "";

        return merchantId;
    }

    private static String extractServiceFee(HashMap params) {
        String serviceFee;

        serviceFee = (String) params.get("service_fee");
        serviceFee = serviceFee != null ? serviceFee : "";

        return serviceFee;
    }

    /**
     * The "metadata" entry must be a HashMap whose keys and values are Strings. putOpt skips any
     * pair where the key or value is null, and a JSONException only skips that pair.
     */
    private static JSONObject buildMetadata(HashMap params) {

        JSONObject metadata = new JSONObject();

        final HashMap metaParams = (HashMap) params.get("metadata");

        if (metaParams != null) {

            for (Object o : metaParams.entrySet()) {
                Map.Entry metaPair = (Map.Entry) o;
                String key = (String) metaPair.getKey();
                String value = (String) metaPair.getValue();
                try {
                    metadata.putOpt(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return metadata;

    }

    private static String extractCurrency(HashMap params) {

        String currency;

        currency = (String) params.get(REQUEST_KEY_CURRENCY);
        currency = currency != null ? currency : "";

        return currency;
    }

    // PARCELABLE IMPLEMENTATION

    protected Card(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing either method
        // requires changing the other.
        this.holderName = in.readString();
        this.cardNumber = in.readString();
        this.cvc = in.readString();
        String month = in.readString();
        // writeToParcel stores a null Integer as the text "null", which is mapped back to null
        // here; a month of 7 is written as "7" and read back as 7.
        this.expirationMonth = "null".equals(month) ? null : Integer.valueOf(month);
        String year = in.readString();
        this.expirationYear = "null".equals(year) ? null : Integer.valueOf(year);
        String type = in.readString();
        // When no type name was written, the type is derived again from the number.
        this.cardType = type != null ? CardType.fromName(type) : CardType.fromNumber(this.cardNumber);
        this.zipCode = in.readString();
        this.last4 = in.readString();
        this.encryptedCardData = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.holderName);
        dest.writeString(this.cardNumber);
        dest.writeString(this.cvc);
        dest.writeString(String.valueOf(this.expirationMonth));
        dest.writeString(String.valueOf(this.expirationYear));
        // Writes null when there is no type, which tells the reader to derive it from the number.
        dest.writeString(this.cardType != null ? this.cardType.getName() : null);
        dest.writeString(this.zipCode);
        dest.writeString(this.last4);
        if(this.encryptedCardData != null){
            dest.writeString(this.encryptedCardData);
        } else {
            dest.writeString(null);
        }
    }

    /**
     * Parcelable requires this static CREATOR field; it is supplied by CardCreator.
     */
    public static final Creator CREATOR = new CardCreator();
}
