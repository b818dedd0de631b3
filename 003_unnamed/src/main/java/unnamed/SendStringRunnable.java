/*
 * Stores a string and passes it to onTextStart on the owner's deviceDriver when run.
 */
package unnamed;

final class SendStringRunnable implements Runnable {
   private DeviceController owner;
   private final String text;

   SendStringRunnable(DeviceController owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void run() {
      this.owner.deviceDriver.onTextStart(this.text);
   }
}
