/*
 * When run, calls onReturn on the shared ReaderController listener.
 */
package unnamed;

final class NotifyReturnTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onReturn();
    }
}
