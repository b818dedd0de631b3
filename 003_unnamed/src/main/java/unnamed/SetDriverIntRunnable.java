/*
 * Queued by postIntA, it carries one int and passes it to the listener's onIntEvent on the handler
 * thread.
 */
package unnamed;

final class SetDriverIntRunnable implements Runnable {
    private BBDeviceController owner;
    private final int value;

    SetDriverIntRunnable(BBDeviceController owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onIntEvent(value);
    }
}
