/*
 * Holds an owner, a TlvResult and a message string. run makes no listener call, and because it
 * reads owner.deviceDriver, a null owner raises NullPointerException only when run.
 */
package unnamed;

final class NoopNodeRunnable implements Runnable {
   private DeviceController owner;
   private final TlvResult result;
   private final String text;

   NoopNodeRunnable(DeviceController owner, TlvResult result, String text) {
      this.owner = owner;
      this.result = result;
      this.text = text;
   }

   public final void run() {
      // Reads the listener and values but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      TlvResult value = this.result;
      String message = this.text;
   }
}
