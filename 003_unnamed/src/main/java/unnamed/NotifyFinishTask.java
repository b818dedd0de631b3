/*
 * When run, calls the shared listener's onFinish with no arguments.
 */
package unnamed;

final class NotifyFinishTask implements Runnable {
    private final String message;

    NotifyFinishTask(final String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        ReaderController.listener.onFinish();
    }
}
