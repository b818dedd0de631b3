package com.bbpos.emvswipe;

/**
 * Outcome of an EMV transaction (obfuscated {@code com.bbpos.emvswipe.s}). Status bytes 0 to 13 of
 * the 0x11 reply are the ordinals up to APPLICATION_BLOCKED; 20 is ICC_CARD_REMOVED.
 */
public enum EmvStatus {
    APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED,
    MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED,
    ICC_CARD_REMOVED
}
