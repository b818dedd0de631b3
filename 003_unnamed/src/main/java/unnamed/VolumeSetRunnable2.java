/*
 * Stores an int and a boolean and passes both, int first, to onIntBoolEvent on the owner's
 * deviceDriver when run.
 */
package unnamed;

final class VolumeSetRunnable2 implements Runnable {
   private DeviceController owner;
   private final int value;
   private final boolean flag;

   VolumeSetRunnable2(DeviceController owner, int value, boolean flag) {
      this.owner = owner;
      this.value = value;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onIntBoolEvent(this.value, this.flag);
   }
}
