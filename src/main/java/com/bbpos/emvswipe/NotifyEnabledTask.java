/*
 * Forwards the flag captured at construction to the listener's onEnabled when run.
 */
package com.bbpos.emvswipe;

final class NotifyEnabledTask implements Runnable {

    private final boolean enabled;

    NotifyEnabledTask(DeviceController controller, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        DeviceController.listener.onEnabled(enabled);
    }
}
