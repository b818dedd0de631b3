/*
 * When run, calls onIdle on the shared ReaderController listener.
 */
package unnamed;

final class NotifyIdleTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onIdle();
    }
}
