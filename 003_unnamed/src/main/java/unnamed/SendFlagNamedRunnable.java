/*
 * Holds an owner, an EventSource and a flag. run reads them without any listener call, so its only
 * observable effect is a NullPointerException when owner is null.
 */
package unnamed;

final class SendFlagNamedRunnable implements Runnable {
   private DeviceController owner;
   private final EventSource source;
   private final boolean flag;

   SendFlagNamedRunnable(DeviceController owner, EventSource source, boolean flag) {
      this.owner = owner;
      this.source = source;
      this.flag = flag;
   }

   public final void run() {
      // Reads the listener and values but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      EventSource value = this.source;
      boolean flagValue = this.flag;
   }
}
