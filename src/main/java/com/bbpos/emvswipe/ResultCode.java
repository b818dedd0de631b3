package com.bbpos.emvswipe;

/** Success or failure of a reader operation (obfuscated {@code com.bbpos.emvswipe.q}). */
public enum ResultCode {
    SUCCESS, FAIL
}
