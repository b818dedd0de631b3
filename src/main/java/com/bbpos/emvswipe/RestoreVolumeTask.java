/*
 * Sets the music stream volume to its maximum minus CommandCodes.volumeOffset, with the volume UI
 * flag set; for example, a maximum of 15 with an offset of 2 gives 13.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class RestoreVolumeTask implements Runnable {

    private final AudioManager audio;

    RestoreVolumeTask(DeviceController controller, AudioManager audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.setStreamVolume(3, audio.getStreamMaxVolume(3) - CommandCodes.volumeOffset, 1);
    }
}
