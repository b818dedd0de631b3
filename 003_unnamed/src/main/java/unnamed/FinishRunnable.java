/*
 * Running it calls onClose on the owner's deviceDriver, read when run rather than when built.
 */
package unnamed;

final class FinishRunnable implements Runnable {
   private DeviceController owner;

   FinishRunnable(DeviceController output) {
      this.owner = output;
   }

   public final void run() {
      this.owner.deviceDriver.onClose();
   }
}
