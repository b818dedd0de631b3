/*
 * Holds a list and passes it to onAidList on the shared listener when run.
 */
package com.valvonix.emv;

import java.util.List;

final class ListNotice implements Runnable {
    private final List list;

    ListNotice(List list) {
        this.list = list;
    }

    public final void run() {
        CipherNameMiddle.config.onAidList(this.list);
    }

}
