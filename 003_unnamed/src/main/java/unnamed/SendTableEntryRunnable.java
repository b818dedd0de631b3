/*
 * Pairs a PinResult with a Hashtable and hands both to onPinTable on the owner's deviceDriver when
 * run; the table is the same reference given at construction.
 */
package unnamed;

import java.util.Hashtable;

final class SendTableEntryRunnable implements Runnable {
   private DeviceController owner;
   private final PinResult result;
   private final Hashtable table;

   SendTableEntryRunnable(DeviceController owner, PinResult result, Hashtable table) {
      this.owner = owner;
      this.result = result;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onPinTable(this.result, this.table);
   }
}
