/*
 * Forwards the captured string array unchanged to the listener's onStringArray when run.
 */
package com.bbpos.emvswipe;

final class NotifyArrayTask implements Runnable {

    private final String[] values;

    NotifyArrayTask(DeviceController controller, String[] values) {
        this.values = values;
    }

    @Override
    public final void run() {
        DeviceController.listener.onStringArray(values);
    }
}
