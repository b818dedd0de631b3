/*
 * Holds a table and passes it to onTransactionData on the shared listener when run.
 */
package com.valvonix.emv;

import java.util.Hashtable;

final class CompleteTableNotice implements Runnable {
    private final Hashtable table;

    CompleteTableNotice(Hashtable table) {
        this.table = table;
    }

    public final void run() {
        CipherNameMiddle.config.onTransactionData(this.table);
    }

}
