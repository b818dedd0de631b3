/*
 * Logs the text with an onRequestOnlineProcess prefix, then passes it to the shared static
 * listener. The controller argument is unused.
 */
package com.bbpos.emvswipe;

final class OnlineProcessRunnable implements Runnable {
    private final String data;

    OnlineProcessRunnable(DeviceController controller, String text) {
        data = text;
    }

    public final void run() {
        Logger.log(new StringBuilder("onRequestOnlineProcess: ").append(data).toString());
        DeviceController.listener.onRequestOnlineProcess(data);
    }
}
