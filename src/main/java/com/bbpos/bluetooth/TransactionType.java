/*
 * Transaction kinds, from goods and services purchases to refunds.
 */
package com.bbpos.bluetooth;

public enum TransactionType {
   GOODS,
   SERVICES,
   CASHBACK,
   INQUIRY,
   TRANSFER,
   PAYMENT,
   REFUND;
}
