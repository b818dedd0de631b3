/*
 * When run, passes the status, message and code to the listener's notifyAmountResult, reading
 * ReaderController.listener at that moment rather than at construction.
 */
package unnamed;

final class NotifyAmountResultTask implements Runnable {
    private final ResponseStatus status;

    private final String message;

    private final int code;

    NotifyAmountResultTask(final ResponseStatus status, final String message, final int code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        ReaderController.listener.notifyAmountResult(this.status, this.message, this.code);
    }
}
