/*
 * Captures a boolean and passes it to onFlagReset on the owner's deviceDriver when the task runs.
 */
package unnamed;

final class SetFlagThreeRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;

   SetFlagThreeRunnable(DeviceController owner, boolean flag) {
      this.owner = owner;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagReset(this.flag);
   }
}
