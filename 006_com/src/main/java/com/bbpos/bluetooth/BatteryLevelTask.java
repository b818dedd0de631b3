/*
 * Runnable that delivers a battery warning level to the shared callback's onBatteryLevel.
 */
package com.bbpos.bluetooth;

final class BatteryLevelTask implements Runnable {
   private final BatteryLevel level;

   BatteryLevelTask(DeviceHandler handler, BatteryLevel level) {
      this.level = level;
   }

   public final void run() {
      DeviceHandler.callback.onBatteryLevel(this.level);
   }
}
