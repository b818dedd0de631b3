/*
 * Passes the text captured at construction to the listener's onDisplayText when run.
 */
package com.bbpos.emvswipe;

final class NotifyTextTask implements Runnable {

    private final String text;

    NotifyTextTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onDisplayText(text);
    }
}
