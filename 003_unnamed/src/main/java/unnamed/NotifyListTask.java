/*
 * When run, passes the stored list, unchanged, to the shared listener's onList callback.
 */
package unnamed;

import java.util.ArrayList;

final class NotifyListTask implements Runnable {
    private final ArrayList list;

    NotifyListTask(final ArrayList list) {
        this.list = list;
    }

    @Override
    public final void run() {
        ReaderController.listener.onList(this.list);
    }
}
