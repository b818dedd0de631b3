/*
 * PIN entry states, passed to onPinData together with a Hashtable.
 */
package com.bbpos.reader;

public enum PinEntryStatus
{
	ENTERED,
	BYPASS,
	CANCEL,
	TIMEOUT,
	KEY_ERROR,
	WRONG_PIN_LENGTH,
	INCORRECT_PIN
}
