/*
 * Running it calls onRelease on the owner's deviceDriver, read when run.
 */
package unnamed;

final class RetryRunnable implements Runnable {
   private DeviceController owner;

   RetryRunnable(DeviceController output) {
      this.owner = output;
   }

   public final void run() {
      this.owner.deviceDriver.onRelease();
   }
}
