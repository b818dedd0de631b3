/*
 * When run, passes the stored message to the shared listener's onMessage callback.
 */
package unnamed;

final class NotifyMessageTask implements Runnable {
    private final String message;

    NotifyMessageTask(final String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        ReaderController.listener.onMessage(this.message);
    }
}
