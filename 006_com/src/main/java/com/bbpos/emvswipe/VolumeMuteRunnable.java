/*
 * Sleeps about 300 ms, then sets stream 3, the music stream, to volume zero with no flags. An
 * interrupt only prints a trace, and the mute still happens. The receiver argument is unused.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class VolumeMuteRunnable implements Runnable {
    private final AudioManager audioManager;

    VolumeMuteRunnable(HeadsetReceiver receiver, AudioManager manager) {
        audioManager = manager;
    }

    public final void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        audioManager.setStreamVolume(3, 0, 0);
    }
}
