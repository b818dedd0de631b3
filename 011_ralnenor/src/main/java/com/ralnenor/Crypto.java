/*
 * Converts card-reader request values into hex-encoded TLV strings, and maps enum values between
 * the reader's CardReaderBase types and EmvConstants types. buildTlv picks a value encoding from
 * the tag string, mostly through encodeValue, then writes tag, encodeLength output and value.
 * buildAmountTlv checks the amounts against the CURRENCY_DECIMALS table and emits five TLVs in a
 * fixed order. bytesToHex and hexToBytes are the shared byte/hex conversions. Rejected input is
 * signalled by a null return, except integer parsing, which can throw. The only shared state is
 * the static table, filled once when the class loads.
 */
package com.ralnenor;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and is never instantiated, so every call works on its arguments plus
 * the read-only currency table.
 */
final class Crypto {
    /**
     * Maps a four-character, zero-padded currency code to its number of decimals. buildAmountTlv
     * uses the value to build the amount pattern, to pad both amounts and to fill the exponent
     * TLV, and it returns null for any code missing here.
     */
    private static final Hashtable<String, Integer> CURRENCY_DECIMALS = new Hashtable<String, Integer>();

    static {
        // currencies with no decimals
        CURRENCY_DECIMALS.put("0108", 0);
        CURRENCY_DECIMALS.put("0152", 0);
        CURRENCY_DECIMALS.put("0174", 0);
        CURRENCY_DECIMALS.put("0262", 0);
        CURRENCY_DECIMALS.put("0324", 0);
        CURRENCY_DECIMALS.put("0352", 0);
        CURRENCY_DECIMALS.put("0392", 0);
        CURRENCY_DECIMALS.put("0410", 0);
        CURRENCY_DECIMALS.put("0548", 0);
        CURRENCY_DECIMALS.put("0600", 0);
        CURRENCY_DECIMALS.put("0646", 0);
        CURRENCY_DECIMALS.put("0704", 0);
        CURRENCY_DECIMALS.put("0800", 0);
        CURRENCY_DECIMALS.put("0940", 0);
        CURRENCY_DECIMALS.put("0950", 0);
        CURRENCY_DECIMALS.put("0952", 0);
        CURRENCY_DECIMALS.put("0953", 0);
        CURRENCY_DECIMALS.put("0974", 0);
        CURRENCY_DECIMALS.put("0990", 0);

        // currencies with 2 decimals
        CURRENCY_DECIMALS.put("0008", 2);
        CURRENCY_DECIMALS.put("0012", 2);
        CURRENCY_DECIMALS.put("0032", 2);
        CURRENCY_DECIMALS.put("0036", 2);
        CURRENCY_DECIMALS.put("0044", 2);
        CURRENCY_DECIMALS.put("0050", 2);
        CURRENCY_DECIMALS.put("0051", 2);
        CURRENCY_DECIMALS.put("0052", 2);
        CURRENCY_DECIMALS.put("0060", 2);
        CURRENCY_DECIMALS.put("0064", 2);
        CURRENCY_DECIMALS.put("0068", 2);
        CURRENCY_DECIMALS.put("0072", 2);
        CURRENCY_DECIMALS.put("0084", 2);
        CURRENCY_DECIMALS.put("0090", 2);
        CURRENCY_DECIMALS.put("0096", 2);
        CURRENCY_DECIMALS.put("0104", 2);
        CURRENCY_DECIMALS.put("0116", 2);
        CURRENCY_DECIMALS.put("0124", 2);
        CURRENCY_DECIMALS.put("0132", 2);
        CURRENCY_DECIMALS.put("0136", 2);
        CURRENCY_DECIMALS.put("0144", 2);
        CURRENCY_DECIMALS.put("0156", 2);
        CURRENCY_DECIMALS.put("0170", 2);
        CURRENCY_DECIMALS.put("0188", 2);
        CURRENCY_DECIMALS.put("0191", 2);
        CURRENCY_DECIMALS.put("0192", 2);
        CURRENCY_DECIMALS.put("0203", 2);
        CURRENCY_DECIMALS.put("0208", 2);
        CURRENCY_DECIMALS.put("0214", 2);
        CURRENCY_DECIMALS.put("0222", 2);
        CURRENCY_DECIMALS.put("0230", 2);
        CURRENCY_DECIMALS.put("0232", 2);
        CURRENCY_DECIMALS.put("0238", 2);
        CURRENCY_DECIMALS.put("0242", 2);
        CURRENCY_DECIMALS.put("0270", 2);
        CURRENCY_DECIMALS.put("0292", 2);
        CURRENCY_DECIMALS.put("0320", 2);
        CURRENCY_DECIMALS.put("0328", 2);
        CURRENCY_DECIMALS.put("0332", 2);
        CURRENCY_DECIMALS.put("0340", 2);
        CURRENCY_DECIMALS.put("0344", 2);
        CURRENCY_DECIMALS.put("0348", 2);
        CURRENCY_DECIMALS.put("0356", 2);
        CURRENCY_DECIMALS.put("0360", 2);
        CURRENCY_DECIMALS.put("0364", 2);
        CURRENCY_DECIMALS.put("0376", 2);
        CURRENCY_DECIMALS.put("0388", 2);
        CURRENCY_DECIMALS.put("0398", 2);
        CURRENCY_DECIMALS.put("0404", 2);
        CURRENCY_DECIMALS.put("0408", 2);
        CURRENCY_DECIMALS.put("0417", 2);
        CURRENCY_DECIMALS.put("0418", 2);
        CURRENCY_DECIMALS.put("0422", 2);
        CURRENCY_DECIMALS.put("0426", 2);
        CURRENCY_DECIMALS.put("0428", 2);
        CURRENCY_DECIMALS.put("0430", 2);
        CURRENCY_DECIMALS.put("0440", 2);
        CURRENCY_DECIMALS.put("0446", 2);
        CURRENCY_DECIMALS.put("0454", 2);
        CURRENCY_DECIMALS.put("0458", 2);
        CURRENCY_DECIMALS.put("0462", 2);
        CURRENCY_DECIMALS.put("0478", 2);
        CURRENCY_DECIMALS.put("0480", 2);
        CURRENCY_DECIMALS.put("0484", 2);
        CURRENCY_DECIMALS.put("0496", 2);
        CURRENCY_DECIMALS.put("0498", 2);
        CURRENCY_DECIMALS.put("0504", 2);
        CURRENCY_DECIMALS.put("0516", 2);
        CURRENCY_DECIMALS.put("0524", 2);
        CURRENCY_DECIMALS.put("0532", 2);
        CURRENCY_DECIMALS.put("0533", 2);
        CURRENCY_DECIMALS.put("0554", 2);
        CURRENCY_DECIMALS.put("0558", 2);
        CURRENCY_DECIMALS.put("0566", 2);
        CURRENCY_DECIMALS.put("0578", 2);
        CURRENCY_DECIMALS.put("0586", 2);
        CURRENCY_DECIMALS.put("0590", 2);
        CURRENCY_DECIMALS.put("0598", 2);
        CURRENCY_DECIMALS.put("0604", 2);
        CURRENCY_DECIMALS.put("0608", 2);
        CURRENCY_DECIMALS.put("0634", 2);
        CURRENCY_DECIMALS.put("0643", 2);
        CURRENCY_DECIMALS.put("0654", 2);
        CURRENCY_DECIMALS.put("0678", 2);
        CURRENCY_DECIMALS.put("0682", 2);
        CURRENCY_DECIMALS.put("0690", 2);
        CURRENCY_DECIMALS.put("0694", 2);
        CURRENCY_DECIMALS.put("0702", 2);
        CURRENCY_DECIMALS.put("0706", 2);
        CURRENCY_DECIMALS.put("0710", 2);
        CURRENCY_DECIMALS.put("0728", 2);
        CURRENCY_DECIMALS.put("0748", 2);
        CURRENCY_DECIMALS.put("0752", 2);
        CURRENCY_DECIMALS.put("0756", 2);
        CURRENCY_DECIMALS.put("0760", 2);
        CURRENCY_DECIMALS.put("0764", 2);
        CURRENCY_DECIMALS.put("0776", 2);
        CURRENCY_DECIMALS.put("0780", 2);
        CURRENCY_DECIMALS.put("0784", 2);
        CURRENCY_DECIMALS.put("0807", 2);
        CURRENCY_DECIMALS.put("0818", 2);
        CURRENCY_DECIMALS.put("0826", 2);
        CURRENCY_DECIMALS.put("0834", 2);
        CURRENCY_DECIMALS.put("0840", 2);
        CURRENCY_DECIMALS.put("0858", 2);
        CURRENCY_DECIMALS.put("0860", 2);
        CURRENCY_DECIMALS.put("0882", 2);
        CURRENCY_DECIMALS.put("0886", 2);
        CURRENCY_DECIMALS.put("0901", 2);
        CURRENCY_DECIMALS.put("0931", 2);
        CURRENCY_DECIMALS.put("0932", 2);
        CURRENCY_DECIMALS.put("0934", 2);
        CURRENCY_DECIMALS.put("0936", 2);
        CURRENCY_DECIMALS.put("0937", 2);
        CURRENCY_DECIMALS.put("0938", 2);
        CURRENCY_DECIMALS.put("0941", 2);
        CURRENCY_DECIMALS.put("0943", 2);
        CURRENCY_DECIMALS.put("0944", 2);
        CURRENCY_DECIMALS.put("0946", 2);
        CURRENCY_DECIMALS.put("0947", 2);
        CURRENCY_DECIMALS.put("0948", 2);
        CURRENCY_DECIMALS.put("0949", 2);
        CURRENCY_DECIMALS.put("0951", 2);
        CURRENCY_DECIMALS.put("0967", 2);
        CURRENCY_DECIMALS.put("0968", 2);
        CURRENCY_DECIMALS.put("0969", 2);
        CURRENCY_DECIMALS.put("0970", 2);
        CURRENCY_DECIMALS.put("0971", 2);
        CURRENCY_DECIMALS.put("0972", 2);
        CURRENCY_DECIMALS.put("0973", 2);
        CURRENCY_DECIMALS.put("0975", 2);
        CURRENCY_DECIMALS.put("0976", 2);
        CURRENCY_DECIMALS.put("0977", 2);
        CURRENCY_DECIMALS.put("0978", 2);
        CURRENCY_DECIMALS.put("0979", 2);
        CURRENCY_DECIMALS.put("0980", 2);
        CURRENCY_DECIMALS.put("0981", 2);
        CURRENCY_DECIMALS.put("0984", 2);
        CURRENCY_DECIMALS.put("0985", 2);
        CURRENCY_DECIMALS.put("0986", 2);
        CURRENCY_DECIMALS.put("0997", 2);
        CURRENCY_DECIMALS.put("0998", 2);

        // currencies with 3 decimals
        CURRENCY_DECIMALS.put("0048", 3);
        CURRENCY_DECIMALS.put("0368", 3);
        CURRENCY_DECIMALS.put("0400", 3);
        CURRENCY_DECIMALS.put("0414", 3);
        CURRENCY_DECIMALS.put("0434", 3);
        CURRENCY_DECIMALS.put("0512", 3);
        CURRENCY_DECIMALS.put("0788", 3);
    }

