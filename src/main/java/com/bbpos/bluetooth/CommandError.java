/*
 * Error codes delivered through onError. The timeout path ends with TIMEOUT or CRC_ERROR after its
 * retries, and CommandSendTask uses DEVICE_BUSY when a frame is refused.
 */
package com.bbpos.bluetooth;

public enum CommandError {
   UNKNOWN,
   CMD_NOT_AVAILABLE,
   TIMEOUT,
   @Deprecated
   DEVICE_RESET,
   DEVICE_BUSY,
   INPUT_OUT_OF_RANGE,
   INPUT_INVALID_FORMAT,
   INPUT_ZERO_VALUES,
   INPUT_INVALID,
   CASHBACK_NOT_SUPPORTED,
   CRC_ERROR,
   COMM_ERROR,
   FAIL_TO_START_BTV2,
   @Deprecated
   FAIL_TO_START_BTV4,
   FAIL_TO_START_AUDIO,
   INVALID_FUNCTION_IN_CURRENT_MODE,
   COMM_LINK_UNINITIALIZED,
   BTV2_ALREADY_STARTED,
   @Deprecated
   BTV4_ALREADY_STARTED,
   @Deprecated
   BTV4_NOT_SUPPORTED,
   FAIL_TO_START_SERIAL;
}
