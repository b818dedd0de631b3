/*
 * Stores a Hashtable reference and hands it to onTableConnect on the owner's deviceDriver at the
 * time the task runs.
 */
package unnamed;

import java.util.Hashtable;

final class SendTableThreeRunnable implements Runnable {
   private DeviceController owner;
   private final Hashtable table;

   SendTableThreeRunnable(DeviceController owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onTableConnect(this.table);
   }
}
