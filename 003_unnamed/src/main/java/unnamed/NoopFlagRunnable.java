package unnamed;

/**
 * Holds a flag but calls no listener method when run.
 */
final class NoopFlagRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;

   NoopFlagRunnable(DeviceController owner, boolean flag) {
      this.owner = owner;
      this.flag = flag;
   }

   /**
    * Still dereferences owner, so a null owner would throw here.
    */
   public final void run() {
      // Reads the listener and value but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      boolean value = this.flag;
   }
}
