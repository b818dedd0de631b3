/*
 * Stores a Hashtable and passes that same reference to onTableEvent on the owner's deviceDriver
 * when run.
 */
package unnamed;

import java.util.Hashtable;

final class SendTableRunnable implements Runnable {
   private DeviceController owner;
   private final Hashtable table;

   SendTableRunnable(DeviceController owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onTableEvent(this.table);
   }
}
