/*
 * When run, passes the TLV result and message to onCodeMessage on the listener held in
 * ReaderController.listener.
 */
package unnamed;

final class NotifyCodeMessageTask implements Runnable {
    private final TlvResult result;

    private final String message;

    NotifyCodeMessageTask(final TlvResult result, final String message) {
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        ReaderController.listener.onCodeMessage(this.result, this.message);
    }
}
