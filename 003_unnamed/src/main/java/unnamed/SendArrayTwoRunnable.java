/*
 * Stores a String array reference and passes it, uncopied, to onArrayStart on the owner's
 * deviceDriver when run.
 */
package unnamed;

final class SendArrayTwoRunnable implements Runnable {
   private DeviceController owner;
   private final String[] array;

   SendArrayTwoRunnable(DeviceController owner, String[] array) {
      this.owner = owner;
      this.array = array;
   }

   public final void run() {
      this.owner.deviceDriver.onArrayStart(this.array);
   }
}
