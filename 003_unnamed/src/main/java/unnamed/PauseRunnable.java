/*
 * Running it calls onRetry on the owner's deviceDriver, read at run time.
 */
package unnamed;

final class PauseRunnable implements Runnable {
   private DeviceController owner;

   PauseRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onRetry();
   }
}
