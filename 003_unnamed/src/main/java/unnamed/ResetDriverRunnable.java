/*
 * Queued by resetDriver, it calls the listener's onFinish on the controller's handler thread.
 */
package unnamed;

final class ResetDriverRunnable implements Runnable {
    private BBDeviceController owner;

    ResetDriverRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onFinish();
    }
}
