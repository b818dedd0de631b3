/*
 * Runnable whose run reads the shared callback and calls nothing on it.
 */
package com.bbpos.bluetooth;

final class IdleTask implements Runnable {
   IdleTask(DeviceHandler handler) {
   }

   public final void run() {
      DeviceCallback callback = DeviceHandler.callback;
   }
}
