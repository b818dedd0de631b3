/*
 * Built with a List and a boolean; running it delivers the List to onListEvent on the owner's
 * deviceDriver.
 */
package unnamed;

import java.util.List;

final class SendListRunnable implements Runnable {
   private DeviceController owner;
   private final List list;
   private final boolean flag;

   SendListRunnable(DeviceController owner, List list, boolean flag) {
      this.owner = owner;
      this.list = list;
      this.flag = flag;
   }

   public final void run() {
      this.owner.deviceDriver.onListEvent(this.list);
   }
}
