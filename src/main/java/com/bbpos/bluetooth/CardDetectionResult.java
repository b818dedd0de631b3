/*
 * Outcomes of card detection and reading, passed to onCardReadResult and onCardReadFailure.
 */
package com.bbpos.bluetooth;

public enum CardDetectionResult {
   NONE,
   ICC,
   NOT_ICC,
   BAD_SWIPE,
   MCR,
   MAG_HEAD_FAIL,
   NO_RESPONSE,
   @Deprecated
   TRACK2_ONLY,
   USE_ICC_CARD,
   TAP_CARD_DETECTED,
   KEY_ERROR;
}
