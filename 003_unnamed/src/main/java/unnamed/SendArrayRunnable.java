/*
 * Keeps the String array reference given at construction and hands that same array to onArrayEvent
 * on the owner's deviceDriver.
 */
package unnamed;

final class SendArrayRunnable implements Runnable {
   private DeviceController owner;
   private final String[] array;

   SendArrayRunnable(DeviceController owner, String[] array) {
      this.owner = owner;
      this.array = array;
   }

   public final void run() {
      this.owner.deviceDriver.onArrayEvent(this.array);
   }
}
