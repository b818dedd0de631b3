package com.ralnenor.models;

/**
 * The possible EMV messages
 */
public enum CFEMVMessage {
    /**
     * The amount was accepted
     */
    AMOUNT_OK(0x01, "Amount ok"),

    /**
     * The application is blocked
     */
    APPLICATION_BLOCKED(0x01, "Application blocked"),

    /**
     * Authorization approved
     */
    APPROVED(0x02, "Approved"),

    /**
     * Call the card issuer
     */
    CALL_BANK(0x03, "Call issuer"),

    /**
     * CAPK failure
     */
    CAPK_FAIL(0x04, "CAPK failure"),

    /**
     * The card is blocked
     */
    CARD_BLOCKED(0x05, "Card blocked"),

    /**
     * An error occurred with the card
     */
    CARD_ERROR(0x06, "Card error"),

    /**
     * The card is not supported
     */
    CARD_NOT_SUPPORTED(0x07, "Card not supported"),

    /**
     * Clear the display
     */
    CLEAR_DISPLAY(0x08, ""),

    /**
     * You encountered a condition that was not satisfied.
     */
    CONDITIONS_NOT_SATISFIED(0x09, "Conditions not satisfied"),

    /**
     * Card declined
     */
    DECLINED(0x0A, "Declined"),

    /**
     * An Error occurred with the hardware
     */
    DEVICE_ERROR(0x0B, "Device error"),

    /**
     * Please dip or swipe the card
     */
    DIP_OR_SWIPE(0x0C, "Dip or swipe card"),

    /**
     * Please enter an amount
     */
    ENTER_AMOUNT(0x0D, "Enter transaction amount"),

    /**
     * Please enter PIN
     */
    ENTER_PIN(0x0E, "Enter PIN"),

    /**
     * Card removed
     */
    ICC_CARD_REMOVED(0x0F, "Card removed"),

    /**
     * Incorrect PIN was entered
     */
    INCORRECT_PIN(0x10, "Incorrect PIN entered"),

    /**
     * Please insert card
     */
    INSERT_CARD(0x11, "Dip card"),

    /**
     * The chip data is invalid
     */
    INVALID_ICC_DATA(0x12, "Invalid chip data"),

    /**
     * The chip data is missing
     */
    MISSING_DATA(0x13, "Missing chip data"),

    /**
     * The terminal could not determine an appropriate EMV type card to use.
     */
    NO_EMV_APP(0x14, "No compatible EMV app found"),

    /**
     * The card was not accepted
     */
    NOT_ACCEPTED(0x15, "Not accepted"),

    /**
     * The card is not a chip card
     */
    NOT_ICC(0x16, "Not a chip card"),

    /**
     * Online processing is required
     */
    ONLINE_REQUIRED(0x17, "Online processing required"),

    /**
     * The PIN was accepted
     */
    PIN_OK(0x18, "PIN accepted"),

    /**
     * Please wait
     */
    PLEASE_WAIT(0x19, "Please wait"),

    /**
     * Present only one card
     */
    PRESENT_ONLY_ONE_CARD(0x1A, "Present one card only"),

    /**
     * Processing
     */
    PROCESSING(0x1B, "Processing"),

    /**
     * An error occurred processing
     */
    PROCESSING_ERROR(0x1C, "Error processing transaction"),

    /**
     * Please remove the card
     */
    REMOVE_CARD(0x1D, "Remove card"),

    /**
     * Setting the amount was cancelled or timed out
     */
    SET_AMOUNT_CANCEL_OR_TIMEOUT(0x1E, "Set amount cancelled"),

    /**
     * The transaction was terminated
     */
    TERMINATED(0x1F, "Transaction terminated"),

    /**
     * The transaction was cancelled
     */
    TRANSACTION_CANCELLED(0x20, "Transaction cancelled"),

    /**
     * Please try again
     */
    TRY_AGAIN(0x21, "Try again"),

    /**
     * Remove the card and dip it again
     */
    TRY_DIP_AGAIN(0x22, "Remove card and dip again"),

    /**
     * Swipe the card again
     */
    TRY_SWIPE_AGAIN(0x23, "Swipe card again"),

    /**
     * An unknown error occurred somewhere
     */
    UNKNOWN(0x24, "Unknown error occurred"),

    /**
     * Use the chip reader
     */
    USE_CHIP_READER(0x25, "Dip card"),

    /**
     * Use the magnetic stripe reader
     */
    USE_MAG_READER(0x26, "Swipe card"),

    /**
     * Welcome message
     */
    WELCOME(0x27, "Welcome");

    /**
     * Codes are not unique: AMOUNT_OK and APPLICATION_BLOCKED both carry 0x01. A code alone cannot
     * tell which constant was meant, so compare the constants themselves.
     */
    private final int code;

    /**
     * Display text for the message. It is not unique either: INSERT_CARD and USE_CHIP_READER both
     * read "Dip card", and CLEAR_DISPLAY carries an empty string.
     */
    private final String message;

    /**
     * Enum constructors run once per constant while the class initializes; both fields are final
     * after that.
     */
    CFEMVMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return the message code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * @return the message text
     */
    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // The code prints in decimal, not hex. For example, DECLINED (0x0A) gives "10: Declined"
        // and CLEAR_DISPLAY gives "8: " with nothing after the separator. Output for codes from
        // 0x0A up no longer matches the hex literals above.
        return this.code + ": " + this.message;
    }
}
