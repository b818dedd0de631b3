/*
 * Forwards the flag captured at construction to the listener's onChanged when run.
 */
package com.bbpos.emvswipe;

final class NotifyFlagTask2 implements Runnable {

    private final boolean enabled;

    NotifyFlagTask2(DeviceController controller, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        DeviceController.listener.onChanged(enabled);
    }
}
