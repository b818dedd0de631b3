/*
 * Queued by postStringA, it carries one string and passes it to the listener's onTextEvent on the
 * handler thread.
 */
package unnamed;

final class SetDriverStringRunnable implements Runnable {
    private BBDeviceController owner;
    private final String text;

    SetDriverStringRunnable(BBDeviceController owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        owner.deviceDriver.onTextEvent(text);
    }
}
