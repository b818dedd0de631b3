/*
 * Running it forwards to onConnect on the deviceDriver of the DeviceController passed in.
 */
package unnamed;

final class FlushRunnable implements Runnable {
   private DeviceController owner;

   FlushRunnable(DeviceController output) {
      this.owner = output;
   }

   public final void run() {
      this.owner.deviceDriver.onConnect();
   }
}
