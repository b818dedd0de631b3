/*
 * Queued by postOptionA, it carries one MessageId and passes it to the listener's onOptionEvent on
 * the handler thread.
 */
package unnamed;

final class SetDriverOptionRunnable implements Runnable {
    private BBDeviceController owner;
    private final MessageId option;

    SetDriverOptionRunnable(BBDeviceController owner, MessageId option) {
        this.owner = owner;
        this.option = option;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onOptionEvent(option);
    }
}
