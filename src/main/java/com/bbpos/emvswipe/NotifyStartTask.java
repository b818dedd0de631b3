/*
 * Calls the listener's onSessionStart when run; it carries no data.
 */
package com.bbpos.emvswipe;

final class NotifyStartTask implements Runnable {

    NotifyStartTask(DeviceController controller) {}

    @Override
    public final void run() {
        DeviceController.listener.onSessionStart();
    }
}
