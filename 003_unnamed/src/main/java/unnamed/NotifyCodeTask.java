/*
 * When run, passes the stored TLV result to the shared listener's onCode callback.
 */
package unnamed;

final class NotifyCodeTask implements Runnable {
    private final TlvResult result;

    NotifyCodeTask(final TlvResult result) {
        this.result = result;
    }

    @Override
    public final void run() {
        ReaderController.listener.onCode(result);
    }
}
