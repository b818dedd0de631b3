/*
 * Stores a string and passes it to onTextReset on the owner's deviceDriver when the task runs.
 */
package unnamed;

final class SetTitleRunnable implements Runnable {
   private DeviceController owner;
   private final String title;

   SetTitleRunnable(DeviceController owner, String title) {
      this.owner = owner;
      this.title = title;
   }

   public final void run() {
      this.owner.deviceDriver.onTextReset(this.title);
   }
}
