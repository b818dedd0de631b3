/*
 * Stores a string and passes it to onTextError on the owner's deviceDriver when the task runs.
 */
package unnamed;

final class SetStatusTextRunnable implements Runnable {
   private DeviceController owner;
   private final String text;

   SetStatusTextRunnable(DeviceController owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void run() {
      this.owner.deviceDriver.onTextError(this.text);
   }
}
