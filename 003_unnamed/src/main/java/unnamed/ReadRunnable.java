/*
 * Running it calls onReset on the owner's deviceDriver, fetched into a local just before the call.
 */
package unnamed;

final class ReadRunnable implements Runnable {
    private DeviceController owner;

    ReadRunnable(DeviceController output) {
        this.owner = output;
    }

    public final void run() {
        ReaderListener driver = this.owner.deviceDriver;
        driver.onReset();
    }
}
