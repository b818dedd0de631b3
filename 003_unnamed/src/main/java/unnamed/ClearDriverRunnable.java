/*
 * Queued by clearDriver, it calls the listener's onAttach on the controller's handler thread.
 */
package unnamed;

final class ClearDriverRunnable implements Runnable {
    private BBDeviceController owner;

    ClearDriverRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onAttach();
    }
}
