/*
 * Sets the music stream volume to its maximum minus DeviceState.volumeOffset, read when run; for
 * example, max 15 and offset 3 gives 12.
 */
package com.valvonix.emv;

import android.media.AudioManager;

final class VolumeRestoreTask implements Runnable {
    private final AudioManager audioManager;

    VolumeRestoreTask(AudioManager manager) {
        this.audioManager = manager;
    }

    public final void run() {
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceState.volumeOffset, 0);
    }

}
