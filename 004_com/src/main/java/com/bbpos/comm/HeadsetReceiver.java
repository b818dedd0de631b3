/*
 * Handles headset plug broadcasts for a DeviceController, recording that a plug event arrived and
 * whether a headset with a microphone is present. On plug-in it notifies the host when
 * trackHeadset is set and reapplies volume in AUDIO mode. On removal it shuts audio down when
 * tracked, releases PosController and resets the music stream volume.
 */
package com.bbpos.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * Internal component used by {@link DeviceController}.
 * Tracks headset plug events and updates the audio link and volume accordingly.
 */
final class HeadsetReceiver extends BroadcastReceiver {

    private DeviceController target;
    boolean headsetPlugged = false;
    boolean plugEventSeen = false;

    private HeadsetReceiver(DeviceController target) { this.target = target; }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            this.plugEventSeen = true;
            // Missing extras read as 0, so they count as unplugged; a null extras bundle throws
            // NullPointerException.
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            // Only a plugged headset with a microphone counts.
            this.headsetPlugged = (state != 0 && microphone != 0);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (headsetPlugged) {
                if (target.trackHeadset) { target.notifyReleased(); }

                if (target.getCurrentMode() != null && target.getCurrentMode() == CommLinkType.AUDIO) { target.applyVolume(); }
            } else {
                if (target.trackHeadset) { target.shutdownAudio(); }

                PosController.release();
                // The volume reset runs either on a background VolumeResetTask thread, at maximum
                // for one device model, or directly at 0; flag 0 shows no volume UI.
                if (DebugFlags.asyncVolumeReset) {
                    new Thread(new VolumeResetTask(this, audioManager)).start();
                } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }

                if (DebugFlags.enabled) { DebugFlags.report(); }
            }
        }
    }
}
