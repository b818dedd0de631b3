/*
 * Waits 50 ms, then sets music stream 3 to its maximum minus volumeStep, with flags 0 so no volume
 * UI appears; a maximum of 15 and step 2 gives 13.
 */
package com.bbpos.bluetooth;

import android.media.AudioManager;

final class DelayedVolumeAdjustTask implements Runnable {
   private final AudioManager audioManager;
   private final int volumeStep;

   DelayedVolumeAdjustTask(HeadsetPlugReceiver receiver, AudioManager audioManager, int volumeStep) {
      this.audioManager = audioManager;
      this.volumeStep = volumeStep;
   }

   public final void run() {
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      int maxVolume = this.audioManager.getStreamMaxVolume(3);
      this.audioManager.setStreamVolume(3, maxVolume - this.volumeStep, 0);
   }
}
