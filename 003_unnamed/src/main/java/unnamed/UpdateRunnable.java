/*
 * Running it calls onReady on the owner's deviceDriver, looked up when the task runs.
 */
package unnamed;

final class UpdateRunnable implements Runnable {
   private DeviceController owner;

   UpdateRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onReady();
   }
}
