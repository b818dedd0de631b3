/*
 * Plain enum with two constants and no fields or behaviour.
 */
package com.bbpos.emvswipe;

public enum Event {

    PHONE_NOT_SUPPORTED,
    INTERRUPTED

}
