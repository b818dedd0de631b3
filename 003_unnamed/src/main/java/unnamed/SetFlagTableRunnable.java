/*
 * Captures a boolean and a Hashtable and passes both to onFlagTableEvent on the owner's
 * deviceDriver when run; the table reference is handed on uncopied.
 */
package unnamed;

import java.util.Hashtable;

final class SetFlagTableRunnable implements Runnable {
   private DeviceController owner;
   private final boolean flag;
   private final Hashtable table;

   SetFlagTableRunnable(DeviceController owner, boolean flag, Hashtable table) {
      this.owner = owner;
      this.flag = flag;
      this.table = table;
   }

   public final void run() {
      this.owner.deviceDriver.onFlagTableEvent(this.flag, this.table);
   }
}
