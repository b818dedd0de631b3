/*
 * Reacts to a broadcast with an int state extra: a value of 1 configures audio, restarts the
 * Reader and connects it, in that order. Any other value cancels the connection and resets the
 * readers.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reader auxiliary Broadcast Receiver.
 */

final class AuxiliaryConnectionReceiver extends BroadcastReceiver {

    private Reader reader;

    AuxiliaryConnectionReceiver(Reader reader) {
        this.reader = reader;
    }

    /**
     * On aux connected and disconnected
     */
    public final void onReceive(Context context, Intent intent) {
        Boolean state = false;
        // A missing extra reads as 0 and is treated as a disconnect.
        if (intent.getIntExtra("state", 0) == 1) {
            state = true;
        }

        if (state) {
            a.a.b.a_2.b("onAuxiliaryConnected");
            reader.configureAudio();
            reader.restartReader();
            reader.connect2();
        } else {
            a.a.b.a_2.b("onAuxiliaryDisconnected");
            reader.cancelConnection();
            reader.resetReaders();
        }
    }
}
