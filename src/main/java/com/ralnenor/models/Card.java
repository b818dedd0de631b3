/*
 * Holds one payment card, either as typed-in number, expiry, CVV and ZIP or as a swiped cardData
 * string, and turns it into network requests. Constructors build it from a JSON object, a Parcel
 * or plain values, and toJson and writeToParcel write the same fields back out. chargeCard,
 * authorize, decryptPrivateLabel and tokenize first check the ValvoNix credentials or the card's
 * validity. They then send the swipe data when cardData is set and the manual fields otherwise,
 * posting through the inherited SignatureUpdateResource methods with a callback that receives this
 * card. The Context those calls store is what getAuthorizeUrl and getDecryptUrl read, so a request
 * method must run before either URL getter.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ValvoNixDecryptHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.util.AmountUtils;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Encryption;
import com.ralnenor.util.ExpiryUtil;
import com.ralnenor.util.Logger;
import com.ralnenor.util.StringUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public final class Card extends SignatureUpdateResource implements Parcelable, Serializable {
    protected String name;
    protected String cardNumber;
    /**
     * Boxed so it can be null: validateExpMonth reports null as invalid, while getExpirationMonth
     * unboxes it and throws NullPointerException.
     */
    protected Integer expirationMonth;
    protected Integer expirationYear;
    protected String cvv;
    protected String zipCode;
    protected String last4;
    protected CardType cardType;
    /**
     * Swiped card payload; when set it replaces number, expiry and CVV in every request builder.
     * chargeCard also treats an empty string as manual entry, while authorize, tokenize and
     * getEncryptedCardHash only test for null.
     */
    protected String cardData;
    /**
     * Sent as the "fallback" flag by chargeCard and carried through toJson, the JSON constructor
     * and the Parcel.
     */
    protected boolean fallback;
    /**
     * Stored by each request method and read by getAuthorizeUrl and getDecryptUrl; while it is
     * null those getters throw NullPointerException.
     */
    private Context context;

    private static final String TAG = Card.class.getSimpleName();

    public void setCardType(CardType type) {
        this.cardType = type;
    }

    public Card(String last4, CardType type) {
        Log.d("debug","new com.valvonix.card "+last4+" "+type.getName());
        this.last4 = last4;
        this.cardType = type;
    }

    public Card(JSONObject in) {
        Log.d("debug","new com.valvonix.card "+last4+" "+expirationMonth+"/"+expirationYear+" "+name);
        this.cardType = CardType.fromName(in.optString("card_type"));
        this.expirationMonth = in.optInt("exp_month");
        this.expirationYear = in.optInt("exp_year");
        this.last4 = in.optString("last_4");
        this.cardType = CardType.fromName(in.optString("card_type"));
        // The null default means a missing card_data key leaves cardData null, so the card takes
        // the manual-entry path.
        this.cardData = in.optString("card_data", null);
        // optString yields "" for a missing key, so cardNumber is never null here; "4111 1111 1111
        // 1111" is stored as 16 digits.
        this.cardNumber = in.optString("card_number").replaceAll(" ", "");
        this.cvv = in.optString("cvv");
        this.zipCode = in.optString("zip_code");
        this.fallback = in.optBoolean("is_fallback");
        this.name = in.optString("name");
        // Capitalize the first letter and lowercase the rest; fall back to "Unknown" on failure
        if(this.name != null){
            // optString gives "" for a missing name, and substring(0, 1) on "" throws, so such a
            // card ends up named "Unknown"; "jANE" becomes "Jane".
            try {
                this.name = this.name.toUpperCase(Locale.US).substring(0, 1) + this.name.toLowerCase(Locale.US).substring(1);
            }catch (Exception e){
                Log.d("Card","Error: "+e.getLocalizedMessage());
                this.name = "Unknown";
            }
        }
    }

    public JSONObject toJson(){
        JSONObject out = new JSONObject();
        try{
            // A null cardType makes getName throw NullPointerException, caught here to derive the
            // type from the number, or to write null when there is no number.
            try{
                out.put("card_type", cardType.getName());
            }catch (NullPointerException e){
                out.put("card_type", StringUtils.isEmpty(cardNumber) ? null : getType());
            }
            // org.json's put with a null value removes the key, so null fields are left out of the
            // object instead of being written as null.
            out.put("exp_month", this.expirationMonth);
            out.put("exp_year", this.expirationYear);
            out.put("last_4", this.last4);
            out.put("card_data", this.cardData);
            out.put("card_number", this.cardNumber);
            out.put("cvv", this.cvv);
            out.put("zip_code", this.zipCode);
            out.put("is_fallback", this.fallback);
            out.put("name", this.name);
        }catch (Exception e){
            Logger.log(e.getMessage());
            out = null;
        }
        return out;
    }

    /**
     * Constructor for a valvonix card
     */
    public Card(int expirationMonth, int expirationYear, String last_4, String nameOnCard) {
        Log.d("debug","new com.valvonix.card "+last_4+" "+expirationMonth+"/"+expirationYear+" "+nameOnCard);
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.last4 = last_4;
        this.name = nameOnCard;
    }

    public Card (String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv,
                 String nameOnCard, String last4, CardType cardType, boolean isFallback) {
        Log.d(TAG, "new com.valvonix.card : " + expirationMonth + "/" + expirationYear + " " + nameOnCard +
                " " + cardType);
        this.name = nameOnCard;
        // cardNumber must not be null, since replaceAll is called on it directly.
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.cvv = cvv;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.last4 = last4;
        this.cardType = cardType;
        this.fallback = isFallback;
    }

    public Card (String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String zipCode) {
        Log.d(TAG, "new com.valvonix.card : " + expirationMonth + "/" + expirationYear + " " +
                zipCode);
        this.name = "";
        // The number must not be null here either, because it is stripped of spaces before the
        // null check below.
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;

        // last4 is cut from the argument as passed, before space removal, so spaces inside it are
        // counted; a number of four characters or fewer leaves last4 empty.
        if(cardNumber!=null && cardNumber.length()>4){
            this.last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }else{
            this.last4 = "";
        }
        this.cardType = cardNumber != null ? CardType.fromNumber(cardNumber) : CardType.UNKNOWN_CARD;
        this.zipCode = zipCode;
    }

    /**
     * Encrypts the string with RSA through Encryption; any exception is logged and null is
     * returned, so every getEncrypted... method that uses this can return null.
     */
    private String encryptWithKey(PublicKey key, String data) {
        String encryptedData = null;
        try {
            Encryption rsa = new Encryption(key);
            encryptedData = rsa.RSAEncrypt(data);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return encryptedData;
    }

    /**
     * Charge a card
     *
     * @param ctx            (required) - The app's current context.  Must be passed in by the application.
     * @param chargeParams   (required) - Key/value pairs describing the payment, such as the amount, description,
     *                       account token and metadata.  Provided by the application.
     * @param paymentHandler (required) - Callback handler responsible for dealing with a success or failure of payment.
     */
    public void chargeCard(Context ctx, HashMap chargeParams, ValvoNixPaymentHandler paymentHandler) {
        Logger.log("Card chargeCard");
        // Without a usable API key and account token the handler is told at once and nothing is
        // sent.
        ValvoNixError error = ValvoNix.getInstance().checkCredentials();
        if (error != null) {
            paymentHandler.transactionFailed(error);
            return;
        }

        this.context = ctx;
        JSONObject argsJsonObject = new JSONObject();
        try {
            Log.d("accounttokenDebug","chargeParams: Transaction("+AmountUtils.amountToCents(chargeParams)+")");
            // Unlike authorize and tokenize, the account token comes from the caller's
            // chargeParams, not from the ValvoNix singleton.
            argsJsonObject.put("account_token", chargeParams.get("account_token"));
            argsJsonObject.put("key", ValvoNix.getInstance().getApiToken());
            // AmountUtils turns the amount in chargeParams into cents, which are sent as a string.
            argsJsonObject.put("amount", AmountUtils.amountToCents(chargeParams).toString());
            argsJsonObject.put("description", extractDescription(chargeParams));
            argsJsonObject.put("currency", extractCurrency(chargeParams));
            argsJsonObject.put("customer_id", extractCustomerId(chargeParams));
            argsJsonObject.put("callback_url", extractCallbackUrl(chargeParams));
            argsJsonObject.put("merchant_id", extractMerchantId(chargeParams));
            argsJsonObject.put("service_fee", extractServiceFee(chargeParams));
            argsJsonObject.put("fallback", fallback);
            argsJsonObject.put("tlv", extractTlv(chargeParams));
            argsJsonObject.put("metadata", chargeParams.get("metadata"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null or empty cardData means manual entry, so the nested card object carries number,
        // expiry, ZIP and CVV instead.
        if (this.cardData != null && !this.cardData.equals("")) {
            Logger.log("Card data is a from a swipe");
            try {
                argsJsonObject.put("card", this.getCardData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("debug","this.cardData = null");
            Logger.log("Card data is from a manual entry");
            try {
                JSONObject card = new JSONObject();
                card.put("number",cardNumber);
                // Expiry values go out as plain strings: month 7 becomes "7", and a null month
                // becomes "null".
                card.put("exp_month",String.valueOf(expirationMonth));
                card.put("exp_year",String.valueOf(expirationYear));
                card.put("zipcode", getZipCode());
                card.put("cvv", cvv);
                argsJsonObject.put("card", card);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If encoding fails, entity stays null and is still passed to postJsonEntity.
        StringEntity entity = null;
        try {
            entity = new StringEntity(argsJsonObject.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The body is posted as JSON to the charges URL; CardChargeCallback gets this card and the
        // handler to report the result.
        super.postJsonEntity(this.context, buildChargesUrl(ctx), entity, new CardChargeCallback(this, paymentHandler));
    }

    /**
     * Authorize a card
     *
     * @param ctx          (required) - The app's current context.  Must be passed in by the application.
     * @param chargeParams (required) - Key/value pairs describing the payment, such as the amount, description
     *                     and metadata.  Provided by the application.  The amount must not be zero.
     * @param authHandler  (required) - Callback handler responsible for dealing with a success or failure of authorization.
     */
    public void authorize(Context ctx, HashMap chargeParams, ValvoNixAuthHandler authHandler) {
        Logger.log("Card authCard");
        // Context is stored before any check so that getAuthorizeUrl, called at the end, can read
        // the preferences.
        this.context = ctx;

        ValvoNixError error = ValvoNix.getInstance().checkCredentials();
        if (error != null) {
            authHandler.authFailed(error);
            return;
        }


        // An amount that comes to 0 cents is rejected before any request, with
        // TRANSACTION_AMOUNT_CANNOT_BE_ZERO.
        if (AmountUtils.amountToCents(chargeParams).intValue() == 0) {
            error = ValvoNixErrors.TRANSACTION_AMOUNT_CANNOT_BE_ZERO.getError();
            Logger.log(error.getMessage());
            authHandler.authFailed(error);
            return;
        }

        // Unlike chargeCard, this sends form parameters rather than a JSON body.
        RequestParams params = new RequestParams();
        params.put("account_token", ValvoNix.getInstance().getAccountToken());
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("amount", AmountUtils.amountToCents(chargeParams).toString());
        params.put("description", extractDescription(chargeParams));
        params.put("currency", extractCurrency(chargeParams));
        params.put("customer_id", extractCustomerId(chargeParams));
        params.put("callback_url", extractCallbackUrl(chargeParams));
        params.put("merchant_id", extractMerchantId(chargeParams));
        params.put("service_fee", extractServiceFee(chargeParams));
        // Metadata is flattened with toString before being sent as one parameter.
        params.put("metadata", extractMetadata(chargeParams).toString());

        // Only null is tested here, so an empty cardData string is sent as swipe data.
        if (this.getCardData() != null) {
            Logger.log("Card data is a from a swipe");
            params.put("card", this.getCardData());
        } else {
            Logger.log("Card data is a from manual entry");
            params.put("exp_month", String.valueOf(this.expirationMonth));
            params.put("exp_year", String.valueOf(this.expirationYear));
            params.put("number", cardNumber);
            params.put("cvv", cvv);
            params.put("zipcode", this.getZipCode());
        }
        // The URL comes from getAuthorizeUrl, which may be overridden by the stored root API URL
        // preference.
        super.postRequest(this.getAuthorizeUrl(), params, new CardAuthCallback(this, authHandler));
    }

    /**
     * Decrypt Private Label Card number
     *
     * @param ctx              (required) - The app's current context.  Must be passed in by the application.
     * @param decryptionHandler (required) - Callback handler responsible for dealing with a success or failure of decrypting.
     */

    public void decryptPrivateLabel(Context ctx, ValvoNixDecryptHandler decryptionHandler) {
        Logger.log("Private label decrypt");

        ValvoNixError error = ValvoNix.getInstance().checkCredentials();
        if (error != null) {
            decryptionHandler.decryptFailed(error);
            return;
        }
        this.context = ctx;
        RequestParams params = new RequestParams();
        // String.valueOf turns a null cardData into the text "null", which is then sent as the
        // card parameter.
        params.put("card", String.valueOf(this.getCardData()));
        params.put("key", ValvoNix.getInstance().getApiToken());

        super.postRequest(this.getDecryptUrl(), params, new CardDecryptCallback(this,decryptionHandler));
    }

    public String getName() {
        return name;
    }

    /**
     * Masks the number for display: "4111111111111111" gives "**** **** **** 1111", while a blank
     * number gives "". A number that already contains "*" or has at most four characters is
     * returned unchanged.
     */
    public String getCardNumber() {
        if (StringUtils.isBlank(cardNumber)) {
            return "";
        }
        if (cardNumber.contains("*") || cardNumber.length() <= 4) {
            return cardNumber;
        }
        return "**** **** **** " + getLast4();
    }


    public String getEncryptedCardNumber(PublicKey key) {
        return encryptWithKey(key, this.cardNumber);
    }


    /**
     * Returns the stored cardData as is; no encryption happens in this method.
     */
    public String getEncryptedCardData(){
        return this.getCardData();
    }

    /**
     * Swipe data goes in unchanged under "card"; otherwise number and expiry are each
     * RSA-encrypted and may be null if encryption fails. CVV and ZIP are not included.
     */
    public HashMap getEncryptedCardHash(PublicKey key) {
        HashMap cardHash = new HashMap();

        if (this.getCardData() != null) {
            cardHash.put("card", this.getCardData());
        } else {
            cardHash.put("number", this.getEncryptedCardNumber(key));
            cardHash.put("exp_month", this.getEncryptedExpirationMonth(key));
            cardHash.put("exp_year", this.getEncryptedExpirationYear(key));
        }

        return cardHash;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getEncryptedExpirationMonth(PublicKey key) {
        return encryptWithKey(key, String.valueOf(this.expirationMonth));
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getEncryptedExpirationYear(PublicKey key) {
        return encryptWithKey(key, String.valueOf(this.expirationYear));
    }

    /**
     * A stored last4 wins; otherwise it is cut from the number, and a number of four characters or
     * fewer gives null.
     */
    public String getLast4() {
        if (!StringUtils.isEmpty(last4)) {
            return last4;
        }
        String last4 = null;
        if (cardNumber != null && cardNumber.length() > 4) {
            last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }
        return last4;
    }
    /**
     * Same rule as getLast4 without a stored value: "1234" gives null, because the length must
     * exceed four.
     */
    public static String last4Of(String cardNumber){
        String last4 = null;
        if (cardNumber != null && cardNumber.length() > 4) {
            last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }
        return last4;
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * cardType must be non-null, or this throws NullPointerException.
     */
    public String getCardTypeStringAbreviated(boolean abbreviated){
        if (abbreviated){
            return cardType.getAbbreviation();
        }
        return cardType.getName();
    }

    public void setCardType(String type) {
        this.cardType = CardType.fromName(type);
    }
    /**
     * toJson calls this only with cardType null and a non-empty number, so it gets the fromNumber
     * branch; with both null and empty, the else branch throws.
     */
    public String getType() {
        if (this.cardType == null && !StringUtils.isEmpty(cardNumber)) {
            return CardType.fromNumber(cardNumber).getName();
        } else {
            return cardType.getName();
        }
    }

    /**
     * Replaces a null ZIP with "" and stores it, so later toJson and writeToParcel output also
     * carry "".
     */
    public String getZipCode() {
        if (this.zipCode == null) {
            this.zipCode = "";
        }
        return zipCode;
    }

    /**
     * Tokenize the card
     *
     * @param ctx              (required) - The app's current context.  Must be passed in by the application.
     * @param tokenizeHandler (optional) - Callback handler responsible for dealing with a success or failure of tokenization.
     */

    public void tokenize(Context ctx, ValvoNixTokenizationHandler tokenizeHandler) {
        Logger.log("Tokenize card...");

        // Validation runs before the context is stored; any failure, including an expired date or
        // bad CVV, is reported as CARD_NUMBER_NOT_VALID.
        if (!validateCard()) {
            // The handler is optional, so a failure with no handler is silent.
            if (tokenizeHandler != null) {
                tokenizeHandler.tokenizationFailed(ValvoNixErrors.CARD_NUMBER_NOT_VALID.getError());
            }
            return;
        }
        this.context = ctx;
        super.postRequest(getTokenizeUrl(), buildTokenizeParams(), new CardTokenizeCallback(this, tokenizeHandler));
    }

    /**
     * Build the request params for tokenizing the card
     *
     * @return the request params
     */

    public RequestParams buildTokenizeParams() {

        RequestParams params = new RequestParams();
        params.put("key", ValvoNix.getInstance().getApiToken());
        params.put("account_token", ValvoNix.getInstance().getAccountToken());

        if (this.getCardData() != null) {
            Logger.log("Card data is a from a swipe");
            params.put("card", this.getCardData());
        } else {
            Logger.log("Card data is from manual edit");
            params.put("number", cardNumber);
            // toString would throw on a null expiry, but tokenize only gets here after
            // validateCard has rejected a null month or year; no ZIP is sent on this path.
            params.put("exp_month", expirationMonth.toString());
            params.put("exp_year", expirationYear.toString());
            params.put("cvv", cvv);
        }

        return params;
    }

    /**
     * Validate the card's number, expiry date and, if set, CVC
     *
     * @return true if valid
     */
    public boolean validateCard() {
        boolean binaryReturn;
        // A CVV is checked only when present; an empty string is not null and fails validateCVC,
        // as with cards built from JSON without a cvv key.
        if (cvv == null) {
            binaryReturn = validateNumber() && validateExpiryDate();
        } else {
            binaryReturn = validateNumber() && validateExpiryDate() && validateCVC();
        }
        return binaryReturn;
    }

    /**
     * Validate the card's number for errors
     *
     * @return true if valid
     */
    public boolean validateNumber() {
        if (StringUtils.isEmpty(cardNumber)) {
            Logger.log("Card validateNumber Blank TextField");
            return false;
        }
        // Whitespace and hyphens are removed first: "4111-1111 1111-1111" becomes
        // "4111111111111111".
        String cc = cardNumber.trim().replaceAll("\\s+|-", "");
        // make sure it passes luhn
        if (StringUtils.isEmpty(cc) || !StringUtils.isNumeric(cc) || !isLuhnValid(cc)) {
            Logger.log("Card validateNumber Invalid Luhn Number");
            return false;
        }
        // cardType must be non-null here; American Express needs exactly 15 digits and every other
        // type 14 to 19.
        if ("American Express".equals(cardType.getName()) && cc.length() != 15) {
            return false;
        } else if (!"American Express".equals(cardType.getName()) && (cc.length() < 14 || cc.length() > 19)) {
            return false;
        }
        Logger.log("Card validateNumber Valid");
        return true;
    }

    /**
     * Validate the card's CVC for errors
     *
     * @return true if valid
     */
    public boolean validateCVC() {
        if (StringUtils.isEmpty(cvv)) {
            Logger.log("Card validateCVC Blank TextField");
            return false;
        }
        String cvc = cvv.trim();
        // see if this is a valid length
        boolean valid;
        // An unknown type accepts 3 or 4 digits; American Express needs exactly 4 and every other
        // known type 3.
        if (cardType == CardType.UNKNOWN_CARD) {
            valid = cvc.length() >= 3 && cvc.length() <= 4;
        } else {
            valid = ("American Express".equals(cardType.getName()) && cvc.length() == 4) ||
                    (!"American Express".equals(cardType.getName()) && cvc.length() == 3);
        }
        if (!StringUtils.isNumeric(cvc) || !valid) {
            Logger.log("Card validateCVC Invalid");
            return false;
        }
        Logger.log("Card validateCVC Valid");
        return true;
    }

    /**
     * Checks that the expiration month and year are valid and that the card is not expired
     *
     * @return true if valid
     */
    public boolean validateExpiryDate() {
        if (!validateExpMonth()) {
            return false;
        }
        if (!validateExpYear()) {
            return false;
        }
        // After month range and year checks pass, ExpiryUtil judges year and month together.
        return !ExpiryUtil.isExpired(expirationYear, expirationMonth);
    }

    public boolean validateExpMonth() {
        if (expirationMonth == null) {
            return false;
        }
        // Only months 1 through 12 pass; 0 or 13 fails.
        if (expirationMonth < 1 || expirationMonth > 12) {
            return false;
        }
        return true;
    }

    public boolean validateExpYear() {
        if (expirationYear == null) {
            return false;
        }
        if (ExpiryUtil.isExpired(expirationYear)) {
            return false;
        }
        return true;
    }

    /**
     * Hex-encodes the bytes with two lowercase digits each and a space after every four bytes
     * except at the end; bytes 01 AB 02 03 04 give "01ab0203 04".
     */
    public void setCardData(byte[] cardData) {
        Log.d("debug","setCardData(byte[] "+cardData.toString()+")");
        StringBuffer sb = new StringBuffer();
        char delim = ' ';
        for (int i = 0; i < cardData.length; i++) {
            // Masking with 0xff turns a signed byte such as -85 into 171, so it prints as "ab"
            // instead of a sign-extended value.
            String tmp = Integer.toHexString(0xff & cardData[i]);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            sb.append(tmp);
            if (0 != delim && (i + 1) % 4 == 0 && i != cardData.length - 1) {
                sb.append(delim);
            }
        }
        this.cardData = sb.toString();
    }

    public void setCardData(String cardData) {
        // Calling toString in the log throws on a null argument, so this setter cannot clear
        // cardData.
        Log.d("debug","setCardData(String "+cardData.toString()+")");
        this.cardData = cardData;
    }

    protected String getCardData() {
        return cardData;
    }

    private String getTokenizeUrl() {
        return getApiBaseUrl() + "/cards/tokenize";
    }

    /**
     * Luhn check: walking from the rightmost digit, every second digit is doubled and the sum must
     * end in 0; "79927398713" sums to 70 and passes.
     */
    private boolean isLuhnValid(String value) {
        boolean alternate = true;
        int sum = 0;

        for (int ix = value.length() - 1; ix >= 0; --ix) {
            char c = value.charAt(ix);
            if (!Character.isDigit(c)) {
                return false;
            }

            int digit = Integer.parseInt("" + c);
            // The assignment flips alternate before testing it, so the rightmost digit is not
            // doubled and the one left of it is.
            if (alternate = !alternate) digit *= 2;
            // A doubled digit above 9 loses 9, so 8 doubled to 16 counts as 7.
            if (digit > 9) digit -= 9;
            sum += digit;
        }

        return (sum % 10) == 0;
    }

    /**
     * Parcelable implementation
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match readFromParcel exactly, since Parcel values are read back by
     * position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(cardNumber);
        dest.writeString(cvv);
        // String.valueOf writes a null month or year as "null", which readFromParcel maps back to
        // null.
        dest.writeString(String.valueOf(expirationMonth));
        dest.writeString(String.valueOf(expirationYear));
        if (cardType != null) {
            dest.writeString(cardType.getName());
        } else {
            Logger.log("Card: writeToParcel: type == null");
            // A null type is written as "", which makes readFromParcel derive the type from the
            // number.
            dest.writeString("");
        }
        if (cardData != null) {
            Logger.log("Card: writeToParcel: cardData == null");
            dest.writeString(cardData);
        } else {
            dest.writeString(null);
        }
        dest.writeString(zipCode);
        dest.writeString(last4);
        dest.writeInt(fallback ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild Card objects from a Parcel.
     */
    public static final Creator CREATOR = new CardCreator();

    public String getAuthorizeUrl() {
        // A root URL saved under "_root_api_url" in the "cf_pref" preferences replaces
        // getApiBaseUrl; context must already be set.
        SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);

        return prefs.getString("_root_api_url", getApiBaseUrl()) + "/authorize";
    }

    public String getDecryptUrl() {
        SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);

        return prefs.getString("_root_api_url", getApiBaseUrl()) + "/charges/decrypt_private_label_credit_card";
    }

    public Card(Parcel in) {
        this.readFromParcel(in);
    }

    protected void readFromParcel(Parcel in){
        name = in.readString();
        String number = in.readString();
        cardNumber = number != null ? number.replaceAll(" ", "") : null;
        cvv = in.readString();
        String month = in.readString();
        // The "null" text written for a null month is turned back into null instead of being
        // parsed as a number.
        expirationMonth = "null".equals(month) ? null : Integer.valueOf(month);
        String year = in.readString();
        expirationYear = "null".equals(year) ? null : Integer.valueOf(year);
        String type = in.readString();

        // A non-empty type name is looked up by name; an empty one means the type is inferred from
        // the number.
        if (type != null && !type.equals("")) {
            cardType = CardType.fromName(type);
        } else {
            Logger.log("Card: readFromParcel: type == null, in.readString() = " + type);
            cardType = CardType.fromNumber(cardNumber);
        }
        cardData = in.readString();
        zipCode = in.readString();
        last4 = in.readString();
        fallback = in.readInt() != 0;
    }
}
