/*
 * Pairs a CardReadResult with a string and passes both to onCardText on the owner's deviceDriver
 * when run, with no null check.
 */
package unnamed;

final class SendNameRunnable implements Runnable {
   private DeviceController owner;
   private final CardReadResult result;
   private final String name;

   SendNameRunnable(DeviceController owner, CardReadResult result, String name) {
      this.owner = owner;
      this.result = result;
      this.name = name;
   }

   public final void run() {
      this.owner.deviceDriver.onCardText(this.result, this.name);
   }
}
