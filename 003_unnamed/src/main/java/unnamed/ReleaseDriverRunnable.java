/*
 * Queued by releaseDriver, it calls the listener's onDetach on the controller's handler thread.
 */
package unnamed;

final class ReleaseDriverRunnable implements Runnable {
    private BBDeviceController owner;

    ReleaseDriverRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onDetach();
    }
}
