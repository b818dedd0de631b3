/*
 * Captures a boolean at construction and passes it to onFlagStart on the owner's deviceDriver when
 * run.
 */
package unnamed;

final class SetEnabledRunnable implements Runnable {
   private DeviceController owner;
   private final boolean enabled;

   SetEnabledRunnable(DeviceController owner, boolean enabled) {
      this.owner = owner;
      this.enabled = enabled;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagStart(this.enabled);
   }
}
