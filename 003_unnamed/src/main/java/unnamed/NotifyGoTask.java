/*
 * When run, calls onGo on the shared ReaderController listener.
 */
package unnamed;

final class NotifyGoTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onGo();
    }
}
