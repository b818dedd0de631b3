/*
 * When run, calls onInfo on the shared ReaderController listener.
 */
package unnamed;

final class NotifyInfoTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onInfo();
    }
}
