/*
 * Captures an owner, an EventSource, an EventDetail and a name at construction. run only reads
 * these fields and calls no ReaderListener method, though a null owner still makes run throw
 * NullPointerException when it reads deviceDriver.
 */
package unnamed;

final class SendFourRunnable implements Runnable {
   private DeviceController owner;
   private final EventSource source;
   private final EventDetail detail;
   private final String name;

   SendFourRunnable(DeviceController owner, EventSource source, EventDetail detail, String name) {
      this.owner = owner;
      this.source = source;
      this.detail = detail;
      this.name = name;
   }

   public final void run() {
      // Reads the listener and values but notifies nothing.
      ReaderListener listener = this.owner.deviceDriver;
      EventSource sourceValue = this.source;
      EventDetail detailValue = this.detail;
      String text = this.name;
   }
}
