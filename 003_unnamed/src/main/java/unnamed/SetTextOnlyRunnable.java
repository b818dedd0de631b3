/*
 * Stores a string and passes it to onTextDisconnect on the owner's deviceDriver when the task
 * runs.
 */
package unnamed;

final class SetTextOnlyRunnable implements Runnable {
   private DeviceController owner;
   private final String name;

   SetTextOnlyRunnable(DeviceController owner, String name) {
      this.owner = owner;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onTextDisconnect(this.name);
   }
}
