package com.valvonix.emv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import com.dalravik.codec.ConnectionType;

final class HeadsetPlugReceiver extends BroadcastReceiver {
    private ReaderController controller;
    boolean headsetConnected = false;
    boolean headsetEventSeen = false;
    private ReaderController owner;

    private HeadsetPlugReceiver(ReaderController owner, ReaderController controller) {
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
            headsetConnected = (state == 0 ? false : true) && microphone != 0;
            AudioManager audioManager = (AudioManager)context.getSystemService("audio");
            if (headsetConnected) {
                this.owner.getReaderInfo();
                if (ReaderController.plugEventsEnabled) {
                    this.controller.notifyPlugged();
                }
                if (Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") && ReaderController.audio.isRunning()) {
                    ReaderController.audio.stop();
                    ReaderController.audio.start();
                }
                if (DeviceState.invertFlag) {
                    ReaderController.handler.postDelayed(new VolumeRestoreTask(audioManager), 300);
                } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceState.volumeOffset, 0);
                }
                return;
            }
            if (ReaderController.plugEventsEnabled) {
                this.controller.cancelAll();
            }
            if (ReaderController.externalMode) {
                ConnectionType mode = ReaderController.emvKernel.getMode();

                ReaderController.externalMode = false;
                ReaderController.emvKernel.stopAudio();
                ReaderController.emvKernel.stop();
                if (mode == ConnectionType.AUDIO) {
                    this.owner.restartAudio();
                }
            }
            ReaderController.terminalData = null;
            this.owner.abort();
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
