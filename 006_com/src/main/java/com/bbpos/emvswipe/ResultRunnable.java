/*
 * Passes the captured response to the static listener's onResult. The controller argument is
 * unused.
 */
package com.bbpos.emvswipe;

final class ResultRunnable implements Runnable {
    private final Response result;

    ResultRunnable(DeviceController controller, Response response) {
        result = response;
    }

    public final void run() {
        DeviceController.listener.onResult(result);
    }
}
