/*
 * Sets the music stream volume to zero; flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume
 * UI is shown.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class MuteTask implements Runnable {

    private final AudioManager audio;

    MuteTask(DeviceController controller, AudioManager audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.setStreamVolume(3, 0, 1); // STREAM_MUSIC = 3
    }
}
