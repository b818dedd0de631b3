package com.bbpos.emvswipe;

/**
 * One frame filter that SwipeDecoder hands to SignalDecoder. The decoder reads only how many there
 * are (a length-framed first byte of 0 counts as a match when there is at least one), so the type
 * holds no state.
 */
final class SignalFilter {
}
