/*
 * Runnable that tells the shared callback which card input mode is being awaited.
 */
package com.bbpos.bluetooth;

final class SwipeModeTask implements Runnable {
   private final CardInputMode mode;

   SwipeModeTask(DeviceHandler handler, CardInputMode mode) {
      this.mode = mode;
   }

   public final void run() {
      DeviceHandler.callback.onWaitingForCard(this.mode);
   }
}
