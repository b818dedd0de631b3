/*
 * Calls the listener's onReset when run; it carries no data.
 */
package com.bbpos.emvswipe;

final class NotifyCancelTask implements Runnable {

    NotifyCancelTask(DeviceController controller) {}

    @Override
    public final void run() {
        DeviceController.listener.onReset();
    }
}
