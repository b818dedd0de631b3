/*
 * Runnable that reports sent data text through the shared callback's onDataSent.
 */
package com.bbpos.bluetooth;

final class SendTextTask implements Runnable {
   private final String message;

   SendTextTask(DeviceHandler handler, String message) {
      this.message = message;
   }

   public final void run() {
      DeviceHandler.callback.onDataSent(this.message);
   }
}
