/*
 * Running it calls onEvent on the owner's deviceDriver, as looked up at run time.
 */
package unnamed;

final class RefreshRunnable implements Runnable {
   private DeviceController owner;

   RefreshRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onEvent();
   }
}
