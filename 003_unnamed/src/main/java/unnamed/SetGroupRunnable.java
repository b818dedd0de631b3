/*
 * Stores a string and passes it to onTextReady on the owner's deviceDriver when run.
 */
package unnamed;

final class SetGroupRunnable implements Runnable {
   private DeviceController owner;
   private final String text;

   SetGroupRunnable(DeviceController owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void run() {
      this.owner.deviceDriver.onTextReady(this.text);
   }
}
