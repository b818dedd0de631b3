/*
 * Runnable holding a message; run reads the shared callback and the message but calls nothing.
 */
package com.bbpos.bluetooth;

final class NoopStringTask implements Runnable {
   private final String message;

   NoopStringTask(DeviceHandler handler, String message) {
      this.message = message;
   }

   public final void run() {
      DeviceCallback callback = DeviceHandler.callback;
      String message = this.message;
   }
}
