/*
 * Holds a status, a text and a code captured at construction and passes all three to the
 * listener's onStateCode when run; the controller argument is not kept.
 */
package com.bbpos.emvswipe;

final class NotifyStateCodeTask implements Runnable {

    private final StatusType state;
    private final String text;
    private final int code;

    NotifyStateCodeTask(DeviceController controller, StatusType state, String text,
                              int code) {
        this.state = state;
        this.text = text;
        this.code = code;
    }

    @Override
    public final void run() {
        DeviceController.listener.onStateCode(state, text, code);
    }
}
