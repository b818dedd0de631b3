/*
 * Pairs a CardReadResult with a Hashtable and hands both to onCardTable on the owner's
 * deviceDriver when run; the table reference is passed on as stored, not copied.
 */
package unnamed;

import java.util.Hashtable;

final class SendNodeTableRunnable implements Runnable {
   private DeviceController owner;
   private final CardReadResult result;
   private final Hashtable table;

   SendNodeTableRunnable(DeviceController owner, CardReadResult result, Hashtable table) {
      this.owner = owner;
      this.result = result;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onCardTable(this.result, this.table);
   }
}
