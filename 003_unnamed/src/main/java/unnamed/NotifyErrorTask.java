/*
 * When run, reports the error code and message through the shared listener's onFailure callback.
 */
package unnamed;

final class NotifyErrorTask implements Runnable {
    private final ErrorCode3 error;

    private final String message;

    NotifyErrorTask(final ErrorCode3 error, final String message) {
        this.error = error;
        this.message = message;
    }

    @Override
    public final void run() {
        ReaderController.listener.onFailure(this.error, this.message);
    }
}
