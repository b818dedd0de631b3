/*
 * Card entry methods the reader can wait for, given to onWaitingForCard.
 */
package com.bbpos.bluetooth;

public enum CardInputMode {
   SWIPE_OR_INSERT,
   SWIPE,
   INSERT,
   TAP;
}
