/*
 * Captures a boolean and a Hashtable and passes both to onFlagTableStart on the owner's
 * deviceDriver when run; the table is the reference given at construction.
 */
package unnamed;

import java.util.Hashtable;

final class SetFlagTableNameRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;
   private final Hashtable table;

   SetFlagTableNameRunnable(DeviceController owner, boolean flag, Hashtable table) {
      this.owner = owner;
      this.flag = flag;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagTableStart(this.flag, this.table);
   }
}
