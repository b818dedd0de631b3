/*
 * Passes the text captured at construction to the listener's onShowError when run.
 */
package com.bbpos.emvswipe;

final class NotifyCodeTask implements Runnable {

    private final String text;

    NotifyCodeTask(DeviceController controller, String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onShowError(text);
    }
}
