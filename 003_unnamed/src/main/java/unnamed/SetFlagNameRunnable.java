/*
 * Captures a boolean and a string and passes both, flag first, to onFlagText on the owner's
 * deviceDriver when run.
 */
package unnamed;

final class SetFlagNameRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;
   private final String name;

   SetFlagNameRunnable(DeviceController owner, boolean flag, String name) {
      this.owner = owner;
      this.flag = flag;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagText(this.flag, this.name);
   }
}
