/*
 * Stores a NoticeData and delivers it to onNotice on the owner's deviceDriver when run.
 */
package unnamed;

final class SendMessageRunnable implements Runnable {
   private DeviceController owner;
   private final NoticeData notice;

   SendMessageRunnable(DeviceController owner, NoticeData notice) {
      this.owner = owner;
      this.notice = notice;
   }

   public final void run() {
      this.owner.deviceDriver.onNotice(this.notice);
   }
}
