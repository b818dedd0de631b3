/*
 * Captures an owner, an EventSource and a name. run delivers nothing, yet it dereferences owner,
 * so a null owner fails at run time rather than at construction.
 */
package unnamed;

final class NoopNamedRunnable implements Runnable {
   private DeviceController owner;
   private final EventSource source;
   private final String name;

   NoopNamedRunnable(DeviceController owner, EventSource source, String name) {
      this.owner = owner;
      this.source = source;
      this.name = name;
   }

   public final void run() {
      // Reads the listener and values but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      EventSource value = this.source;
      String text = this.name;
   }
}
