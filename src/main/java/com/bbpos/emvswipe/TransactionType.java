package com.bbpos.emvswipe;

/** Kind of EMV transaction (obfuscated {@code com.bbpos.emvswipe.t}). */
public enum TransactionType {
    GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
