/*
 * Running it calls onRefresh on the deviceDriver of its DeviceController.
 */
package unnamed;

final class ResetRunnable implements Runnable {
   private DeviceController owner;

   ResetRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onRefresh();
   }
}
