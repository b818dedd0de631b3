/*
 * Runnable that passes the list given at construction to the shared listener's onList.
 */
package unnamed;

import java.util.List;

final class ShowItemsTask implements Runnable {
    private final List items;

    ShowItemsTask(List list) {
        this.items = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onList(this.items);
    }
}
