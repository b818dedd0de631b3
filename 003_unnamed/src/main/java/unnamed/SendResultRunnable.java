/*
 * Pairs a CommandError with a string and passes both to onCommandText on the owner's deviceDriver
 * when the task runs.
 */
package unnamed;

final class SendResultRunnable implements Runnable {
   private DeviceController owner;
   private final CommandError result;
   private final String name;

   SendResultRunnable(DeviceController owner, CommandError result, String name) {
      this.owner = owner;
      this.result = result;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onCommandText(this.result, this.name);
   }
}
