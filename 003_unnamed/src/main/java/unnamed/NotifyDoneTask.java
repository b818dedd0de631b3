/*
 * When run, calls onDone on the shared ReaderController listener.
 */
package unnamed;

final class NotifyDoneTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onDone();
    }
}
