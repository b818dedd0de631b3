/*
 * Holds card details, either typed in or built from a swipe with the raw track bytes attached,
 * checks them locally, and sends a charge request. chargeCard turns a charge map plus either the
 * hex of the raw bytes or the separate card fields into request parameters. It posts them with an
 * ApiResponseHandler that wraps a PaymentResultAdapter, so the result reaches the payment handler.
 * The card type is worked out in each constructor from the number and is reused by the number and
 * CVV checks. Parcel reading and writing must keep the same field order.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ResponseCallback;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class representing a payment method. Currently only supports credit cards.
 */
public class Card extends PaymentModel implements Parcelable {

    /**
     * Charge in the same package reads these protected fields directly; after a swipe, cardNumber
     * holds a masked string rather than the full number.
     */
    protected String cardNumber;
    protected Integer expirationMonth;
    protected Integer expirationYear;
    protected String cvvCode;
    protected String holderName;

    /**
     * Set by getType in both constructors; validateNumber and validateCVC compare it with
     * "American Express".
     */
    private String cardType;
    /**
     * Set by setRawData after a swipe; when present, chargeCard sends its hex form in place of the
     * separate card fields.
     */
    private byte[] rawData;

    /**
     * Create a new Card instance
     * @param cardNumber a string representing the credit card number
     * @param expirationMonth the expiration month of the credit card
     * @param expirationYear the expiration year of the credit card
     * @param cvvCode the cvv code on the back of the credit card
     * @param holderName full name of the card owner
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvvCode, String holderName) {
        super();
        this.holderName = holderName;
        this.cardNumber = cardNumber;
        this.cvvCode = cvvCode;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        // Assigned last, because getType reads cardNumber and the current cardType.
        this.cardType = this.getType();
    }

    /**
     * Create a new Card instance
     * @param cardNumber a string representing the credit card number
     * @param expirationMonth the expiration month of the credit card
     * @param expirationYear the expiration year of the credit card
     * @param cvvCode the cvv code on the back of the credit card
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvvCode) {
        // Delegates with a null holder name.
        this(cardNumber, expirationMonth, expirationYear, cvvCode, null);
    }

    /**
     * Charge this credit card.
     * @param chargeDetails a dictionary object with charge details. All fields should be set using given constants.
     * @param handler an object adhering to the {@link ValvoNixPaymentHandler} protocol
     */
    @SuppressWarnings("unchecked")
	public void chargeCard(HashMap chargeDetails, ValvoNixPaymentHandler handler) {
        // Request parameters; the account and API tokens from the shared singleton are added to
        // every charge.
        i p = new i();
        p.a("account_token", ValvoNix.getInstance().getAccountToken());
        p.a("key", ValvoNix.getInstance().getApiToken());

        // The amount must be stored as a Double under REQUEST_KEY_AMOUNT; a value of another type
        // throws ClassCastException here.
        Double amount = (Double)chargeDetails.get(Charge.REQUEST_KEY_AMOUNT);
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		// Sends the amount in minor units as digits only: 1234.5 formats as "1,234.50" and becomes
		// "123450". The US locale is used so that "," and "." are the only separators to strip.
		String amountStr = format.format(amount).replace(",", "").replace(".", "");
        p.a("amount", amountStr);
        
        // A missing description, currency or customer ID is sent as an empty string, not left out.
        String description = ((String)chargeDetails.get(Charge.REQUEST_KEY_DESCRIPTION)) == null ? "" : ((String)chargeDetails.get(Charge.REQUEST_KEY_DESCRIPTION));
        p.a("description", description);

        String currency = ((String)chargeDetails.get(Charge.REQUEST_KEY_CURRENCY)) == null ? "" : ((String)chargeDetails.get(Charge.REQUEST_KEY_CURRENCY));
        p.a("currency", currency);

        String customerID = ((String)chargeDetails.get(Charge.REQUEST_KEY_CUSTOMER_ID)) == null ? "" : ((String)chargeDetails.get(Charge.REQUEST_KEY_CUSTOMER_ID));
        p.a("customer_id", customerID);

        // Raw swipe bytes take priority; the typed number, expiry, CVV and name are sent only when
        // there are none.
        if (this.getRawDataHex() != null) {
            p.a("card", this.getRawDataHex());
        } else {
            p.a("card[number]", this.cardNumber);
            p.a("card[exp_month]", String.valueOf(this.expirationMonth));
            p.a("card[exp_year]", String.valueOf(this.expirationYear));
            p.a("card[cvv]", this.cvvCode);
            p.a("name", this.holderName);
        }
        
        // On success, PaymentResultAdapter builds a Charge from the parsed JSON for
        // handler.transactionSuccessful; a failure message goes to handler.transactionFailed.
        ResponseCallback callback = new PaymentResultAdapter(this, handler);
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        client.a("https://api.ralnenor.com/charges", p, new ApiResponseHandler(this, callback));
    }

