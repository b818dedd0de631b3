/*
 * Waits 300 ms, then sets music stream 3 to volume 0 with no UI flags; an interrupt is printed and
 * the mute still happens.
 */
package com.bbpos.bluetooth;

import android.media.AudioManager;

final class MuteTask implements Runnable {
   private final AudioManager audioManager;

   MuteTask(HeadsetPlugReceiver receiver, AudioManager audioManager) {
      this.audioManager = audioManager;
   }

   public final void run() {
      try {
         Thread.sleep(300L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.audioManager.setStreamVolume(3, 0, 0);
   }
}
