/*
 * Where a PIN is entered, on the phone or on a keypad; passed to onPinEntryDevice.
 */
package com.bbpos.reader;

public enum PinEntryDevice
{
	PHONE,
	KEYPAD
}
