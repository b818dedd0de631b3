/*
 * Running it calls onStop on the owner's deviceDriver, read at run time.
 */
package unnamed;

final class StartRunnable implements Runnable {
   private DeviceController owner;

   StartRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onStop();
   }
}
