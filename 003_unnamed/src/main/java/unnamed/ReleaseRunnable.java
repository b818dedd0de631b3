/*
 * Running it calls onUpdate on the owner's current deviceDriver listener.
 */
package unnamed;

final class ReleaseRunnable implements Runnable {
   private DeviceController owner;

   ReleaseRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onUpdate();
   }
}
