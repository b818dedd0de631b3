/*
 * Captures an owner and a TlvResult; run only touches them, but it still throws
 * NullPointerException if owner is null.
 */
package unnamed;

final class NoopEntryRunnable implements Runnable {
   private DeviceController owner;
   private final TlvResult result;

   NoopEntryRunnable(DeviceController owner, TlvResult result) {
      this.owner = owner;
      this.result = result;
   }

   public final void run() {
      // Reads the listener and value but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      TlvResult value = this.result;
   }
}
