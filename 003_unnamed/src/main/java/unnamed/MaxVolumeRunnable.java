/*
 * Sets STREAM_MUSIC (3) to its maximum minus SdkSettings.volumeOffset, showing the volume UI (flag
 * 1); for example, max 15 and offset 2 give 13.
 */
package unnamed;

import android.media.AudioManager;

final class MaxVolumeRunnable implements Runnable {
   private final AudioManager audioManager;

   MaxVolumeRunnable(AudioManager audioManager) {
      this.audioManager = audioManager;
   }

   public final void run() {
      this.audioManager.setStreamVolume(3, this.audioManager.getStreamMaxVolume(3) - SdkSettings.volumeOffset, 1);
   }
}
