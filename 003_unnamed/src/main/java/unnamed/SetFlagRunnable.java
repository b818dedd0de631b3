/*
 * Captures a boolean and passes it to onFlagEvent on the owner's deviceDriver when run.
 */
package unnamed;

final class SetFlagRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;

   SetFlagRunnable(DeviceController owner, boolean flag) {
      this.owner = owner;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagEvent(this.flag);
   }
}
