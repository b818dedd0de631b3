package com.bbpos.emvswipe;

final class ListenerEventTask implements Runnable {

    private final EntryMode event;

    ListenerEventTask(DeviceController controller, EntryMode event) {
        this.event = event;
    }

    @Override
    public final void run() {
        DeviceController.listener.onEntryMode(event);
    }
}