    public String getName() {
        return this.holderName;
    }

    public String getCardNumber() {
    	// Null or empty numbers give "".
    	if (TextUtils.isEmpty(cardNumber))
    		return "";
    	// A number that already contains "*", such as one built from a swipe, or one of four or
    	// fewer characters is returned as stored; a longer plain number gets a "**** **** **** "
    	// prefix ahead of the result of the conditional.
    	if(!(cardNumber.contains("*")) && (cardNumber.length() > 4)) {
    		return "**** **** **** " +
    				(com.a.a.a.a_2.c(null) && cardNumber != null && cardNumber.length() > 4
    						? cardNumber.substring(cardNumber.length() - 4, cardNumber.length()) : null);
    	}
        return this.cardNumber;
    }

    public String getCVVCode() {
        return this.cvvCode;
    }

    public int getExpirationMonth() {
        // Unboxes the field, so a null month throws NullPointerException; the same holds for the
        // year getter.
        return this.expirationMonth;
    }

    public int getExpirationYear() {
        return this.expirationYear;
    }

    public String getType() {
        // The number is passed with each list of leading-digit strings in turn, and the first
        // branch that accepts it names the type, so the two-digit lists are tried before "4" and
        // "5"; if none accepts it, the result is "Unknown".
        if (com.a.a.a.a_2.c(this.cardType) && !com.a.a.a.a_2.c(this.cardNumber)) {
            if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"34", "37"})){
                return "American Express";
            } else if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"60", "62", "64", "65"})){
                return "Discover";
            } else if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"35"})){
                return "JCB";
            } else if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"30", "36", "38", "39"})){
                return "Diners Club";
            } else if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"4"})){
                return "Visa";
            } else if (com.a.a.a.a_2.a(this.cardNumber, new String[]{"5"})) {
                return "MasterCard";
            } else {
                return "Unknown";
            }
        } else {
            return this.cardType;
        }
    }

    public boolean validateCard() {
        // A null CVV skips the CVV check; a swiped card is built with "" rather than null, so it
        // still goes through validateCVC.
        if(this.cvvCode == null) {
            return validateNumber() && validateExpiryDate();
        } else {
            return validateNumber() && validateExpiryDate() && validateCVC();
        }
    }

    public boolean validateNumber() {
        if(com.a.a.a.a_2.c(this.cardNumber)) {
            return false;
        } else {
            // Spaces and dashes are removed first, e.g. "4111-1111 1111 1111" becomes
            // "4111111111111111".
            String number = this.cardNumber.trim().replaceAll("\\s+|-","");
            if(!com.a.a.a.a_2.c(number) && com.a.a.a.a_2.b(number)) {
                // Luhn checksum
                boolean odd = true;
                // Any non-digit stops the loop and fails the check.
                boolean allDigits = true;
                int sum = 0;
                String digits = number;

                for(int index = digits.length() - 1; index >= 0; --index) {
                    char c = digits.charAt(index);
                    if(Character.isDigit(c)) {
                        int digit = Integer.parseInt("" + c);
                        odd = !odd;
                        if(odd) {
                            digit <<= 1;
                        }

                        if(digit > 9) {
                            digit -= 9;
                        }

                        sum += digit;
                    } else {
                        allDigits = false;
                        break;
                    }
                }

                boolean passesLuhn = allDigits && sum % 10 == 0;
                if(!passesLuhn) {
                    return false;
                } else if(!"American Express".equals(this.cardType) && number.length() != 16) {
                    return false;
                } else {
                    return !"American Express".equals(this.cardType) || number.length() == 15;
                }
            } else {
                return false;
            }
        }
    }

    public boolean validateCVC() {
        if(com.a.a.a.a_2.c(this.cvvCode)) {
            return false;
        } else {
            boolean validSize;
            String trimmedValue = this.cvvCode.trim();
            // With no card type, 3 or 4 characters are accepted; American Express needs 4 and
            // every other type needs 3; the trimmed value must also pass a_2.b.
            if(this.cardType == null && trimmedValue.length() >= 3 && trimmedValue.length() <= 4) {
                validSize = true;
            } else if("American Express".equals(this.cardType) && trimmedValue.length() == 4) {
                validSize = true;
            } else if(!"American Express".equals(this.cardType) && trimmedValue.length() == 3) {
                validSize = true;
            } else {
                validSize = false;
            }

            return com.a.a.a.a_2.b(trimmedValue) && validSize;
        }
    }

    public boolean validateExpiryDate() {
        // A null or out-of-range month or year fails first, so the intValue calls are never
        // reached with null.
        return !this.validateExpMonth()?false:(!this.validateExpYear()?false:!com.a.a.a.a_2.a(this.expirationYear.intValue(), this.expirationMonth.intValue()));
    }

    public boolean validateExpMonth() {
        // Accepts 1 to 12 inclusive; 0 and 13 fail.
        return this.expirationMonth == null?false:this.expirationMonth.intValue() > 0 && this.expirationMonth.intValue() <= 12;
    }

    public boolean validateExpYear() {
        return this.expirationYear == null?false:!com.a.a.a.a_2.a(this.expirationYear.intValue());
    }

    public final void setRawData(byte[] data) {
        this.rawData = data;
    }

    /**
     * Each byte becomes two lowercase hex digits, with a space after every fourth byte except the
     * last, e.g. {0x01, 0xAB, 0x00, 0xFF, 0x10} gives "01ab00ff 10".
     */
    protected final String getRawDataHex() {
        if(this.rawData == null) {
            return null;
        } else {
            StringBuffer _rawData = new StringBuffer();
            String stringVal = null;
            for(int i = 0; i < this.rawData.length; ++i) {
                // The 255 mask keeps a negative byte to two digits (-1 gives "ff", not
                // "ffffffff"); the loop left-pads a single digit with "0".
                for(stringVal = Integer.toHexString(255 & (this.rawData)[i]); stringVal.length() == 1; stringVal = "0" + stringVal) {
                    ;
                }

                _rawData.append(stringVal);
                // The i check stops a trailing space when the length is a multiple of four.
                if((i + 1) % 4 == 0 && i != this.rawData.length - 1) {
                    _rawData.append(' ');
                }
            }

            return _rawData.toString();
        }
    }

    /* Parcelable */
    public static final Parcelable.Creator CREATOR = new CardCreator();
    
    /**
     * Must read in the same order that writeToParcel writes: name, number, CVV, month, year, raw
     * length, raw bytes.
     */
    protected Card(Parcel in) {
    	// important care taken on the order!
        this.holderName = in.readString();
        this.cardNumber = in.readString();
        this.cvvCode = in.readString();
        // Expiry values travel as strings; a null month or year is written as "null" and is read
        // back as null here.
        String month = in.readString();
        // "null" is what String.valueOf gives for a null Integer in writeToParcel.
        this.expirationMonth = (month == null || "null".equals(month)) ? null : Integer.valueOf(month);
        String year = in.readString();
        this.expirationYear = (year == null || "null".equals(year)) ? null : Integer.valueOf(year);

        // A length of 0 means no raw data, so an empty array comes back as null.
        int rawDataLen = in.readInt();
        if (rawDataLen > 0) {
            this.rawData = new byte[rawDataLen];
            in.readByteArray(rawData);
        }
        // The card type is not written to the parcel; it is worked out again here.
        this.cardType = this.getType();
    }

    public int describeContents() {
		return 0;
	}


	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.holderName);
		dest.writeString(this.cardNumber);
		dest.writeString(this.cvvCode);
		dest.writeString(String.valueOf(this.expirationMonth));
		dest.writeString(String.valueOf(this.expirationYear));
		// The length goes first so the reader can size its array to match the bytes that follow; 0
		// stands for no data.
		if (this.rawData != null) {
			dest.writeInt(this.rawData.length);
			dest.writeByteArray(this.rawData);
		} else
			dest.writeInt(0);
	}
}
