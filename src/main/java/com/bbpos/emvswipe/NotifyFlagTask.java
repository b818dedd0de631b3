/*
 * Forwards the flag captured at construction to the listener's onSetEnabled when run.
 */
package com.bbpos.emvswipe;

final class NotifyFlagTask implements Runnable {

    private final boolean enabled;

    NotifyFlagTask(DeviceController controller, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        DeviceController.listener.onSetEnabled(enabled);
    }
}
