/*
 * PIN entry outcomes, passed to onPinStatus together with a message string.
 */
package com.bbpos.reader;

public enum PinEntryResult
{
	ENTERED,
	TIMEOUT,
	CANCEL,
	WRONG_LENGTH,
	BYPASS
}
