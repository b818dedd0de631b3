/*
 * Runnable holding a LegacyResult and a text; run reads them and the shared callback but invokes
 * no callback method.
 */
package com.bbpos.bluetooth;

final class ResultTextTask implements Runnable {
   private final LegacyResult result;
   private final String text;

   ResultTextTask(DeviceHandler handler, LegacyResult result, String text) {
      this.result = result;
      this.text = text;
   }

   public final void run() {
      DeviceCallback callback = DeviceHandler.callback;
      LegacyResult result = this.result;
      String text = this.text;
   }
}
