package com.bbpos.emvswipe;

/** Error states of the reader and the controller (obfuscated {@code com.bbpos.emvswipe.n}). */
public enum ErrorCode {
    CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
    INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
}
