/*
 * Reports the captured error code and message text through the static listener's onError. The
 * controller argument is not stored.
 */
package com.bbpos.emvswipe;

final class ErrorMessageRunnable implements Runnable {
    private final String message;

    private final ErrorCode errorType;

    ErrorMessageRunnable(DeviceController controller, ErrorCode error, String text) {
        errorType = error;
        message = text;
    }

    public final void run() {
        DeviceController.listener.onError(errorType, message);
    }
}
