/*
 * Holds a flag, a label, a value and a code, and passes them in that same order to the listener's
 * onPrompt when run; the controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class NotifyPromptTask implements Runnable {

    private final boolean enabled;
    private final String label;
    private final String value;
    private final int code;

    NotifyPromptTask(DeviceController controller, boolean enabled, String label,
                       String value, int code) {
        this.enabled = enabled;
        this.label = label;
        this.value = value;
        this.code = code;
    }

    @Override
    public final void run() {
        DeviceController.listener.onPrompt(enabled, label, value, code);
    }
}
