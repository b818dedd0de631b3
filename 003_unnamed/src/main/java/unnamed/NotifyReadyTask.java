/*
 * When run, calls onStop on the shared ReaderController listener.
 */
package unnamed;

final class NotifyReadyTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onStop();
    }
}
