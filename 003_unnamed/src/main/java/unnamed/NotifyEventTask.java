/*
 * When run, calls onEvent on the shared ReaderController listener.
 */
package unnamed;

final class NotifyEventTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onEvent();
    }
}
