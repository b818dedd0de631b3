/*
 * When its reader operation completes, has the walker run requestKsn.
 */
package com.ralnenor.models;

import com.ralnenor.util.ReaderListener;

class WalkerReaderDisconnectListener implements ReaderListener {
    final WalkerReader walker;

    WalkerReaderDisconnectListener(WalkerReader walkerReader) {
        this.walker = walkerReader;
    }

    @Override
    public void onComplete() {
        walker.requestKsn();
    }
}
