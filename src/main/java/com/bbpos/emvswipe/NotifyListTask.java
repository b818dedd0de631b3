/*
 * Forwards the captured list, unchanged, to the listener's onTagsReceived when run.
 */
package com.bbpos.emvswipe;

import java.util.List;

final class NotifyListTask implements Runnable {

    private final List list;

    NotifyListTask(DeviceController controller, List list) {
        this.list = list;
    }

    @Override
    public final void run() {
        DeviceController.listener.onTagsReceived(list);
    }
}
