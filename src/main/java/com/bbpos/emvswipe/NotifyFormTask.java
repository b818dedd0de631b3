/*
 * Passes the text captured at construction to the listener's onInfo when run.
 */
package com.bbpos.emvswipe;

final class NotifyFormTask implements Runnable {

    private final String text;

    NotifyFormTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onInfo(text);
    }
}
