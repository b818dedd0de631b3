/*
 * Holds the two strings that CardReader.notifyStringPair posts through its Handler; run reads them
 * together with the static CardReader.listener on the handler's thread.
 */
package com.dalravik.calibrate;

final class StringPairTask implements Runnable
{
    private final String first;
    private final String second;
    
    StringPairTask(final String first, final String second) {
        super();
        this.first = first;
        this.second = second;
    }
    
    @Override
    public final void run() {
        final ReaderHolder listener = CardReader.listener;
        final String first = this.first;
        final String second = this.second;
    }
}
