package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyModeDataTask implements Runnable {

    private final CardMode mode;
    private final Hashtable tags;

    NotifyModeDataTask(DeviceController controller, CardMode mode,
                           Hashtable tags) {
        this.mode = mode;
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onCardDetected(mode, tags);
    }
}
