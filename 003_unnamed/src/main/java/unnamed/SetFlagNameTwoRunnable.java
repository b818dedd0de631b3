/*
 * Captures a boolean and a string and passes both, flag first, to onFlagTextStop on the owner's
 * deviceDriver when the task runs.
 */
package unnamed;

final class SetFlagNameTwoRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;
   private final String name;

   SetFlagNameTwoRunnable(DeviceController owner, boolean flag, String name) {
      this.owner = owner;
      this.flag = flag;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagTextStop(this.flag, this.name);
   }
}
