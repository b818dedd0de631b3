/*
 * Holds a card read status and a table; when run, only the table is passed to onStatusData on the
 * shared listener.
 */
package com.valvonix.emv;

import java.util.Hashtable;

final class StatusDataNotice implements Runnable {
    private final CardReadStatus holder;
    private final Hashtable table;

    StatusDataNotice(CardReadStatus holder, Hashtable table) {
        this.holder = holder;
        this.table = table;
    }

    public final void run() {
        CipherNameMiddle.config.onStatusData(this.table);
    }

}
