/*
 * When run, calls onPending on the shared ReaderController listener.
 */
package unnamed;

final class NotifyPendingTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onPending();
    }
}
