/*
 * Runnable that signals completion through the shared callback's onFinished.
 */
package com.bbpos.bluetooth;

final class ResetTask2 implements Runnable {
   ResetTask2(DeviceHandler handler) {
   }

   public final void run() {
      DeviceHandler.callback.onFinished();
   }
}
