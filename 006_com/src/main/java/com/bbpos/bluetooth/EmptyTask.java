/*
 * Runnable whose run reads the shared callback but calls nothing on it.
 */
package com.bbpos.bluetooth;

final class EmptyTask implements Runnable {
   EmptyTask(DeviceHandler handler) {
   }

   public final void run() {
      DeviceCallback callback = DeviceHandler.callback;
   }
}
