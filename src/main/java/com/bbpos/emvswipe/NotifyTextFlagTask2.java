/*
 * Passes the captured flag and text to the listener's onWarning when run; the controller argument
 * is not kept.
 */
package com.bbpos.emvswipe;

final class NotifyTextFlagTask2 implements Runnable {

    private final String text;
    private final boolean enabled;

    NotifyTextFlagTask2(DeviceController controller, boolean enabled,
                            String text) {
        this.enabled = enabled;
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onWarning(enabled, text);
    }
}
