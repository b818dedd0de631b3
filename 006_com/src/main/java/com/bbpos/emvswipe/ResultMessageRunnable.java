/*
 * Forwards the stored response and message text to the shared static listener's onResultMessage.
 * The controller argument is not kept.
 */
package com.bbpos.emvswipe;

final class ResultMessageRunnable implements Runnable {
    private final String message;

    private final Response result;

    ResultMessageRunnable(DeviceController controller, Response response, String text) {
        result = response;
        message = text;
    }

    public final void run() {
        DeviceController.listener.onResultMessage(result, message);
    }
}
