/*
 * Captures a boolean and a Hashtable and passes both to onFlagTableStop on the owner's
 * deviceDriver when run; the table reference is handed on as stored.
 */
package unnamed;

import java.util.Hashtable;

final class SetFlagTableTwoRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;
   private final Hashtable table;

   SetFlagTableTwoRunnable(DeviceController owner, boolean flag, Hashtable table) {
      this.owner = owner;
      this.flag = flag;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagTableStop(this.flag, this.table);
   }
}
