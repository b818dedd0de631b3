/*
 * Sets the music stream once more to its maximum minus ControllerState.volumeOffset, this time
 * with FLAG_SHOW_UI so the system volume panel appears; the result is not read back.
 */
package unnamed;

import android.media.AudioManager;

final class VolumeSetRunnable implements Runnable {
    private final AudioManager audioManager;

    VolumeSetRunnable(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeOffset, AudioManager.FLAG_SHOW_UI);
    }
}
