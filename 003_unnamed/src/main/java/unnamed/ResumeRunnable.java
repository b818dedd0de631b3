/*
 * Running it calls onPause on the owner's deviceDriver, read at run time.
 */
package unnamed;

final class ResumeRunnable implements Runnable {
   private DeviceController owner;

   ResumeRunnable(DeviceController output) {
      this.owner = output;
   }

   public final void run() {
      this.owner.deviceDriver.onPause();
   }
}
