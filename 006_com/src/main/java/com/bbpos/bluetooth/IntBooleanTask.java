/*
 * Runnable that reports a volume level and a muted flag through the shared callback's
 * onVolumeChanged; the handler argument is not kept.
 */
package com.bbpos.bluetooth;

final class IntBooleanTask implements Runnable {
   private final int volume;
   private final boolean muted;

   IntBooleanTask(DeviceHandler handler, int volume, boolean muted) {
      this.volume = volume;
      this.muted = muted;
   }

   public final void run() {
      DeviceHandler.callback.onVolumeChanged(this.volume, this.muted);
   }
}
