/*
 * An error value made of a message and an int code, with shared constants that the payment
 * operations hand to their failure callbacks. Codes are grouped: 1200s for setup and general
 * errors, 1300s for transactions, 1400s for reader and input, 1500s for decline and connectivity,
 * plus the HTTP-style 500 and 520. Errors can also be built from server replies, as cashCharge
 * does. The class does not override equals, so such errors are never equal to a constant, and
 * callers should compare getCode.
 */
package com.ralnenor.models;

public class ValvoNixError {

    public static final ValvoNixError VALVONIX_GENERAL_ERROR = new ValvoNixError("ValvoNix Error", 1200);
    public static final ValvoNixError ACCOUNT_TOKEN_NOT_SET = new ValvoNixError("Account Token not set", 1201);
    public static final ValvoNixError API_KEY_NOT_SET = new ValvoNixError("Api Key not set", 1202);
    public static final ValvoNixError CARD_NUMBER_NOT_VALID = new ValvoNixError("Card Number invalid", 1203);
    public static final ValvoNixError DEVICE_NOT_SUPPORTED = new ValvoNixError("Device not supported", 1204);
    public static final ValvoNixError DEVICE_TIMEOUT = new ValvoNixError("Reader connection timeout", 1205);
    public static final ValvoNixError CHARGE_TOKEN_MISSING = new ValvoNixError("Charge token missing", 1206);

    // Transaction errors
    public static final ValvoNixError TRANSACTION_ERROR = new ValvoNixError("Transaction Error", 1300);
    public static final ValvoNixError TRANSACTION_AMOUNT_CANNOT_BE_ZERO = new ValvoNixError("Transaction Amount cannot be zero", 1301);
    public static final ValvoNixError CHARGE_NOT_REFUNDED = new ValvoNixError("Charge not refunded", 1302);
    public static final ValvoNixError CHARGE_NOT_CAPTURED = new ValvoNixError("Charge not captured", 1303);
    public static final ValvoNixError CHARGE_NOT_VOIDED = new ValvoNixError("Charge not voided", 1304);
    public static final ValvoNixError CURRENCY_NOT_SUPPORTED = new ValvoNixError("Currency not supported", 1305);
    public static final ValvoNixError TOKENIZATION_NOT_SUPPORTED = new ValvoNixError("Tokenization not supported for this card", 1306);

    /**
     * Reader and input errors; AMOUNT_NOT_INCLUDED sits in this range and is returned by
     * cashCharge when the amount map is null.
     */
    public static final ValvoNixError READER_ERROR = new ValvoNixError("Reader error", 1400);
    public static final ValvoNixError READER_BUSY = new ValvoNixError("Reader busy", 1401);
    public static final ValvoNixError EMV_READER_NOT_CONNECTED = new ValvoNixError("EMV Reader not connected", 1402);
    public static final ValvoNixError CRC_ERROR = new ValvoNixError("CRC Error", 1403);
    public static final ValvoNixError SWIPE_ERROR = new ValvoNixError("Swipe error", 1404);
    public static final ValvoNixError SWIPE_TIMEOUT = new ValvoNixError("Swipe timeout", 1405);
    public static final ValvoNixError SWIPE_INVALID = new ValvoNixError("Swipe invalid", 1406);
    public static final ValvoNixError AMOUNT_NOT_INCLUDED = new ValvoNixError("Amount not included", 1407);
    public static final ValvoNixError UNENCRYPTED_READER = new ValvoNixError("Unencrypted reader", 1408);
    public static final ValvoNixError UNABLE_TO_READ_VALID_CREDIT_CARD_DATA = new ValvoNixError("Unable to read valid credit card data", 1409);
    public static final ValvoNixError DIP_NOT_SUPPORTED = new ValvoNixError("Dip not supported", 1410);


    /**
     * These two use HTTP-style codes rather than the 1xxx scheme; UNKNOWN_ERROR is sent when a
     * signature request succeeds without a body.
     */
    public static final ValvoNixError UNKNOWN_ERROR = new ValvoNixError("Unknown error", 520);
    public static final ValvoNixError BAD_RESPONSE_FROM_SERVER = new ValvoNixError("Bad response from server", 500);

    public static final ValvoNixError DECLINED = new ValvoNixError("Declined", 1500);
    public static final ValvoNixError COMMUNCATION_ERROR = new ValvoNixError("Communication error", 1501);

    public static final ValvoNixError NO_INTERNET_CONNECTION = new ValvoNixError("No Internet connection", 1502);

    /**
     * Private with no setters, so a constant's message and code cannot be changed through this
     * class.
     */
    private String message;
    private int code;

    public ValvoNixError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives, for example, "1303: Charge not captured", the form Charge writes to its log.
        return code + ": " + message;
    }

}
