/*
 * Stores an EmvResult and delivers it to onEmvResult on the owner's deviceDriver when run.
 */
package unnamed;

final class SendStateRunnable implements Runnable {
   private DeviceController owner;
   private final EmvResult result;

   SendStateRunnable(DeviceController owner, EmvResult result) {
      this.owner = owner;
      this.result = result;
   }

   public final void run() {
      this.owner.deviceDriver.onEmvResult(this.result);
   }
}
