/*
 * Stores a Hashtable reference and passes it to onTableStart on the owner's deviceDriver when the
 * task runs.
 */
package unnamed;

import java.util.Hashtable;

final class SendTableOnlyRunnable implements Runnable {
   private DeviceController owner;
   private final Hashtable table;

   SendTableOnlyRunnable(DeviceController owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onTableStart(this.table);
   }
}
