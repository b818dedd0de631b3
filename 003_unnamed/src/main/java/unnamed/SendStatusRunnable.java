/*
 * Stores a BatteryLevel2 value and delivers it to onBatteryLevel on the owner's deviceDriver when
 * the task runs.
 */
package unnamed;

final class SendStatusRunnable implements Runnable {
   private DeviceController owner;
   private final BatteryLevel2 status;

   SendStatusRunnable(DeviceController owner, BatteryLevel2 status) {
      this.owner = owner;
      this.status = status;
   }

   public final void run() {
      this.owner.deviceDriver.onBatteryLevel(this.status);
   }
}
