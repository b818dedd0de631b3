/*
 * Runnable that sets the music stream to a fixed offset below its maximum volume.
 */
package unnamed;

import android.media.AudioManager;

final class SetVolumeTask implements Runnable {
    private final AudioManager audioManager;

    SetVolumeTask(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stream 3 is STREAM_MUSIC, so with a maximum of 15 and volumeStep 2 the volume becomes
        // 13; flag 1 (FLAG_SHOW_UI) shows the system volume UI.
        int volume = this.audioManager.getStreamMaxVolume(3) - Settings.volumeStep;
        this.audioManager.setStreamVolume(3, volume, 1);
    }
}
