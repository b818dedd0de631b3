/*
 * Stores a List reference and passes it to onListStart on the owner's deviceDriver when the task
 * runs.
 */
package unnamed;

import java.util.List;

final class SendListOnlyRunnable implements Runnable {
   private DeviceController owner;
   private final List list;

   SendListOnlyRunnable(DeviceController owner, List list) {
      this.owner = owner;
      this.list = list;
   }

   public final void run() {
      this.owner.deviceDriver.onListStart(this.list);
   }
}
