/*
 * Captures a boolean and passes it to onFlagConnect on the owner's deviceDriver when the task
 * runs.
 */
package unnamed;

final class SetFlagSimpleRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;

   SetFlagSimpleRunnable(DeviceController owner, boolean flag) {
      this.owner = owner;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagConnect(this.flag);
   }
}
