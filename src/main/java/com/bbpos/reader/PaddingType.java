/*
 * Two padding choices: zero bytes or PKCS7.
 */
package com.bbpos.reader;

public enum PaddingType
{
    ZERO_PADDING,
    PKCS7;
}
