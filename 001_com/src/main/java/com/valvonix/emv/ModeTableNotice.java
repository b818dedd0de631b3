/*
 * Holds a transaction result and a table and passes both to onTransactionEnd on the shared
 * listener when run.
 */
package com.valvonix.emv;

import java.util.Hashtable;

final class ModeTableNotice implements Runnable {
    private final TransactionResult item;
    private final Hashtable table;

    ModeTableNotice(TransactionResult item, Hashtable table) {
        this.item = item;
        this.table = table;
    }

    public final void run() {
        CipherNameMiddle.config.onTransactionEnd(this.item, this.table);
    }

}