    /**
     * Uppercase digit table, so bytesToHex output is always uppercase even when the input hex was
     * lowercase.
     */
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two characters per byte, high nibble first, so the result is exactly twice the byte
     * count long; an empty array gives an empty string.
     */
    protected static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++ ) {
            // Masking stops sign extension: (byte)0xAB is -85, and v becomes 171, which gives 'A'
            // then 'B'.
            int v = bytes[i] & 0xFF;
            // i << 1 is the output position 2*i; the high nibble goes there and the low nibble at
            // 2*i+1.
            chars[i << 1] = HEX_DIGITS[v >>> 4];
            chars[(i << 1) + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Reads the string two characters at a time into one byte each, so "0A1F" gives {0x0A, 0x1F}.
     * With an odd length, the last charAt(i + 1) runs past the end and throws
     * StringIndexOutOfBoundsException.
     */
    protected static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first character supplies the high four bits and the second the low four; the sum
            // is cast to byte, so "FF" becomes -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns false for null, empty or odd-length strings before any parsing, because hexToBytes
     * would throw on an odd length.
     */
    private static boolean isValidHex(String testString) {
        if (testString == null || testString.length() == 0 || testString.length() % 2 != 0)
            return false;
        try {
            // Only the exception matters here; the decoded bytes are discarded.
            hexToBytes(testString);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * @param valueObject The object to encode.
     * @param type The type of the object, supported types are: byte[], {@link CardReaderBase.SwipeMode}, {@link Integer}, {@link CardReaderBase.CharacterClass[]}, {@link Boolean}, {@link String}.
     * @return the hex string of the value, or null if the value cannot be encoded as the given type
     */
    private static <T> String encodeValue(Object valueObject, Class<T> type) {
        // Chooses the encoding from the requested type, then checks the runtime type of the value.
        // A value whose type does not fit its branch falls through to the final null.
        if (type == byte[].class) {
            if (valueObject instanceof String) {
                String valueStr = (String) valueObject;
                // Left-pads hex strings to whole bytes, so "ABC" becomes "0ABC". An empty string
                // stays empty and then fails isValidHex.
                while (valueStr.length() % 2 != 0)
                    valueStr = "0" + valueStr;
                if (!isValidHex(valueStr))
                    return null;
                return valueStr;
            } else if (valueObject instanceof byte[])
                return bytesToHex((byte[]) valueObject);
        } else if (type == CardReaderBase.SwipeMode.class) {
            if (valueObject instanceof CardReaderBase.SwipeMode) {
                CardReaderBase.SwipeMode valueSwipeMode = (CardReaderBase.SwipeMode) valueObject;
                String hexString;
                // Each swipe mode becomes a one-byte code. Any enum constant not listed returns
                // null rather than an empty value.
                switch (valueSwipeMode) {
                    case SWIPE_OR_INSERT:
                        hexString = "03";
                        break;
                    case SWIPE:
                        hexString = "01";
                        break;
                    case INSERT:
                        hexString = "02";
                        break;
                    case TAP:
                        hexString = "04";
                        break;
                    default:
                        return null;
                }

                return hexString;
            }
        } else if (type == Integer.class) {
            int valueInt;
            // A non-numeric string throws NumberFormatException straight out of this method and
            // its callers; it is not turned into null.
            if (valueObject instanceof String)
                valueInt = Integer.parseInt((String) valueObject);
            else if (valueObject instanceof Integer)
                valueInt = (Integer) valueObject;
            else
                return null;
            // Negative numbers are refused because Integer.toHexString would give their 32-bit
            // two's-complement form.
            if (valueInt < 0)
                return null;
            // Produces lowercase hex padded to whole bytes: 255 gives "ff", 256 gives "100" and
            // then "0100", and 0 gives "00".
            String valueStr = Integer.toHexString(valueInt);
            while (valueStr.length() % 2 != 0)
                valueStr = "0" + valueStr;
            return valueStr;
        } else if (type == CardReaderBase.CharacterClass[].class) {
            if (valueObject instanceof CardReaderBase.CharacterClass[]) {
                CardReaderBase.CharacterClass[] valueCharacterClass = (CardReaderBase.CharacterClass[]) valueObject;
                String valueStr = "";
                // Concatenates the hex code looked up in CodeMapping.codes for each class in array
                // order. The round trip through hexToBytes and bytesToHex normalises each code to
                // uppercase.
                for (int i = 0; i < valueCharacterClass.length; i++)
                    valueStr += bytesToHex(hexToBytes(CodeMapping.codes.get(valueCharacterClass[i])));
                // An empty array produces no bytes and is rejected, so a DF32 TLV is never built
                // with zero length.
                if (valueStr.equals(""))
                    return null;
                return valueStr;
            }
        } else if (type == Boolean.class) {
            if (valueObject instanceof String) {
                try {
                    // parseBoolean treats any string other than a case-insensitive "true" as
                    // false, so "yes" encodes as "00".
                    return Boolean.parseBoolean((String) valueObject) ? "01" : "00";
                } catch (Exception e) {
                    return null;
                }
            } else if (valueObject instanceof Boolean)
                return (Boolean) valueObject ? "01" : "00";
        } else if (type == String.class) {
            // Strings pass through unchanged; no hex or length check is done for this type.
            if (valueObject instanceof String)
                return (String) valueObject;
        }

        // Reached when the value's runtime type fits no branch, or when the requested type is not
        // one of the six handled here.
        return null;
    }

    private static String encodeLength(int length) {
        // Lengths below 0x80 are a single byte; longer ones get a 0x8N prefix, N being the count of length bytes
        String hexString = Integer.toString(length, 16);
        while (hexString.length() % 2 != 0)
            hexString = "0" + hexString;
        // Example: 200 gives "c8", which is at least 0x80, so one length byte is counted and "81"
        // is prefixed, giving "81c8". 300 gives "012c" with prefix "82", giving "82012c". 5 stays
        // "05".
        if (length >= 0x80) {
            int bytesCount = (hexString.length() / 2);
            bytesCount |= 0x80;
            hexString = Integer.toString(bytesCount, 16) + hexString;
        }
        return hexString;
    }

    /**
     * Builds one TLV whose value encoding depends on the tag passed in the second argument,
     * compared case-insensitively. The tag text is copied into the output exactly as given, and an
     * unlisted tag returns null.
     */
    protected static String buildTlv(Object params, String string) {
        String paramsStr = null;
        // Swipe-mode tag: the value must be a CardReaderBase.SwipeMode, encoded as a one-byte
        // code.
        if (string.equalsIgnoreCase("DF0E")) {
            paramsStr = encodeValue(params, CardReaderBase.SwipeMode.class);
            if (paramsStr == null)
                return null;
        } else if (string.equalsIgnoreCase("DF65") ||
                string.equalsIgnoreCase("DF60") ||
                string.equalsIgnoreCase("DF68") ||
                string.equalsIgnoreCase("DF67") ||
                string.equalsIgnoreCase("DF61") ||
                string.equalsIgnoreCase("DF64") ||
                string.equalsIgnoreCase("DF62") ||
                string.equalsIgnoreCase("DF63")) {
            // Accepts a String or an Integer. A non-numeric string throws NumberFormatException
            // instead of returning null.
            int integerParam;
            if (params instanceof String)
                integerParam = Integer.parseInt((String) params);
            else if (params instanceof Integer)
                integerParam = (Integer) params;
            else
                return null;
            if (integerParam < 0)
                return null;
            // The decimal digits are used directly as hex characters, so 30 becomes "0030" and the
            // TLV is tag + "02" + "0030".
            paramsStr = String.valueOf(integerParam);
            while (paramsStr.length() < 4)
                paramsStr = "0" + paramsStr;
            // Values above 9999 need five digits and are refused, because this tag group carries
            // exactly two bytes.
            if (paramsStr.length() > 4)
                return null;
        } else if (string.equalsIgnoreCase("DF8234")) {
            // Same decimal-digit encoding as the group above, but with a one-byte value: 5 gives
            // "05" and 100 is refused.
            int integerParam;
            if (params instanceof String)
                integerParam = Integer.parseInt((String) params);
            else if (params instanceof Integer)
                integerParam = (Integer) params;
            else
                return null;
            if (integerParam < 0)
                return null;
            paramsStr = String.valueOf(integerParam);
            while (paramsStr.length() < 2)
                paramsStr = "0" + paramsStr;
            if (paramsStr.length() > 2)
                return null;
        } else if (string.equalsIgnoreCase("DF39")) {
            // Unlike the decimal-digit tags, this value is real hex: 300 gives "012c". Anything
            // above 0xFFFF is longer than four characters and is refused.
            paramsStr = encodeValue(params, Integer.class);
            if (paramsStr == null)
                return null;
            if (paramsStr.length() > 4)
                return null;
            // Pads to a fixed two bytes, so 5 ("05") becomes "0005".
            while (paramsStr.length() < 4)
                paramsStr = "0" + paramsStr;
        } else if (string.equalsIgnoreCase("DF8236") ||
                string.equalsIgnoreCase("DF826C") ||
                string.equalsIgnoreCase("DF826D") ||
                string.equalsIgnoreCase("DF8235")) {
            // The string is inserted as given, and its length byte is half its character count, so
            // the caller must supply even-length hex.
            paramsStr = encodeValue(params, String.class);
        } else if (string.equalsIgnoreCase("DF32")) {
            // A null encoding, from a wrong type or an empty array, leaves paramsStr null, so the
            // final check returns null.
            paramsStr = encodeValue(params, CardReaderBase.CharacterClass[].class);
        } else if (string.equalsIgnoreCase("DF14") ||
                string.equalsIgnoreCase("DF21") ||
                string.equalsIgnoreCase("CA") ||
                string.equalsIgnoreCase("DF824B") ||
                string.equalsIgnoreCase("9F22") ||
                string.equalsIgnoreCase("DF824F") ||
                string.equalsIgnoreCase("DF824D") ||
                string.equalsIgnoreCase("DF824A") ||
                string.equalsIgnoreCase("DF824E") ||
                string.equalsIgnoreCase("DF8250") ||
                string.equalsIgnoreCase("DF8254") ||
                string.equalsIgnoreCase("DF8255") ||
                string.equalsIgnoreCase("DF8256") ||
                string.equalsIgnoreCase("DF5C") ||
                string.equalsIgnoreCase("DF1E") ||
                string.equalsIgnoreCase("DF1D") ||
                string.equalsIgnoreCase("DF827D")) {
            // Accepts either a hex string or a byte array; strings are left-padded to whole bytes.
            paramsStr = encodeValue(params, byte[].class);
            // An empty byte array encodes to "", which would give a zero-length value, so it is
            // rejected here.
            if (paramsStr != null && paramsStr.length() == 0)
                return null;
        }
        // The length is counted in bytes, half the hex character count, before encodeLength
        // formats it.
        if (paramsStr != null)
            return string + encodeLength(paramsStr.length() / 2) + paramsStr;
        else
            return null;
    }

    // The {@link String} representation of {@link Float}, {@link Double}, {@link Short} and {@link Integer} should follow the given decimals in the CURRENCY_DECIMALS
    protected static String buildAmountTlv(Object amount, Object otherAmount, Object currencyCode, Object transactionType) {
        // Output is 9F02 (padded amount), 9F03 (padded other amount), 5F2A (currency code), 5F36
        // (decimal count) and 9C (transaction code), concatenated in that order. Any failed check
        // returns null and leaves nothing partial.
        String tlv = "";

        // Both amounts may be null and then default to zero, but a currency code and a transaction
        // type are required.
        if (currencyCode == null || transactionType == null)
            return null;

        String amountStr = "";
        if (amount != null) {
            // String.valueOf gives the text that is validated later. Commas become dots, so
            // "12,50" reads as "12.50". Doubles that print in exponent form, such as 1.0E7, later
            // fail the pattern.
            if (amount instanceof Float || amount instanceof Double || amount instanceof Short || amount instanceof Integer || amount instanceof Long || amount instanceof String)
                amountStr = String.valueOf(amount).replaceAll(",", ".");
            else
                return null;
        }
        String otherAmountStr = "";
        if (otherAmount != null) {
            if (otherAmount instanceof Float || otherAmount instanceof Double || otherAmount instanceof Short || otherAmount instanceof Integer || otherAmount instanceof Long || otherAmount instanceof String)
                otherAmountStr = String.valueOf(otherAmount).replaceAll(",", ".");
            else
                return null;
        }

        String currencyCodeStr = "";
        // A byte array is hex-encoded, so {0x08, 0x40} becomes "0840". A string is taken as it is.
        if (currencyCode instanceof String || currencyCode instanceof byte[]) {
            if (currencyCode instanceof String)
                currencyCodeStr = (String) currencyCode;
            else if (currencyCode instanceof byte[])
                currencyCodeStr = Crypto.bytesToHex((byte[]) currencyCode);
        } else
            return null;

        // Codes over four characters are refused, and shorter ones are left-padded, so "840"
        // becomes "0840" before the table lookup.
        if (currencyCodeStr.length() > 4)
            return null;
        while (currencyCodeStr.length() < 4)
            currencyCodeStr = "0" + currencyCodeStr;
        if (!isValidHex(currencyCodeStr))
            return null;

        String transactionTypeStr;
        CardReaderBase.TransactionType transactionTypeType;
        // Any object that is not a CardReaderBase.TransactionType, including other enum types, is
        // refused.
        if (transactionType instanceof CardReaderBase.TransactionType) {
            transactionTypeType = (CardReaderBase.TransactionType) transactionType;
        } else
            return null;

        // A missing amount becomes "0" so that it still matches the pattern and pads to all zeros.
        if (amountStr.equals(""))
            amountStr = "0";
        if (otherAmountStr.equals(""))
            otherAmountStr = "0";

        // Validate the amounts against the decimals of the currency
        if (CURRENCY_DECIMALS.containsKey(currencyCodeStr)) {
            String matchString;
            int currencyDecimals = CURRENCY_DECIMALS.get(currencyCodeStr);
            // With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, so at most twelve digits in
            // total. With 3 it allows 9 integer digits; with 0 it allows 12 digits and no dot.
            if (currencyDecimals > 0) {
                // define the regex which corresponds with the decimals of the currency code
                matchString = "\\d{1," + (12 - currencyDecimals) + "}(\\.\\d{1," + currencyDecimals + "})?";
            } else
                matchString = "\\d{1,12}";
            // Both amounts must match, so "12.345" fails for a two-decimal currency, as do signs
            // and leading dots.
            if (!Pattern.matches(matchString, amountStr))
                return null;
            if (!Pattern.matches(matchString, otherAmountStr))
                return null;

            // Parsing is safe after the pattern check; the doubles are used only for the zero
            // tests below.
            double amountDouble = Double.parseDouble(amountStr);
            double otherAmountDouble = Double.parseDouble(otherAmountStr);

            // Purchase-like types need a positive main amount, CASHBACK needs a positive other
            // amount, and the remaining types, such as INQUIRY, accept zeros.
            if (((transactionTypeType == CardReaderBase.TransactionType.GOODS) ||
                    (transactionTypeType == CardReaderBase.TransactionType.SERVICES) ||
                    (transactionTypeType == CardReaderBase.TransactionType.TRANSFER) ||
                    (transactionTypeType == CardReaderBase.TransactionType.PAYMENT) ||
                    (transactionTypeType == CardReaderBase.TransactionType.REFUND))) {
                if (amountDouble <= 0)
                    return null;
            } else if ((transactionTypeType == CardReaderBase.TransactionType.CASHBACK)) {
                if (otherAmountDouble <= 0)
                    return null;
            }
        } else
            return null;

        // Keep padding the decimals after dot, in case of currency with more decimals, because the entering amount does not contain them
        String leftSide = "";
        String rightSide = "";
        // Splits at the dot so that the integer and fraction parts can be padded separately.
        int dotIndex = amountStr.indexOf(".");
        if (dotIndex != -1) {
            leftSide = amountStr.substring(0, dotIndex);
            rightSide = amountStr.substring(dotIndex + 1);
        } else
            leftSide = amountStr;
        // Example with 2 decimals: "12.5" gives left "0000000012" (10 digits) and right "50",
        // joined as "000000001250". That is twelve digits, so the length byte is "06".
        while (leftSide.length() < 12 - CURRENCY_DECIMALS.get(currencyCodeStr))
            leftSide = "0" + leftSide;
        while (rightSide.length() < CURRENCY_DECIMALS.get(currencyCodeStr))
            rightSide = rightSide + "0";
        // The dot is dropped, leaving digits only, which are written to the TLV as they stand.
        amountStr = leftSide + rightSide;

        // build TLV
        tlv += "9F02" + encodeLength(amountStr.length() / 2) + amountStr;

        // Both parts must be cleared, or a fraction left over from the main amount would carry
        // into the other amount when it has no dot.
        leftSide = "";
        rightSide = "";
        dotIndex = otherAmountStr.indexOf(".");
        if (dotIndex != -1) {
            leftSide = otherAmountStr.substring(0, dotIndex);
            rightSide = otherAmountStr.substring(dotIndex + 1);
        } else
            leftSide = otherAmountStr;
        // The same twelve-digit padding as the main amount; a zero other amount becomes twelve
        // zeros.
        while (leftSide.length() < 12 - CURRENCY_DECIMALS.get(currencyCodeStr))
            leftSide = "0" + leftSide;
        while (rightSide.length() < CURRENCY_DECIMALS.get(currencyCodeStr))
            rightSide = rightSide + "0";
        otherAmountStr = leftSide + rightSide;

        // build TLV
        tlv += "9F03" + encodeLength(otherAmountStr.length() / 2) + otherAmountStr;

        // The currency code is always four characters here, so its length byte is "02".
        tlv += "5F2A" + encodeLength(currencyCodeStr.length() / 2) + currencyCodeStr;

        // The decimal count goes through the integer encoder, so 2 becomes "02" and 0 becomes
        // "00".
        String currencyExponentStr = encodeValue(CURRENCY_DECIMALS.get(currencyCodeStr), Integer.class);
        tlv += "5F36" + encodeLength(currencyExponentStr.length() / 2) + currencyExponentStr;

        // Each known transaction type becomes a fixed one-byte code. An unlisted constant yields
        // an empty value, which is emitted as "9C00".
        if (transactionTypeType == CardReaderBase.TransactionType.GOODS) {
            transactionTypeStr = "04";
        } else if (transactionTypeType == CardReaderBase.TransactionType.SERVICES) {
            transactionTypeStr = "08";
        } else if (transactionTypeType == CardReaderBase.TransactionType.CASHBACK) {
            transactionTypeStr = "02";
        } else if (transactionTypeType == CardReaderBase.TransactionType.INQUIRY) {
            transactionTypeStr = "06";
        } else if (transactionTypeType == CardReaderBase.TransactionType.TRANSFER) {
            transactionTypeStr = "10";
        } else if (transactionTypeType == CardReaderBase.TransactionType.PAYMENT) {
            transactionTypeStr = "12";
        } else if (transactionTypeType == CardReaderBase.TransactionType.REFUND) {
            transactionTypeStr = "14";
        } else if (transactionTypeType == CardReaderBase.TransactionType.VOID) {
            transactionTypeStr = "5A";
        } else if (transactionTypeType == CardReaderBase.TransactionType.REVERSAL) {
            transactionTypeStr = "5B";
        } else
            transactionTypeStr = "";
        tlv += "9C" + encodeLength(transactionTypeStr.length() / 2) + transactionTypeStr;

        // Example result for 12.5, code "0840" and GOODS: 9F0206000000001250 9F0306000000000000
        // 5F2A020840 5F360102 9C0104, concatenated with no spaces.
        return tlv;
    }

    /**
     * Maps each class to the EmvConstants.CharacterSet constant of the same name, keeping array
     * order. A null array returns null.
     */
    protected static EmvConstants.CharacterSet[] convertCharacterSets(CardReaderBase.CharacterClass[] characterClasses) {
        if (characterClasses == null)
            return null;
        // The result has the same length as the input, so index z in the output matches index z in
        // the input.
        EmvConstants.CharacterSet[] characters = new EmvConstants.CharacterSet[characterClasses.length];
        for (int z = 0; z < characterClasses.length; z++) {
            switch (characterClasses[z]) {
                case A:
                    characters[z] = EmvConstants.CharacterSet.A;
                    break;
                case B:
                    characters[z] = EmvConstants.CharacterSet.B;
                    break;
                case C:
                    characters[z] = EmvConstants.CharacterSet.C;
                    break;
                case D:
                    characters[z] = EmvConstants.CharacterSet.D;
                    break;
                case E:
                    characters[z] = EmvConstants.CharacterSet.E;
                    break;
                case F:
                    characters[z] = EmvConstants.CharacterSet.F;
                    break;
                case G:
                    characters[z] = EmvConstants.CharacterSet.G;
                    break;
                case H:
                    characters[z] = EmvConstants.CharacterSet.H;
                    break;
                case I:
                    characters[z] = EmvConstants.CharacterSet.I;
                    break;
                case J:
                    characters[z] = EmvConstants.CharacterSet.J;
                    break;
                case K:
                    characters[z] = EmvConstants.CharacterSet.K;
                    break;
                case L:
                    characters[z] = EmvConstants.CharacterSet.L;
                    break;
                case M:
                    characters[z] = EmvConstants.CharacterSet.M;
                    break;
                case n:
                    characters[z] = EmvConstants.CharacterSet.n;
                    break;
                case O:
                    characters[z] = EmvConstants.CharacterSet.O;
                    break;
                case P:
                    characters[z] = EmvConstants.CharacterSet.P;
                    break;
                case Q:
                    characters[z] = EmvConstants.CharacterSet.Q;
                    break;
                case R:
                    characters[z] = EmvConstants.CharacterSet.R;
                    break;
                case S:
                    characters[z] = EmvConstants.CharacterSet.S;
                    break;
                case T:
                    characters[z] = EmvConstants.CharacterSet.T;
                    break;
                case U:
                    characters[z] = EmvConstants.CharacterSet.U;
                    break;
                case V:
                    characters[z] = EmvConstants.CharacterSet.V;
                    break;
                case W:
                    characters[z] = EmvConstants.CharacterSet.W;
                    break;
                case X:
                    characters[z] = EmvConstants.CharacterSet.X;
                    break;
                case Y:
                    characters[z] = EmvConstants.CharacterSet.Y;
                    break;
                case Z:
                    characters[z] = EmvConstants.CharacterSet.Z;
                    break;
                case RUPEE:
                    characters[z] = EmvConstants.CharacterSet.RUPEE;
                    break;
                case YEN:
                    characters[z] = EmvConstants.CharacterSet.YEN;
                    break;
                case POUND:
                    characters[z] = EmvConstants.CharacterSet.POUND;
                    break;
                case EURO:
                    characters[z] = EmvConstants.CharacterSet.EURO;
                    break;
                case WON:
                    characters[z] = EmvConstants.CharacterSet.WON;
                    break;
                case DIRHAM:
                    characters[z] = EmvConstants.CharacterSet.DIRHAM;
                    break;
                case RIYAL:
                    characters[z] = EmvConstants.CharacterSet.RIYAL;
                    break;
                case RIYAL_2:
                    characters[z] = EmvConstants.CharacterSet.RIYAL_2;
                    break;
                case DOLLAR:
                    characters[z] = EmvConstants.CharacterSet.DOLLAR;
                    break;
                case SPACE:
                    characters[z] = EmvConstants.CharacterSet.SPACE;
                    break;
                case SLASH_AND_DOT:
                    characters[z] = EmvConstants.CharacterSet.SLASH_AND_DOT;
                    break;
                case DOT:
                    characters[z] = EmvConstants.CharacterSet.DOT;
                    break;
                case YUAN:
                    characters[z] = EmvConstants.CharacterSet.YUAN;
                    break;
                default:
                    // One unmapped constant makes the whole conversion return null instead of a
                    // partial array.
                    return null;
            }
        }
        return characters;
    }

    /**
     * Maps a reader transaction type to the EmvConstants constant of the same name; null input, or
     * a constant without a case, gives null.
     */
    protected static EmvConstants.TransactionType convertTransactionCategory(CardReaderBase.TransactionType transactionType) {
        if (transactionType == null)
            return null;
        EmvConstants.TransactionType transactionCategory = null;
        switch (transactionType) {
            case GOODS:
                transactionCategory = EmvConstants.TransactionType.GOODS;
                break;
            case SERVICES:
                transactionCategory = EmvConstants.TransactionType.SERVICES;
                break;
            case CASHBACK:
                transactionCategory = EmvConstants.TransactionType.CASHBACK;
                break;
            case INQUIRY:
                transactionCategory = EmvConstants.TransactionType.INQUIRY;
                break;
            case TRANSFER:
                transactionCategory = EmvConstants.TransactionType.TRANSFER;
                break;
            case PAYMENT:
                transactionCategory = EmvConstants.TransactionType.PAYMENT;
                break;
            case REFUND:
                transactionCategory = EmvConstants.TransactionType.REFUND;
                break;
            case VOID:
                transactionCategory = EmvConstants.TransactionType.VOID;
                break;
            case REVERSAL:
                transactionCategory = EmvConstants.TransactionType.REVERSAL;
                break;
        }
        return transactionCategory;
    }

    /**
     * Maps each swipe mode to the EmvConstants.CardInterface of the same name; null input, or an
     * unlisted mode, gives null.
     */
    protected static EmvConstants.CardInterface convertEntryMode(CardReaderBase.SwipeMode inputMode) {
        if (inputMode == null)
            return null;
        EmvConstants.CardInterface outputCode = null;
        switch (inputMode) {
            case SWIPE_OR_INSERT:
                outputCode = EmvConstants.CardInterface.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                outputCode = EmvConstants.CardInterface.SWIPE;
                break;
            case INSERT:
                outputCode = EmvConstants.CardInterface.INSERT;
                break;
            case TAP:
                outputCode = EmvConstants.CardInterface.TAP;
                break;
        }
        return outputCode;
    }

    /**
     * Maps an EmvConstants.TlvResult to the CardReaderBase.ChipResult of the same name; null
     * input, or an unlisted result, gives null.
     */
    protected static CardReaderBase.ChipResult convertResultCode(EmvConstants.TlvResult tlvResult) {
        if (tlvResult == null)
            return null;
        CardReaderBase.ChipResult chipResult = null;
        switch (tlvResult) {
            case SUCCESS:
                chipResult = CardReaderBase.ChipResult.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                chipResult = CardReaderBase.ChipResult.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                chipResult = CardReaderBase.ChipResult.LENGTH_INCORRECT;
                break;
            case TLV_INCORRECT:
                chipResult = CardReaderBase.ChipResult.TLV_INCORRECT;
                break;
            case TAG_INCORRECT:
                chipResult = CardReaderBase.ChipResult.TAG_INCORRECT;
                break;
            case BOOTLOADER_NOT_SUPPORT:
                chipResult = CardReaderBase.ChipResult.BOOTLOADER_NOT_SUPPORT;
                break;
            case TAG_NOT_ALLOWED_TO_CHANGE:
                chipResult = CardReaderBase.ChipResult.TAG_NOT_ALLOWED_TO_CHANGE;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                chipResult = CardReaderBase.ChipResult.USER_DEFINED_DATA_NOT_ENALBLED;
                break;
            case TAG_NOT_WRITTEN_CORRECTLY:
                chipResult = CardReaderBase.ChipResult.TAG_NOT_WRITTEN_CORRECTLY;
                break;
        }
        return chipResult;
    }
}
