/*
 * Forwards the captured string array unchanged to the listener's onList when run.
 */
package com.bbpos.emvswipe;

final class NotifyArrayTask2 implements Runnable {

    private final String[] values;

    NotifyArrayTask2(DeviceController controller, String[] values) {
        this.values = values;
    }

    @Override
    public final void run() {
        DeviceController.listener.onList(values);
    }
}
