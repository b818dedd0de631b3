/*
 * Runnable that delivers a CommandError and its message to the shared callback's onError; the
 * handler argument is not kept.
 */
package com.bbpos.bluetooth;

final class StatusMessageTask implements Runnable {
   private final CommandError event;
   private final String message;

   StatusMessageTask(DeviceHandler handler, CommandError event, String message) {
      this.event = event;
      this.message = message;
   }

   public final void run() {
      DeviceHandler.callback.onError(this.event, this.message);
   }
}
