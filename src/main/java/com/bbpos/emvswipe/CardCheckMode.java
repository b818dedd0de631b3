package com.bbpos.emvswipe;

/**
 * Which card entries a card check waits for; WalkerReader holds it as the obfuscated
 * {@code com.bbpos.emvswipe.e}. The byte sent with the check card command is the ordinal.
 */
public enum CardCheckMode {
    SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
