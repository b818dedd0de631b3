/*
 * Runs 300 ms after applyStreamVolume when ControllerState.delayVolumeChange is set and repeats
 * its step: set the music stream to its maximum minus volumeOffset, e.g. 15 minus 2 gives 13,
 * without showing the volume UI, then read it back.
 */
package unnamed;

import android.media.AudioManager;

final class VolumeAdjustRunnable implements Runnable {
    private BBDeviceController owner;
    private final AudioManager audioManager;

    VolumeAdjustRunnable(BBDeviceController owner, AudioManager audioManager) {
        this.owner = owner;
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        - ControllerState.volumeOffset, 0);
        // A mismatch queues VolumeSetRunnable on the owner's handler for one more attempt.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeOffset) {
            owner.handler.post(new VolumeSetRunnable(audioManager));
        }
    }
}
