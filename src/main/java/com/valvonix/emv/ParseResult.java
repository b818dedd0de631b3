/*
 * Outcome the audio read loop gives each decoded packet: valid, checksum mismatch, or wrong
 * length.
 */
package com.valvonix.emv;

enum ParseResult {
    SUCCESS,
    CRC_ERROR,
    LENGTH_INCORRECT;
}
