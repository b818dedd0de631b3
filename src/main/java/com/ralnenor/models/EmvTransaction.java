package com.ralnenor.models;

/** Events of an EMV transaction that the reader reports to {@link CardReaderCallbacks#onEmvTransaction}. */
public enum EmvTransaction {
    CARD_INSERTED
}
