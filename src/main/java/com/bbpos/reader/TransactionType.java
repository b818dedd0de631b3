/*
 * Kinds of payment transaction, as bare constants with no fields.
 */
package com.bbpos.reader;

public enum TransactionType
{
    GOODS,
    SERVICES,
    CASHBACK,
    INQUIRY,
    TRANSFER,
    PAYMENT,
    REFUND;
}
