/*
 * Passes the captured text to CommandCodes.setField when run, with no connection check, ignoring
 * the controller.
 */
package com.bbpos.emvswipe;

final class SetFieldTask implements Runnable {

    private final String text;

    SetFieldTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        CommandCodes.setField(text);
    }
}
