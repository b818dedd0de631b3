/*
 * Running it calls onResume on the owner's deviceDriver, read at run time.
 */
package unnamed;

final class StopRunnable implements Runnable {
   private DeviceController owner;

   StopRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onResume();
   }
}
