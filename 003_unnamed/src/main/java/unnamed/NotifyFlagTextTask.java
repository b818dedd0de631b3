/*
 * When run, passes the flag and text to onFlagText on the listener held in
 * ReaderController.listener.
 */
package unnamed;

final class NotifyFlagTextTask implements Runnable {
    private final boolean flag;

    private final String text;

    NotifyFlagTextTask(final boolean flag, final String text) {
        this.flag = flag;
        this.text = text;
    }

    @Override
    public final void run() {
        ReaderController.listener.onFlagText(this.flag, this.text);
    }
}
