/*
 * Routes a broadcast by its integer "state" extra into the shared Reader: a state of 1 runs
 * connect handling and reader detection, and any other state runs disconnect handling.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnenor.util.Logger;

class AuxiliaryReceiver extends BroadcastReceiver {
    final Reader reader;

    AuxiliaryReceiver(Reader reader) {
        this.reader = reader;
    }

    public void onReceive(final Context context, final Intent intent) {
        if (intent.getIntExtra("state", 0) == 1) {
            Logger.log("onAuxiliaryConnected");
            this.reader.resetReaderState();
            this.reader.onReaderConnected();
            if (!this.reader.readerDetected) {
                this.reader.detectReader();
            } 
        }
        else {
            // Any state other than 1 counts as a disconnect, including a missing extra that
            // defaults to 0, and the readers are stopped.
            Logger.log("onAuxiliaryDisconnected");
            this.reader.onReaderDisconnected();
            this.reader.stopReaders();
        }
    }
}
