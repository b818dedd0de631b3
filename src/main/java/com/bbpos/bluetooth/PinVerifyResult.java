/*
 * PIN results passed to onPinResult together with a data table.
 */
package com.bbpos.bluetooth;

public enum PinVerifyResult {
   ENTERED,
   BYPASS,
   CANCEL,
   TIMEOUT,
   KEY_ERROR,
   NO_PIN,
   WRONG_PIN_LENGTH,
   INCORRECT_PIN;
}
