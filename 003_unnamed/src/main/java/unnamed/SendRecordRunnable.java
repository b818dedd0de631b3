/*
 * Stores an EventData and forwards it to onEventData on the owner's deviceDriver when the task
 * runs.
 */
package unnamed;

final class SendRecordRunnable implements Runnable {
   private DeviceController owner;
   private final EventData record;

   SendRecordRunnable(DeviceController owner, EventData record) {
      this.owner = owner;
      this.record = record;
   }

   public final void run() {
      this.owner.deviceDriver.onEventData(this.record);
   }
}
