/*
 * Passes the text captured at construction to the listener's onDebug when run.
 */
package com.bbpos.emvswipe;

final class NotifyStatusTask implements Runnable {

    private final String text;

    NotifyStatusTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onDebug(text);
    }
}
