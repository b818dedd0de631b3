/*
 * Card entry modes, reported to the listener through onInputModeSet.
 */
package com.bbpos.reader;

public enum InputMode
{
	SWIPE,
	INSERT,
	TAP,
	SWIPE_OR_INSERT
}
