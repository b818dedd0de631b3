package com.ralnenor.models;

/**
 * The SDK's error kinds; each gives its {@link ValvoNixError}.
 */
public enum ValvoNixErrors {
    VALVONIX_GENERAL_ERROR(ValvoNixError.VALVONIX_GENERAL_ERROR),
    ACCOUNT_TOKEN_NOT_SET(ValvoNixError.ACCOUNT_TOKEN_NOT_SET),
    API_KEY_NOT_SET(ValvoNixError.API_KEY_NOT_SET),
    CARD_NUMBER_NOT_VALID(ValvoNixError.CARD_NUMBER_NOT_VALID),
    DEVICE_NOT_SUPPORTED(ValvoNixError.DEVICE_NOT_SUPPORTED),
    DEVICE_TIMEOUT(ValvoNixError.DEVICE_TIMEOUT),
    CHARGE_TOKEN_MISSING(ValvoNixError.CHARGE_TOKEN_MISSING),
    TRANSACTION_ERROR(ValvoNixError.TRANSACTION_ERROR),
    TRANSACTION_AMOUNT_CANNOT_BE_ZERO(ValvoNixError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO),
    CHARGE_NOT_CAPTURED(ValvoNixError.CHARGE_NOT_CAPTURED),
    READER_BUSY(ValvoNixError.READER_BUSY),
    EMV_READER_NOT_CONNECTED(ValvoNixError.EMV_READER_NOT_CONNECTED),
    SWIPE_ERROR(ValvoNixError.SWIPE_ERROR),
    SWIPE_TIMEOUT(ValvoNixError.SWIPE_TIMEOUT),
    SWIPE_INVALID(ValvoNixError.SWIPE_INVALID),
    AMOUNT_NOT_INCLUDED(ValvoNixError.AMOUNT_NOT_INCLUDED),
    DIP_NOT_SUPPORTED(ValvoNixError.DIP_NOT_SUPPORTED),
    UNKNOWN_ERROR(ValvoNixError.UNKNOWN_ERROR),
    BAD_RESPONSE_FROM_SERVER(ValvoNixError.BAD_RESPONSE_FROM_SERVER);

    private final ValvoNixError error;

    ValvoNixErrors(ValvoNixError error) {
        this.error = error;
    }

    public ValvoNixError getError() {
        return error;
    }
}
