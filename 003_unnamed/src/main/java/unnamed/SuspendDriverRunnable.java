/*
 * Queued by suspendDriver, it calls the listener's onError on the controller's handler thread.
 */
package unnamed;

final class SuspendDriverRunnable implements Runnable {
    private BBDeviceController owner;

    SuspendDriverRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onError();
    }
}
