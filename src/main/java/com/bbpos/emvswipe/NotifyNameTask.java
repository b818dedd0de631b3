/*
 * Passes the text captured at construction to the listener's onMessage when run.
 */
package com.bbpos.emvswipe;

final class NotifyNameTask implements Runnable {

    private final String text;

    NotifyNameTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onMessage(text);
    }
}
