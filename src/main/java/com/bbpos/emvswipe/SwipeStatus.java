package com.bbpos.emvswipe;

/**
 * Result of a card check (obfuscated {@code com.bbpos.emvswipe.f}). The ordinal is the status byte
 * of the reader's 0x7B reply, as DeviceResponseHandler reads it.
 */
public enum SwipeStatus {
    NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD
}
