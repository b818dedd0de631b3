/*
 * When its reader operation completes, forwards the event to the walker's onCardRemoved, so
 * completion is handled as a card removal.
 */
package com.ralnenor.models;

import com.ralnenor.util.ReaderListener;

class WalkerReaderConnectListener implements ReaderListener {
    final WalkerReader walker;

    WalkerReaderConnectListener(WalkerReader walkerReader) {
        this.walker = walkerReader;
    }

    @Override
    public void onComplete() {
        walker.onCardRemoved();
    }
}
