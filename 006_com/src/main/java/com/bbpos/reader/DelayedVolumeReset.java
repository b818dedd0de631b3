/*
 * Waits 300 ms, then sets the music stream volume to zero with no flags; it is run on its own
 * thread, and an interrupt only cuts the wait short.
 */
package com.bbpos.reader;

import android.media.AudioManager;

final class DelayedVolumeReset implements Runnable {
    private final AudioManager audioManager;

    DelayedVolumeReset(final HeadsetReceiver headsetReceiver, final AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void run() {
        try {
            Thread.sleep(300L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
