/*
 * Holds a table and passes it to onReceiptData on the shared listener when run.
 */
package com.valvonix.emv;

import java.util.Hashtable;

final class ResultTableNotice implements Runnable {
    private final Hashtable table;

    ResultTableNotice(Hashtable table) {
        this.table = table;
    }

    public final void run() {
        CipherNameMiddle.config.onReceiptData(this.table);
    }

}
