/*
 * Broadcast receiver that reacts to a state extra. State 1 configures audio, sends the start
 * message and connects the reader unless it is already connecting; any other value, including a
 * missing extra read as 0, resets the reader and destroys its readers.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnenor.util.Logger;

class AuxiliaryReceiver extends BroadcastReceiver {
    AuxiliaryReceiver(Reader owner){
        this.reader = owner;
    }
    final Reader reader;
    @Override
    public void onReceive(Context context, Intent intent) {
        int mInputVoltageState= intent.getIntExtra("state", 0);
        if(mInputVoltageState == 1){
            Logger.log("onAuxiliaryConnected");

            this.reader.configureAudio();
            this.reader.sendStartMessage();

            if (!this.reader.connecting)
                this.reader.connect();

        }
        else{
            Logger.log("onAuxiliaryDisconnected");
            this.reader.resetReader();
            this.reader.destroyReaders();
        }
    }
}
