/*
 * Brings the reader link up or down in response to headset plug broadcasts. A plug with a
 * microphone counts as connected: it asks the owner for reader info, may notify the controller,
 * and sets the music volume. Any other plug event does the reverse. It cancels pending work, shuts
 * down an active external kernel, drops terminal data, aborts through the owner and resets the
 * volume. The fields headsetConnected and headsetEventSeen stay readable inside the package.
 */
package com.valvonix.emv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import com.dalravik.codec.ConnectionType;

final class HeadsetPlugReceiver extends BroadcastReceiver {
    private CipherNameMiddle controller;
    boolean headsetConnected = false;
    boolean headsetEventSeen = false;
    private CipherNameMiddle owner;

    private HeadsetPlugReceiver(CipherNameMiddle owner, CipherNameMiddle controller) {
        this.owner = owner;
        this.controller = controller;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            int state;
            int microphone;
            headsetEventSeen = true;
            state = intent.getExtras().getInt("state");
            microphone = intent.getExtras().getInt("microphone");
            // Connected only when state and microphone are both nonzero, so a plug without a
            // microphone is handled like an unplug.
            headsetConnected = (state == 0 ? false : true) && microphone != 0;
            AudioManager audioManager = (AudioManager)context.getSystemService("audio");
            if (headsetConnected) {
                this.owner.getReaderInfo();
                if (CipherNameMiddle.plugEventsEnabled) {
                    this.controller.notifyPlugged();
                }
                // On one manufacturer's phones, a running audio channel is stopped and started
                // again after a plug.
                if (Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") && CipherNameMiddle.audio.isRunning()) {
                    CipherNameMiddle.audio.stop();
                    CipherNameMiddle.audio.start();
                }
                // Volume on plug: with invertFlag set, max minus volumeOffset is applied after 300
                // ms, and one device model gets 0. Otherwise max minus volumeOffset is applied at
                // once; for example, max 15 and offset 2 gives 13.
                if (DeviceState.invertFlag) {
                    CipherNameMiddle.handler.postDelayed(new VolumeRestoreTask(audioManager), 300);
                } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceState.volumeOffset, 0);
                }
                return;
            }
            if (CipherNameMiddle.plugEventsEnabled) {
                this.controller.cancelAll();
            }
            if (CipherNameMiddle.externalMode) {
                // The mode is read before the kernel is stopped, so the owner's audio is restarted
                // only when the kernel was using audio.
                ConnectionType mode = CipherNameMiddle.emvKernel.getMode();

                CipherNameMiddle.externalMode = false;
                CipherNameMiddle.emvKernel.stopAudio();
                CipherNameMiddle.emvKernel.stop();
                if (mode == ConnectionType.AUDIO) {
                    this.owner.restartAudio();
                }
            }
            CipherNameMiddle.terminalData = null;
            this.owner.abort();
            // Volume on unplug mirrors the plug case: a separate thread handles it when invertFlag
            // is set, the one model gets the maximum, and all others get zero.
            if (DeviceState.invertFlag) {
                new Thread(new DelayedVolumeTask(audioManager)).start();
            } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            if (DeviceState.running) {
                DeviceState.cancel();
            }
        }
    }

}
