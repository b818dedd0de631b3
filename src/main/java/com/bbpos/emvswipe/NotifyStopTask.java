/*
 * Calls the listener's onSessionEnd when run; it carries no data.
 */
package com.bbpos.emvswipe;

final class NotifyStopTask implements Runnable {

    NotifyStopTask(DeviceController controller) {}

    @Override
    public final void run() {
        DeviceController.listener.onSessionEnd();
    }
}
