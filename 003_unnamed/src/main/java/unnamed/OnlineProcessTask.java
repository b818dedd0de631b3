/*
 * When run, logs the data and then passes it to the shared listener's onOnlineProcess callback.
 */
package unnamed;

final class OnlineProcessTask implements Runnable {
    private final String data;

    OnlineProcessTask(String data) {
        this.data = data;
    }

    @Override
    public final void run() {
        DebugLog.log("onRequestOnlineProcess: " + this.data);
        ReaderController.listener.onOnlineProcess(this.data);
    }
}
