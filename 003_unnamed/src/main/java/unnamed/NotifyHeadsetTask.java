/*
 * When run, calls onHeadset on the shared ReaderController listener.
 */
package unnamed;

final class NotifyHeadsetTask implements Runnable {
    @Override
    public final void run() {
        ReaderController.listener.onHeadset();
    }
}
