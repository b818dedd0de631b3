/*
 * Passes the text captured at construction to the listener's onNotice when run.
 */
package com.bbpos.emvswipe;

final class NotifyMessageTask implements Runnable {

    private final String text;

    NotifyMessageTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onNotice(text);
    }
}
