/*
 * Captures a boolean and passes it to onFlagStop on the owner's deviceDriver when the task runs.
 */
package unnamed;

final class SetFlagOnlyRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;

   SetFlagOnlyRunnable(DeviceController owner, boolean flag) {
      this.owner = owner;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagStop(this.flag);
   }
}
