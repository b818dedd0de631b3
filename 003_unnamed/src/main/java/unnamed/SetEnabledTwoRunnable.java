/*
 * Captures a boolean at construction and passes it to onFlagDisconnect on the owner's deviceDriver
 * when the task runs.
 */
package unnamed;

final class SetEnabledTwoRunnable implements Runnable {
   private DeviceController owner;
   private final boolean enabled;

   SetEnabledTwoRunnable(DeviceController owner, boolean enabled) {
      this.owner = owner;
      this.enabled = enabled;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagDisconnect(this.enabled);
   }
}
