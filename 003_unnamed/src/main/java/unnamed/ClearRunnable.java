/*
 * Wraps one listener call: running it invokes onDisconnect on the deviceDriver held by the given
 * DeviceController.
 */
package unnamed;

final class ClearRunnable implements Runnable {
   private DeviceController owner;

   ClearRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.deviceDriver.onDisconnect();
   }
}
