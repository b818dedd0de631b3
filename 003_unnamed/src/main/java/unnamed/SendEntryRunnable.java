/*
 * Pairs a PinEntryStatus with a string and hands both, in that order, to onPinText on the owner's
 * deviceDriver when run; no null check is made here.
 */
package unnamed;

final class SendEntryRunnable implements Runnable {
   private DeviceController owner;
   private final PinEntryStatus status;
   private final String name;

   SendEntryRunnable(DeviceController owner, PinEntryStatus status, String name) {
      this.owner = owner;
      this.status = status;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onPinText(this.status, this.name);
   }
}
