/*
 * Running it calls onStart on the owner's deviceDriver, which is looked up at run time rather than
 * at construction.
 */
package unnamed;

final class CloseRunnable implements Runnable {
   private DeviceController owner;

   CloseRunnable(DeviceController output) {
      this.owner = output;
   }

   public final void run() {
      this.owner.deviceDriver.onStart();
   }
}
