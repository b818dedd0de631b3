/*
 * Stores a Hashtable reference and passes it to onTableReset on the owner's deviceDriver when the
 * task runs.
 */
package unnamed;

import java.util.Hashtable;

final class SetTableRunnable implements Runnable {
   private DeviceController owner;
   private final Hashtable table;

   SetTableRunnable(DeviceController owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onTableReset(this.table);
   }
}
