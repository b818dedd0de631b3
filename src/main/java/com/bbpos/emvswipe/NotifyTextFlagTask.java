/*
 * Passes the captured flag and text to the listener's onStatus when run; the controller argument
 * is not kept.
 */
package com.bbpos.emvswipe;

final class NotifyTextFlagTask implements Runnable {

    private final String text;
    private final boolean enabled;

    NotifyTextFlagTask(DeviceController controller, boolean enabled,
                           String text) {
        this.enabled = enabled;
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onStatus(enabled, text);
    }
}
