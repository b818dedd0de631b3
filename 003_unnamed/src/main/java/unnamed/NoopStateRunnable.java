package unnamed;

/**
 * Runs without calling any listener method.
 */
final class NoopStateRunnable implements Runnable {
   private DeviceController owner;

   NoopStateRunnable(DeviceController owner) {
      this.owner = owner;
   }

   /**
    * Still dereferences owner, so a null owner would throw here.
    */
   public final void run() {
      // Reads the listener but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
   }
}
