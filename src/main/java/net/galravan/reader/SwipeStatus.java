/*
 * AudioSwipeReader posts these states to its handler by ordinal, so reordering the constants
 * changes the numbers receivers get.
 */
package net.galravan.reader;

enum SwipeStatus {
    IDLE,
    FAIL_TO_START,
    ERROR,
    INTERRUPTED,
    TIMEOUT,
    NO_DEVICES_DETECTED,
    NO_KSN_DETECTED,
    RECORDING_KSN,
    RECORDING_CARD,
    CARD_SWIPE_DETECTED,
    DECODE_KSN_SUCCESS,
    DECODE_CARD_SUCCESS,
    DECODE_KSN_FAIL,
    DECODE_CARD_FAIL;

    private SwipeStatus() {
    }
}
