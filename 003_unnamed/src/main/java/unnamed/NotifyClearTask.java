/*
 * When run, calls onClear on the shared ReaderController listener.
 */
package unnamed;

final class NotifyClearTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onClear();
    }
}
