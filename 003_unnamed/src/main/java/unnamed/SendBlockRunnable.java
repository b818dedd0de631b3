/*
 * Stores a CardEntryMode and delivers it to onEntryMode on the owner's deviceDriver when the task
 * runs.
 */
package unnamed;

final class SendBlockRunnable implements Runnable {
   private DeviceController owner;
   private final CardEntryMode block;

   SendBlockRunnable(DeviceController owner, CardEntryMode block) {
      this.owner = owner;
      this.block = block;
   }

   public final void run() {
      this.owner.deviceDriver.onEntryMode(this.block);
   }
}
