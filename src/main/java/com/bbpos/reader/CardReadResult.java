/*
 * Outcomes of a card read, passed to onCardResult and onCardMessage.
 */
package com.bbpos.reader;

public enum CardReadResult
{
	NO_CARD,
	ICC,
	NOT_ICC,
	BAD_SWIPE,
	MCR,
	MAG_HEAD_FAIL,
	TAP_CARD_DETECTED,
	USE_ICC_CARD,
	KEY_ERROR
}
