/*
 * When run, passes the stored Hashtable, unchanged, to the shared listener's notifyTable callback.
 */
package unnamed;

import java.util.Hashtable;

final class NotifyTableTask implements Runnable {
    private final Hashtable table;

    NotifyTableTask(final Hashtable table) {
        this.table = table;
    }

    @Override
    public final void run() {
        ReaderController.listener.notifyTable(this.table);
    }
}
