/*
 * When run, passes the stored flag to the shared listener's onFlagE callback.
 */
package unnamed;

final class NotifyFlagETask implements Runnable {
    private final boolean flag;

    NotifyFlagETask(final boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void run() {
        ReaderController.listener.onFlagE(this.flag);
    }
}
