/*
 * Waits 300 ms, then sets music stream 3 to its maximum minus volumeStep, with flags 0 so no UI
 * shows; a maximum of 15 and step 1 gives 14.
 */
package com.bbpos.bluetooth;

import android.media.AudioManager;

final class DelayedVolumeRestoreTask implements Runnable {
   private final AudioManager audioManager;
   private final int volumeStep;

   DelayedVolumeRestoreTask(HeadsetPlugReceiver receiver, AudioManager audioManager, int volumeStep) {
      this.audioManager = audioManager;
      this.volumeStep = volumeStep;
   }

   public final void run() {
      try {
         Thread.sleep(300L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      int maxVolume = this.audioManager.getStreamMaxVolume(3);
      this.audioManager.setStreamVolume(3, maxVolume - this.volumeStep, 0);
   }
}
