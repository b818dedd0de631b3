package com.bbpos.emvswipe;

/** How EMV processing starts (obfuscated {@code com.bbpos.emvswipe.h}). */
public enum StartMode {
    START, START_WITH_FORCE_ONLINE
}
