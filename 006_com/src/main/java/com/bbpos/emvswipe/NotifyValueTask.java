/*
 * Forwards the captured data item unchanged to the listener's onDataItem when run.
 */
package com.bbpos.emvswipe;

final class NotifyValueTask implements Runnable {

    private final DataItem value;

    NotifyValueTask(DeviceController controller, DataItem value) {
        this.value = value;
    }

    @Override
    public final void run() {
        DeviceController.listener.onDataItem(value);
    }
}
