/*
 * Stores a Hashtable reference and hands it to onTableStop on the owner's deviceDriver at the time
 * the task runs.
 */
package unnamed;

import java.util.Hashtable;

final class SendTableTwoRunnable implements Runnable {
   private DeviceController owner;
   private final Hashtable table;

   SendTableTwoRunnable(DeviceController owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onTableStop(this.table);
   }
}
