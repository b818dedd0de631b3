/*
 * When run, passes the flag, message and code to onFlagCode on the listener held in
 * ReaderController.listener.
 */
package unnamed;

final class NotifyFlagCodeTask implements Runnable {
    private final boolean flag;

    private final String message;

    private final int code;

    NotifyFlagCodeTask(final boolean flag, final String message, final int code) {
        this.flag = flag;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        ReaderController.listener.onFlagCode(this.flag, this.message, this.code);
    }
}
