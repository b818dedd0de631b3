/*
 * Cipher and MAC choices: TDES or AES in ECB or CBC, plus four MAC methods.
 */
package com.bbpos.reader;

public enum CryptoMode
{
    TDES_ECB,
    TDES_CBC,
    AES_ECB,
    AES_CBC,
    MAC_ANSI_X9_9,
    MAC_ANSI_X9_19,
    MAC_METHOD_1,
    MAC_METHOD_2;
}
