package com.bbpos.emvswipe;

/** Result of a terminal setting read or update (obfuscated {@code com.bbpos.emvswipe.r}). */
public enum TlvResult {
    SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT
}
