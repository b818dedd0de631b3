/*
 * Runnable that reports an online-state flag through the shared callback's onOnlineStateChanged.
 */
package com.bbpos.bluetooth;

final class BooleanTask implements Runnable {
   private final boolean success;

   BooleanTask(DeviceHandler handler, boolean success) {
      this.success = success;
   }

   public final void run() {
      DeviceHandler.callback.onOnlineStateChanged(this.success);
   }
}
