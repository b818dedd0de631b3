/*
 * Stores a string and passes it to onTextStop on the owner's deviceDriver when run.
 */
package unnamed;

final class SetNameRunnable implements Runnable {
   private DeviceController owner;
   private final String name;

   SetNameRunnable(DeviceController owner, String name) {
      this.owner = owner;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onTextStop(this.name);
   }
}
