/*
 * Stores a string and passes it to onTextFinish on the owner's deviceDriver when run.
 */
package unnamed;

final class SetHeaderRunnable implements Runnable {
   private DeviceController owner;
   private final String text;

   SetHeaderRunnable(DeviceController owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void run() {
      this.owner.deviceDriver.onTextFinish(this.text);
   }
}
