/*
 * Passes the captured swipe status and tag table together to the listener's onCardDetected when
 * run; the controller argument is not kept.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyModeDataTask implements Runnable {

    private final SwipeStatus mode;
    private final Hashtable tags;

    NotifyModeDataTask(DeviceController controller, SwipeStatus mode,
                           Hashtable tags) {
        this.mode = mode;
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onCardDetected(mode, tags);
    }
}
