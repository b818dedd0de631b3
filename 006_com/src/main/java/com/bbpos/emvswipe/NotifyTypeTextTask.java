/*
 * Passes the notice type and the text captured at construction to the listener's onCardNotice when
 * run.
 */
package com.bbpos.emvswipe;

final class NotifyTypeTextTask implements Runnable {

    private final NoticeType type;
    private final String text;

    NotifyTypeTextTask(DeviceController controller, NoticeType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public final void run() {
        DeviceController.listener.onCardNotice(type, text);
    }
}
