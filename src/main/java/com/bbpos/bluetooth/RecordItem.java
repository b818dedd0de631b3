/*
 * Status codes passed to either overload of onRecordResult.
 */
package com.bbpos.bluetooth;

public enum RecordItem {
   SUCCESS,
   TAG_NOT_FOUND,
   LENGTH_INCORRECT,
   TLV_INCORRECT,
   TAG_INCORRECT,
   BOOTLOADER_NOT_SUPPORT;
}
