/*
 * Runnable that hands a Hashtable of received values to the shared callback's onDataReceived.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class ParamsTask implements Runnable {
   private final Hashtable params;

   ParamsTask(DeviceHandler handler, Hashtable params) {
      this.params = params;
   }

   public final void run() {
      DeviceHandler.callback.onDataReceived(this.params);
   }
}
