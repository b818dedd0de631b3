/*
 * Three key kinds, TEK, TAK and TPK, as bare constants.
 */
package com.bbpos.reader;

public enum KeyType
{
    TEK,
    TAK,
    TPK;
}
