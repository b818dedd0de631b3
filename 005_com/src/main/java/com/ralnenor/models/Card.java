/*
 * Holds a card's number, expiry, CVV, name and optional raw reader bytes, derives a brand label
 * from number prefixes, and validates those fields. tokenize sends the raw bytes as hex when
 * present, otherwise the typed fields, along with tokens read from ValvoNix. Validation chains a
 * Luhn check plus brand length on the number, expiry month and year through ConfigManager's clock
 * helpers, and a brand-dependent CVV length. Parcel support writes name, number, CVV, month and
 * year as strings, then the raw byte count and bytes, and the Parcel constructor reads them back
 * in that order.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.b.a.a.i;
import com.evlalio.config.ConfigManager;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

public class Card extends ApiClient implements Parcelable {

    protected String name;

    protected String cardNumber;

    protected Integer expirationMonth;

    protected Integer expirationYear;

    protected String cvv;

    /**
     * Brand label fixed when the object is built; validateNumber and validateCVC compare against
     * it.
     */
    private String type;

    /**
     * When set, these bytes are sent as hex in place of the typed card fields.
     */
    private byte[] rawBytes;

    public Card(String cardNumber, Integer expMonth, Integer expYear, String cvv, String name) {
        this.name = name;
        this.cardNumber = cardNumber;
        this.cvv = cvv;
        this.expirationMonth = expMonth;
        this.expirationYear = expYear;
        // The type field is still null here, so getType derives the label from cardNumber instead
        // of returning a stored value.
        this.type = getType();
    }

    public Card(String cardNumber, Integer expMonth, Integer expYear, String cvv) {
        this(cardNumber, expMonth, expYear, cvv, null);
    }

    public String getName() {
        return name;
    }

    /**
     * Null or empty gives an empty string. A number already containing '*' or of four characters
     * or fewer is returned as is. Otherwise it becomes a fixed mask plus the last four characters,
     * so 4111111111111111 becomes **** **** **** 1111.
     */
    public String getCardNumber() {
        if(TextUtils.isEmpty(this.cardNumber)) {
            return "";
        } else if (!this.cardNumber.contains("*") && this.cardNumber.length() > 4) {
            StringBuilder maskBuilder = new StringBuilder();
            maskBuilder.append("**** **** **** ");
            maskBuilder.append(ConfigManager.isBlank(null) && this.cardNumber != null && this.cardNumber.length() > 4 ? this.cardNumber.substring(this.cardNumber.length() - 4, this.cardNumber.length()) : null);
            return maskBuilder.toString();
        } else {
            return this.cardNumber;
        }
    }

    public String getCVVCode() {
        return cvv;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    /**
     * Derives a label only while type is blank and cardNumber is not, by testing prefix lists in
     * turn. A number starting with 31, for example, matches none of them and yields Unknown. Once
     * type holds a value, that value is returned unchanged.
     */
    public String getType() {
        if (ConfigManager.isBlank(type) && !ConfigManager.isBlank(cardNumber)) {
            if ( ConfigManager.startsWithAny(cardNumber, "34", "37") ) {
                return "American Express";
            } else if ( ConfigManager.startsWithAny(cardNumber, "60", "62", "64", "65") ) {
                return "Discover";
            } else if ( ConfigManager.startsWithAny(cardNumber,"35") ) {
                return "JCB";
            } else if ( ConfigManager.startsWithAny(cardNumber, "30", "36", "38", "39") ) {
                return "Diners Club";
            } else if ( ConfigManager.startsWithAny(cardNumber,"4") ) {
                return "Visa";
            } else if ( ConfigManager.startsWithAny(cardNumber,"5") ) {
                return "MasterCard";
            } else {
                return "Unknown";
            }
        } else {
            return type;
        }
    }

    /**
     * Typed fields are used only when there are no raw bytes. On that path expirationMonth and
     * expirationYear must be non-null, since toString is called on them.
     */
    public void tokenize(ValvoNixPaymentHandler handler) {
        i requestParams = new i();
        requestParams.a("key", ValvoNix.getInstance().getApiToken());
        requestParams.a("account_token", ValvoNix.getInstance().getAccountToken());


        if (getRawBytesHex() != null) {
            requestParams.a("card", getRawBytesHex());
        } else {
            requestParams.a("card[number]", cardNumber);
            requestParams.a("card[exp_month]", expirationMonth.toString());
            requestParams.a("card[exp_year]", expirationYear.toString());
            requestParams.a("card[cvv]", cvv);
        }
        super.post("https://api.payments.example/cards/tokenize", requestParams, handler);
    }

    /**
     * A null CVV skips the CVC check; otherwise number, expiry and CVC must all pass.
     */
    public boolean validateCard() {
        if (null == cvv) {
            if (!this.validateNumber() || !this.validateExpiryDate()) {
                return false;
            }
        }
        else if (!this.validateNumber() || !this.validateExpiryDate() || !this.validateCVC()) {
            return false;
        }
        return true;
    }

    public boolean validateNumber() {
        if (ConfigManager.isBlank(cardNumber)) {
            return false;
        }
        // Spaces and hyphens are stripped first, so 4111-1111 1111 1111 is checked as 16 digits.
        String number = cardNumber.trim().replaceAll("\\s+|-","");
        if (ConfigManager.isBlank(number) || !ConfigManager.isNumeric(number)) {
            return false;
        }
        // Luhn checksum
        boolean nCheck = true;
        boolean result = true;
        int nSum = 0;
        int nDigit = 0;
        // Walking from the rightmost digit, nCheck flips before use, so every second digit from
        // the right is doubled and doubled values above 9 lose 9 (8 becomes 16, then 7). For
        // 79927398713 the sum is 70, which is divisible by 10, so it passes.
        for (int j = number.length() - 1; j >= 0; j--) {
            final char ch = number.charAt(j);
            if (!Character.isDigit(ch)) {
                result = false;
                break;
            }
            nDigit = Integer.parseInt("" + ch);
            nCheck = !nCheck;
            if (nCheck) {
                nDigit <<= 1;
            }

            if (nDigit > 0x09) {
                nDigit -= 9;
            }
            nSum += nDigit;
        }
        if (nSum % 10 != 0) {
            result = false;
        }
        if (!result) {
            return false;
        }
        // The 34/37 label requires 15 digits; any other type, including null, requires 16.
        if (!"American Express".equals(type) && number.length() != 16) {
            return false;
        }
        if ("American Express".equals(type) && number.length() != 15) {
            return false;

        }
        return true;
    }

    /**
     * A null type accepts 3 or 4 characters, the 34/37 label needs exactly 4, and other labels
     * need exactly 3. Every character must also be a digit.
     */
    public boolean validateCVC() {
        if (ConfigManager.isBlank(cvv)) {
            return false;
        }
        String code = cvv.trim();
        final boolean len;
        if (type == null) {
            len = code.length() >= 3 && code.length() <= 4;
        }
        else {
            if ("American Express".equals(type)) {
                len = code.length() == 4;
            } else {
                len = code.length() == 3;
            }
        }
        return ConfigManager.isNumeric(code) && len;
    }

    /**
     * Both null checks and the 1 to 12 month range run before isExpiredDate unboxes the fields, so
     * it never sees a null or out-of-range month.
     */
    public boolean validateExpiryDate() {
        if (!validateExpMonth()) {
            return false;
        }
        if (!validateExpYear()) {
            return false;
        }
        if (ConfigManager.isExpiredDate(expirationYear, expirationMonth)) {
            return false;
        }
        return true;
    }

    public boolean validateExpMonth() {
        if (expirationMonth == null) {
            return false;
        }
        if (expirationMonth <= 0 || expirationMonth > 12) {
            return false;
        }
        return true;
    }

    public boolean validateExpYear() {
        if (expirationYear == null) {
            return false;
        }
        if (ConfigManager.isYearPast(expirationYear)) {
            return false;
        }
        return true;
    }

    public final void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    /**
     * Emits lowercase two-digit hex per byte, with a space after every fourth byte except at the
     * end. Bytes 01 02 0A FF 10 give "01020aff 10".
     */
    protected final String getRawBytesHex() {
        if (rawBytes == null) { return null; }
        StringBuffer sb = new StringBuffer();
        String tmp = null;
        for (int i=0; i < rawBytes.length; ++i) {
            // Masking with 0xFF makes negative bytes print as 80 to ff instead of a sign-extended
            // int.
            tmp = Integer.toHexString(0xFF & rawBytes[i]);
            if (tmp.length() == 1) { tmp = '0' + tmp; }
            sb.append(tmp);
            if ((i + 1) % 4 == 0 && i != rawBytes.length - 1) { sb.append(' '); }
        }
        return sb.toString();
    }

    /**
     * Must read in the exact order writeToParcel writes. The text "null", which String.valueOf
     * writes for a null Integer, is turned back into null. A zero count leaves rawBytes null.
     */
    protected Card(Parcel in) {
        this.name = in.readString();
        this.cardNumber = in.readString();
        this.cvv = in.readString();
        String expMonth = in.readString();
        String expYear = in.readString();
        this.expirationMonth = (expMonth == null || "null".equals(expMonth)) ? null : Integer.valueOf(expMonth);
        this.expirationYear = (expYear == null || "null".equals(expYear)) ? null : Integer.valueOf(expYear);
        // type is null at this point, so the label is derived from the restored number.
        this.type = getType();
        int rawBytesLength = in.readInt();
        if (rawBytesLength > 0) {
            byte[] raw = new byte[rawBytesLength];
            in.readByteArray(raw);
            this.rawBytes = raw;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.cardNumber);
        dest.writeString(this.cvv);
        dest.writeString(String.valueOf(this.expirationMonth));
        dest.writeString(String.valueOf(this.expirationYear));
        // A null array is written as just a zero count, which the Parcel constructor reads as no
        // raw bytes.
        if (this.rawBytes != null ) {
            dest.writeInt(this.rawBytes.length);
            dest.writeByteArray(this.rawBytes);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Creator that Android's Parcelable mechanism uses to rebuild Card instances.
     */
    public static final Creator CREATOR = new CardCreator();
}
