/*
 * When run, passes the phone event to the shared listener's onPhone callback.
 */
package unnamed;

final class NotifyPhoneEventTask implements Runnable {
    private final PhoneEvent event;

    NotifyPhoneEventTask(final PhoneEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        ReaderController.listener.onPhone(this.event);
    }
}
