/*
 * Stores a double and passes it to onLevelEvent on the owner's deviceDriver when the task runs.
 */
package unnamed;

final class SetLevelRunnable implements Runnable {
   private DeviceController owner;
   private final double level;

   SetLevelRunnable(DeviceController owner, double level) {
      this.owner = owner;
      this.level = level;
   }

   public final void run() {
      this.owner.deviceDriver.onLevelEvent(this.level);
   }
}
