/*
 * When run, passes the stored flag to the shared listener's notifyFlag callback.
 */
package unnamed;

final class NotifyFlagTask implements Runnable {
    final private boolean flag;

    NotifyFlagTask(boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void run() {
        ReaderController.listener.notifyFlag(this.flag);
    }
}
