/*
 * Runnable that reports readiness through the shared callback's onReady.
 */
package com.bbpos.bluetooth;

final class DeviceReadyTask implements Runnable {
   DeviceReadyTask(DeviceHandler handler) {
   }

   public final void run() {
      DeviceHandler.callback.onReady();
   }
}
