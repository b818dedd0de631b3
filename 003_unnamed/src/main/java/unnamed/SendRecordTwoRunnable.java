/*
 * Stores a PrinterStatus and forwards it to onPrinterStatus on the owner's deviceDriver, looked up
 * when run.
 */
package unnamed;

final class SendRecordTwoRunnable implements Runnable {
   private DeviceController owner;
   private final PrinterStatus status;

   SendRecordTwoRunnable(DeviceController owner, PrinterStatus status) {
      this.owner = owner;
      this.status = status;
   }

   public final void run() {
      this.owner.deviceDriver.onPrinterStatus(this.status);
   }
}
