/*
 * Holds a flag, a text and a code, taken in the constructor as flag, text, code, and passes them
 * in that order to the listener's onFlagText when run.
 */
package com.bbpos.emvswipe;

final class NotifyTextCodeTask2 implements Runnable {

    private final String text;
    private final boolean enabled;
    private final int code;

    NotifyTextCodeTask2(DeviceController controller, boolean enabled,
                              String text, int code) {
        this.enabled = enabled;
        this.text = text;
        this.code = code;
    }

    @Override
    public final void run() {
        DeviceController.listener.onFlagText(enabled, text, code);
    }
}
