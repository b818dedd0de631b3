/*
 * Carries a KeypadTarget captured at construction and passes it to onKeypadTarget on the owner's
 * deviceDriver when the task runs.
 */
package unnamed;

final class ConnectRunnable implements Runnable {
   private DeviceController owner;
   private final KeypadTarget device;

   ConnectRunnable(DeviceController owner, KeypadTarget device) {
      this.owner = owner;
      this.device = device;
   }

   public final void run() {
      this.owner.deviceDriver.onKeypadTarget(this.device);
   }
}
