/*
 * Stores a string and passes it to onTextConnect on the owner's deviceDriver when run.
 */
package unnamed;

final class SetTextRunnable implements Runnable {
   private DeviceController owner;
   private final String name;

   SetTextRunnable(DeviceController owner, String name) {
      this.owner = owner;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onTextConnect(this.name);
   }
}
