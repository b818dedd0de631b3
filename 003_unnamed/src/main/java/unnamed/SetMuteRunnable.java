/*
 * Stores a boolean. When run, it reads the owner's deviceDriver into a local and passes the
 * boolean to onFlagReady.
 */
package unnamed;

final class SetMuteRunnable implements Runnable {
    private DeviceController owner;
    private final boolean muted;

    SetMuteRunnable(DeviceController output, boolean muted) {
        this.owner = output;
        this.muted = muted;
    }

    public final void run() {
        ReaderListener driver = this.owner.deviceDriver;
        driver.onFlagReady(this.muted);
    }
}
