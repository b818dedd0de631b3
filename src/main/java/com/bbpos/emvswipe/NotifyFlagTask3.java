/*
 * Forwards the flag captured at construction to the listener's onToggle when run.
 */
package com.bbpos.emvswipe;

final class NotifyFlagTask3 implements Runnable {

    private final boolean enabled;

    NotifyFlagTask3(DeviceController controller, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        DeviceController.listener.onToggle(enabled);
    }
}
