/*
 * Holds a table and passes it to onCardData on the shared listener when run.
 */
package com.valvonix.emv;

import java.util.Hashtable;

final class TableNotice implements Runnable {
    private final Hashtable table;

    TableNotice(Hashtable table) {
        this.table = table;
    }

    public final void run() {
        CipherNameMiddle.config.onCardData(this.table);
    }

}
