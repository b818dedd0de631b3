/*
 * Runnable that passes an information message to the shared callback's onInfo.
 */
package com.bbpos.bluetooth;

final class TextTask implements Runnable {
   private final String message;

   TextTask(DeviceHandler handler, String message) {
      this.message = message;
   }

   public final void run() {
      DeviceHandler.callback.onInfo(this.message);
   }
}
