package com.bbpos.emvswipe;

/** Status of a contactless data exchange (obfuscated {@code com.bbpos.emvswipe.o}). */
public enum ResponseStatus {
    SUCCESS, NOT_YET_POWER_ON, NO_RESPONSE
}
