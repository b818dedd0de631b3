/*
 * Holds an entry mode and passes it to setEntryMode on the shared listener when run.
 */
package com.valvonix.emv;

final class EventNotice implements Runnable {
    private final EntryMode event;

    EventNotice(EntryMode event) {
        this.event = event;
    }

    public final void run() {
        CipherNameMiddle.config.setEntryMode(this.event);
    }

}
