/*
 * Sets the STREAM_MUSIC (3) volume to zero with the show-UI flag (1), the opposite of
 * MaxVolumeRunnable's near-maximum setting.
 */
package unnamed;

import android.media.AudioManager;

final class SilenceRunnable implements Runnable {
   private final AudioManager audioManager;

   SilenceRunnable(AudioManager audioManager) {
      this.audioManager = audioManager;
   }

   public final void run() {
      this.audioManager.setStreamVolume(3, 0, 1);
   }
}
