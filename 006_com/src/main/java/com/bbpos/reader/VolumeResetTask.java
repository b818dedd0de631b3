/*
 * Sets the music stream volume to zero when run, with FLAG_SHOW_UI so the system volume panel
 * appears; unlike DelayedVolumeReset, it does not wait first.
 */
package com.bbpos.reader;

import android.media.AudioManager;

final class VolumeResetTask implements Runnable {
    private final AudioManager audioManager;

    VolumeResetTask(final ReaderCore reader, final AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,AudioManager.FLAG_SHOW_UI);
    }
}
