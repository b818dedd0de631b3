/*
 * Runnable whose run reads the shared callback and calls nothing on it.
 */
package com.bbpos.bluetooth;

final class NoopTask2 implements Runnable {
   NoopTask2(DeviceHandler handler) {
   }

   public final void run() {
      DeviceCallback callback = DeviceHandler.callback;
   }
}
