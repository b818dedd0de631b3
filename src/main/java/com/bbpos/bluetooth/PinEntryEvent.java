/*
 * PIN entry outcomes passed to onPinEntry along with a string.
 */
package com.bbpos.bluetooth;

public enum PinEntryEvent {
   ENTERED,
   TIMEOUT,
   CANCEL,
   WRONG_LENGTH,
   BYPASS;
}
