/*
 * Input origins reported through onInputDeviceSelected: phone or keypad.
 */
package com.bbpos.bluetooth;

public enum InputSource {
   PHONE,
   KEYPAD;
}
