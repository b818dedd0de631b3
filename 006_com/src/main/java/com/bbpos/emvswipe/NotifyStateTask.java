package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyStateTask implements Runnable {

    private final DeviceState state;
    private final Hashtable tags;

    NotifyStateTask(DeviceController controller, DeviceState state, Hashtable tags) {
        this.state = state;
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onDeviceState(state, tags);
    }
}
