/*
 * Holds a payment card's details, either as separately entered fields or as one swiped-data
 * string, validates them locally, and sends them to remote endpoints. authorize, chargeCard and
 * tokenize each build form fields from the API and account tokens held by the ValvoNix singleton.
 * authorize and chargeCard also add values from the caller's details map. Each sends the swiped
 * string when cardData is non-empty and the separate number and expiry fields otherwise, then
 * posts through the inherited post with a callback that wraps the handler. The class is also
 * Parcelable, and its parcel constructor and writeToParcel must read and write the fields in one
 * shared order.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.d.a.a.i;
import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Encryption;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.util.SdkUtils;

public final class Card
  extends ApiRequest
  implements Parcelable
{
  public static final String REQUEST_KEY_AMOUNT = "amount";
  public static final String REQUEST_KEY_CARD = "card";
  public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
  public static final String REQUEST_KEY_CURRENCY = "currency";
  public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
  public static final String REQUEST_KEY_DESCRIPTION = "description";
  static final String TAG = Card.class.getSimpleName();
  public static final Parcelable.Creator CREATOR = new CardCreator();
  /**
   * When non-empty, this string takes precedence over the separate number and expiry fields in
   * authorize, chargeCard and tokenize. getEncryptedCardHash tests it only for null, so an empty
   * string there still produces a "card" entry.
   */
  private String cardData;
  private String cardNumber;
  private String cardholderName;
  private CardType cardType;
  /**
   * Set on each authorize, chargeCard or tokenize call. Only authorize and chargeCard read it, to
   * look up the endpoint preference, so it must be non-null for those two.
   */
  private Context context;
  private String cvc;
  private Integer expirationMonth;
  private Integer expirationYear;
  private String last4;
  private String zipCode;
  
  /**
   * Derives last4 and cardType from the number: "4111111111111111" gives last4 "1111". A number of
   * four characters or fewer gives an empty last4, and a null number gives UNKNOWN_CARD.
   */
  public Card(String number, Integer expMonth, Integer expYear, String cvcCode, String zip)
  {
    this.cardholderName = "";
    this.cardNumber = number;
    this.expirationMonth = expMonth;
    this.expirationYear = expYear;
    this.cvc = cvcCode;
    if ((number != null) && (number.length() > 4)) {
      this.last4 = number.substring(-4 + number.length(), number.length());
    } else {
      this.last4 = "";
    }
    if (number != null) {
      this.cardType = CardType.fromCardNumber(number);
    } else {
      this.cardType = CardType.UNKNOWN_CARD;
    }
    this.zipCode = zip;
  }
  
  /**
   * Stores every value as given, deriving nothing. zipCode stays null until getZipCode replaces
   * it.
   */
  public Card(String number, Integer expMonth, Integer expYear, String cvcCode, String name, String lastFour, CardType type)
  {
    this.cardholderName = name;
    this.cardNumber = number;
    this.cvc = cvcCode;
    this.expirationMonth = expMonth;
    this.expirationYear = expYear;
    this.last4 = lastFour;
    this.cardType = type;
  }
  
  /**
   * Returns null instead of throwing when encryption fails, so callers can receive null values.
   */
  private static String encryptWithKey(PublicKey key, String value)
  {
    String result = null;
    try
    {
      result = new Encryption(key).RSAEncrypt(value);
    }
    catch (Exception exception)
    {
      Log.e(TAG, exception.getMessage(), exception);
    }
    return result;
  }
  
  public final void authorize(HashMap details, ValvoNixAuthHandler handler, Context appContext)
  {
    SdkUtils.log("Card authCard");
    this.context = appContext;
    // Rejects a zero amount before any field is built and reports it to the handler with code 471.
    // No request is posted in that case.
    if (SdkUtils.amountFromMap(details).intValue() == 0)
    {
      ErrorResult errorResult = new ErrorResult("Transaction Amount cannot be zero", 471);
      SdkUtils.log(errorResult.getMessage());
      handler.authFailed(errorResult.getMessage(), errorResult.getCode());
      return;
    }
    i requestParams = new i();
    requestParams.a("account_token", ValvoNix.getInstance().getAccountToken());
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("amount", SdkUtils.amountFromMap(details).toString());
    requestParams.a("description", getDescription(details));
    requestParams.a("currency", getCurrency(details));
    requestParams.a("customer_id", getCustomerId(details));
    requestParams.a("merchant_id", getMerchantId(details));
    requestParams.a("service_fee", getServiceFee(details));
    requestParams.a("metadata", buildMetadataJson(details).toString());
    // A non-empty swiped string is sent as the single "card" field. Otherwise the number, both
    // expiry values and the zip code are sent, with the zip going through getZipCode so null
    // becomes "".
    if (!TextUtils.isEmpty(this.cardData))
    {
      SdkUtils.log("Card data is a from a swipe");
      requestParams.a("card", this.cardData);
    }
    else
    {
      SdkUtils.log("Card data is a from manual entry");
      requestParams.a("card[number]", this.cardNumber);
      requestParams.a("card[exp_month]", String.valueOf(this.expirationMonth));
      requestParams.a("card[exp_year]", String.valueOf(this.expirationYear));
      requestParams.a("zipcode", getZipCode());
    }
    // A "_root_api_url" value saved in the "cf_pref" preferences overrides baseUrl for this
    // endpoint.
    super.post(this.context.getSharedPreferences("cf_pref", 0).getString("_root_api_url", baseUrl) + "/authorize", requestParams, new AuthCallback(this, handler));
  }
  
  /**
   * Builds the same fields as authorize but has no zero-amount check, and passes zipCode without
   * the null-to-empty step of getZipCode.
   */
  public final void chargeCard(HashMap details, ValvoNixPaymentHandler handler, Context appContext)
  {
    SdkUtils.log("Card chargeCard");
    this.context = appContext;
    i requestParams = new i();
    requestParams.a("account_token", ValvoNix.getInstance().getAccountToken());
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("amount", SdkUtils.amountFromMap(details).toString());
    requestParams.a("description", getDescription(details));
    requestParams.a("currency", getCurrency(details));
    requestParams.a("customer_id", getCustomerId(details));
    requestParams.a("merchant_id", getMerchantId(details));
    requestParams.a("service_fee", getServiceFee(details));
    requestParams.a("metadata", buildMetadataJson(details).toString());
    if (!TextUtils.isEmpty(this.cardData))
    {
      SdkUtils.log("Card data is a from a swipe");
      requestParams.a("card", this.cardData);
    }
    else
    {
      SdkUtils.log("Card data is a from a manual entry");
      requestParams.a("card[number]", this.cardNumber);
      requestParams.a("card[exp_month]", String.valueOf(this.expirationMonth));
      requestParams.a("card[exp_year]", String.valueOf(this.expirationYear));
      requestParams.a("zipcode", this.zipCode);
    }
    super.post(this.context.getSharedPreferences("cf_pref", 0).getString("_root_api_url", baseUrl) + "/charges", requestParams, new ChargeCallback(this, handler));
  }
  
  public final int describeContents()
  {
    return 0;
  }
  
  /**
   * Masks an unmasked number, so "4111111111111111" becomes "**** **** **** 1111". A value that
   * already contains "*", or is four characters or shorter, is returned unchanged.
   */
  public final String getCardNumber()
  {
    if (TextUtils.isEmpty(this.cardNumber)) {
      return "";
    }
    if ((!this.cardNumber.contains("*")) && (this.cardNumber.length() > 4)) {
      return "**** **** **** " + getLast4();
    }
    return this.cardNumber;
  }
  
  public final CardType getCardType()
  {
    return this.cardType;
  }
  
  public final String getEncryptedCardData()
  {
    return this.cardData;
  }
  
  /**
   * Returns a single "card" entry when swiped data exists. Otherwise it returns three encrypted
   * entries, any of which is null if encryption failed. CVC and zip code are never included.
   */
  public final HashMap getEncryptedCardHash(PublicKey key)
  {
    HashMap cardHash = new HashMap();
    if (this.cardData != null)
    {
      cardHash.put("card", this.cardData);
    }
    else
    {
      cardHash.put("card[number]", getEncryptedCardNumber(key));
      cardHash.put("card[exp_month]", getEncryptedExpirationMonth(key));
      cardHash.put("card[exp_year]", getEncryptedExpirationYear(key));
    }
    return cardHash;
  }
  
  public final String getEncryptedCardNumber(PublicKey key)
  {
    return encryptWithKey(key, this.cardNumber);
  }
  
  public final String getEncryptedExpirationMonth(PublicKey key)
  {
    return encryptWithKey(key, String.valueOf(this.expirationMonth));
  }
  
  public final String getEncryptedExpirationYear(PublicKey key)
  {
    return encryptWithKey(key, String.valueOf(this.expirationYear));
  }
  
  /**
   * Unboxing throws NullPointerException when the month was never set.
   */
  public final int getExpirationMonth()
  {
    return this.expirationMonth.intValue();
  }
  
  public final int getExpirationYear()
  {
    return this.expirationYear.intValue();
  }
  
  /**
   * Prefers the stored last4 and otherwise derives it from the number. Returns null when neither
   * yields a value.
   */
  public final String getLast4()
  {
    if (!SdkUtils.isBlank(this.last4)) {
      return this.last4;
    }
    if ((this.cardNumber != null) && (this.cardNumber.length() > 4)) {
      return this.cardNumber.substring(-4 + this.cardNumber.length(), this.cardNumber.length());
    }
    return null;
  }
  
  public final String getName()
  {
    return this.cardholderName;
  }
  
  /**
   * A set cardType always supplies the name. The prefix checks run only when the type is null and
   * a number exists, and the first matching branch wins, so their order decides which name is
   * returned when prefixes overlap.
   */
  public final String getType()
  {
    if ((this.cardType == null) && (!SdkUtils.isBlank(this.cardNumber)))
    {
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] { "", "" })) {
        return "American Express";
      }
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] { "", "", "", "" })) {
        return "Discover";
      }
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] {})) {
        return "";
      }
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] { "", "", "", "" })) {
        return "Diners Club";
      }
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] {})) {
        return "Visa";
      }
      if (SdkUtils.startsWithAny(this.cardNumber, new String[] {})) {
        return "MasterCard";
      }
      return "Unknown";
    }
    return this.cardType.getName();
  }
  
  /**
   * Replaces a null zip with "" in the field itself, so a later writeToParcel also writes "".
   */
  public final String getZipCode()
  {
    if (this.zipCode == null) {
      this.zipCode = "";
    }
    return this.zipCode;
  }
  
  public final void setCardData(String data)
  {
    this.cardData = data;
  }
  
  // Hex string with a space after every fourth byte
  public final void setCardDataFromBytes(byte[] bytes)
  {
    // Bytes {0x0A,0x1B,0x2C,0x3D,0x4E} give "0a1b2c3d 4e". When the length is a multiple of four,
    // no trailing space is added.
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      // The 0xFF mask turns a negative byte such as -1 into "ff" instead of the sign-extended
      // "ffffffff".
      String str = Integer.toHexString(0xFF & bytes[i]);
      // Pads a single hex digit so that each byte takes exactly two characters: 0x0A gives "a",
      // which becomes "0a".
      if (str.length() == 1) {
        str = "0" + str;
      }
      buffer.append(str);
      if (((i + 1) % 4 == 0) && (i != bytes.length - 1)) {
        buffer.append(' ');
      }
    }
    this.cardData = buffer.toString();
  }
  
  /**
   * Uses baseUrl directly, ignoring the preference override used by authorize and chargeCard.
   * Unlike them, it sends the CVC as "card[cvv]" on the manual path, and calling toString needs
   * both expiry fields to be non-null.
   */
  public final void tokenize(ValvoNixTokenizationHandler handler, Context appContext)
  {
    SdkUtils.log("Tokenize card...");
    this.context = appContext;
    String str = baseUrl + "/cards/tokenize";
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("account_token", ValvoNix.getInstance().getAccountToken());
    if (!TextUtils.isEmpty(this.cardData))
    {
      SdkUtils.log("Card data is a from a swipe");
      requestParams.a("card", this.cardData);
    }
    else
    {
      SdkUtils.log("Card data is from manual edit");
      requestParams.a("card[number]", this.cardNumber);
      requestParams.a("card[exp_month]", this.expirationMonth.toString());
      requestParams.a("card[exp_year]", this.expirationYear.toString());
      requestParams.a("card[cvv]", this.cvc);
    }
    super.post(str, requestParams, new TokenizeCallback(this, handler));
  }
  
  /**
   * A card of UNKNOWN_CARD type accepts a CVC of three or four characters. A card whose type name
   * matches the brand string compared here needs exactly four, and any other type needs exactly
   * three. For example, "123" passes on an unknown card, while "12a" fails the numeric check. The
   * value is trimmed first.
   */
  public final boolean validateCVC()
  {
    if (SdkUtils.isBlank(this.cvc))
    {
      SdkUtils.log("Card validateCVC Blank TextField");
      return false;
    }
    String str = this.cvc.trim();
    boolean lengthValid = ((this.cardType == CardType.UNKNOWN_CARD) && (str.length() >= 3) && (str.length() <= 4))
      || (("American Express".equals(this.cardType.getName())) && (str.length() == 4))
      || ((!"American Express".equals(this.cardType.getName())) && (str.length() == 3));
    if ((SdkUtils.isNumeric(str)) && (lengthValid))
    {
      SdkUtils.log("Card validateCVC Valid");
      return true;
    }
    SdkUtils.log("Card validateCVC Invalid");
    return false;
  }
  
  /**
   * The CVC is checked only when one is present, so a card with a null CVC is judged on number and
   * expiry alone.
   */
  public final boolean validateCard()
  {
    if (this.cvc == null) {
      return (validateNumber()) && (validateExpiryDate());
    }
    return (validateNumber()) && (validateExpiryDate()) && (validateCVC());
  }
  
  public final boolean validateExpMonth()
  {
    if (this.expirationMonth == null) {
      return false;
    }
    // Accepts months 1 through 12 only.
    return (this.expirationMonth.intValue() > 0) && (this.expirationMonth.intValue() <= 12);
  }
  
  public final boolean validateExpYear()
  {
    if (this.expirationYear == null) {
      return false;
    }
    return !SdkUtils.isYearExpired(this.expirationYear.intValue());
  }
  
  /**
   * Month and year are checked on their own before the combined expiry check. That order also
   * ensures neither Integer is null when it is unboxed for SdkUtils.isExpired.
   */
  public final boolean validateExpiryDate()
  {
    if (!validateExpMonth()) {
      return false;
    }
    if (!validateExpYear()) {
      return false;
    }
    return !SdkUtils.isExpired(this.expirationYear.intValue(), this.expirationMonth.intValue());
  }
  
  public final boolean validateNumber()
  {
    if (SdkUtils.isBlank(this.cardNumber))
    {
      SdkUtils.log("Card validateNumber Blank TextField");
      return false;
    }
    String str = this.cardNumber.trim().replaceAll("", "");
    if ((!SdkUtils.isBlank(str)) && (SdkUtils.isNumeric(str)))
    {
      // Luhn checksum, doubling every second digit from the right
      boolean luhnValid = true;
      boolean doubleDigit = false;
      int sum = 0;
      // Walks from the rightmost digit and doubles every second one. "79927398713" sums to 70 and
      // passes this step, but it then fails the length rule because it has 11 digits.
      for (int index = str.length() - 1; index >= 0; index--)
      {
        char digit = str.charAt(index);
        // Any non-digit ends the loop and falls through to the invalid result.
        if (!Character.isDigit(digit))
        {
          luhnValid = false;
          break;
        }
        int value = Integer.parseInt(String.valueOf(digit));
        if (doubleDigit) {
          value <<= 1;
        }
        // Subtracting 9 from a doubled value equals summing its digits: 8 doubled is 16, which
        // becomes 7.
        if (value > 9) {
          value -= 9;
        }
        sum += value;
        doubleDigit = !doubleDigit;
      }
      if ((luhnValid) && (sum % 10 == 0))
      {
        // After the checksum passes, the length must be 15 for the brand named in this comparison
        // and 16 for every other type.
        if ((!"American Express".equals(this.cardType.getName())) && (str.length() != 16)) {
          return false;
        }
        if (("American Express".equals(this.cardType.getName())) && (str.length() != 15)) {
          return false;
        }
        SdkUtils.log("Card validateNumber Valid");
        return true;
      }
    }
    SdkUtils.log("Card validateNumber Invalid Luhn Number");
    return false;
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them. The string "null" maps back to a
   * null Integer, because String.valueOf writes a null Integer as "null". A missing type name
   * becomes UNKNOWN_CARD. context is not restored.
   */
  protected Card(Parcel parcel)
  {
    this.cardholderName = parcel.readString();
    this.cardNumber = parcel.readString();
    this.cvc = parcel.readString();
    String month = parcel.readString();
    this.expirationMonth = "null".equals(month) ? null : Integer.valueOf(month);
    String year = parcel.readString();
    this.expirationYear = "null".equals(year) ? null : Integer.valueOf(year);
    String type = parcel.readString();
    this.cardType = type != null ? CardType.fromName(type) : CardType.UNKNOWN_CARD;
    this.zipCode = parcel.readString();
    this.last4 = parcel.readString();
    this.cardData = parcel.readString();
  }
  
  /**
   * The write order must stay in step with the parcel constructor, or every later field is read
   * into the wrong member.
   */
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.cardholderName);
    parcel.writeString(this.cardNumber);
    parcel.writeString(this.cvc);
    parcel.writeString(String.valueOf(this.expirationMonth));
    parcel.writeString(String.valueOf(this.expirationYear));
    parcel.writeString(this.cardType != null ? this.cardType.getName() : null);
    parcel.writeString(this.zipCode);
    parcel.writeString(this.last4);
    if (this.cardData != null)
    {
      parcel.writeString(this.cardData);
      return;
    }
    parcel.writeString(null);
  }
  
  /**
   * Absent entries become "". The value must be a String or the cast throws ClassCastException.
   * getCustomerId, getMerchantId, getServiceFee and getCurrency follow the same rule.
   */
  private static String getDescription(HashMap details)
  {
    String str = (String)details.get("description");
    if (str == null) {
      str = "";
    }
    return str;
  }
  
  private static String getCustomerId(HashMap details)
  {
    String str = (String)details.get("customer_id");
    if (str == null) {
      str = "";
    }
    return str;
  }
  
  private static String getMerchantId(HashMap details)
  {
    String str = (String)details.get("merchant_id");
    if (str == null) {
      str = "";
    }
    return str;
  }
  
  private static String getServiceFee(HashMap details)
  {
    String str = (String)details.get("service_fee");
    if (str == null) {
      str = "";
    }
    return str;
  }
  
  /**
   * An absent "metadata" entry gives an empty object. Keys and values must be Strings, and putOpt
   * skips any entry whose key or value is null.
   */
  private static JSONObject buildMetadataJson(HashMap details)
  {
    JSONObject json = new JSONObject();
    HashMap metadata = (HashMap)details.get("metadata");
    if (metadata != null) {
      for (Object item : metadata.entrySet())
      {
        Map.Entry entry = (Map.Entry)item;
        String key = (String)entry.getKey();
        String value = (String)entry.getValue();
        try
        {
          json.putOpt(key, value);
        }
        catch (JSONException exception)
        {
          exception.printStackTrace();
        }
      }
    }
    return json;
  }
  
  private static String getCurrency(HashMap details)
  {
    String str = (String)details.get("currency");
    if (str == null) {
      str = "";
    }
    return str;
  }
}
