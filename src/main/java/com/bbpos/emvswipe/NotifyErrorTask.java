/*
 * Passes the text captured at construction to the listener's onLog when run.
 */
package com.bbpos.emvswipe;

final class NotifyErrorTask implements Runnable {

    private final String text;

    NotifyErrorTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onLog(text);
    }
}
