/*
 * Handles headset plug broadcasts for a ReaderCore. Each HEADSET_PLUG intent sets headsetEventSeen
 * and treats the jack as plugged only when both the state and microphone extras are nonzero. On
 * plug it tells the reader when monitoring is on and starts an audio session if the path is AUDIO.
 * On unplug it notifies the reader, resets its audio router and sets the music volume according to
 * ReaderConfig.
 */
package com.bbpos.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetReceiver extends BroadcastReceiver {
    boolean headsetPlugged = false;
    /**
     * Becomes true on the first HEADSET_PLUG intent, whether plugged or not, and is never cleared
     * here.
     */
    boolean headsetEventSeen = false;
    private ReaderCore reader;

    private HeadsetReceiver(final ReaderCore reader) {
        this.reader = reader;
    }

    // Package-visible entry point for the private constructor.
    HeadsetReceiver(final ReaderCore reader, final byte unused) {
        this(reader);
    }

    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            this.headsetEventSeen = true;
            final int state = intent.getExtras().getInt("state");
            final int microphone = intent.getExtras().getInt("microphone");
            // Example: state 1 with microphone 0 gives false, so a plug without a microphone takes
            // the unplug branch.
            this.headsetPlugged = (state != 0 && microphone != 0);
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (this.headsetPlugged) {
                if (this.reader.headsetMonitoring) {
                    this.reader.onHeadsetPlugged();
                }
                if (this.reader.getAudioPath() != null && this.reader.getAudioPath() == AudioPath.AUDIO) {
                    this.reader.startAudioSession();
                }
            }
            else {
                if (this.reader.headsetMonitoring) {
                    this.reader.onHeadsetUnplugged();
                }
                this.reader.audioRouter.reset();
                // With delayVolumeReset set, the zeroing happens 300 ms later on a new thread;
                // otherwise it happens at once, except that the model matched below gets maximum
                // volume instead of zero.
                if (ReaderConfig.delayVolumeReset) {
                    new Thread(new DelayedVolumeReset(this, audioManager)).start();
                }
                else {
                    if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
                    }
                    else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                    }
                }
                if (ReaderConfig.resetVolumeOnUnplug) {
                    ReaderConfig.applyVolumeReset();
                }
            }
        }
    }
}
