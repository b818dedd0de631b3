/*
 * Runnable that builds a log line and calls LogUtil.reset() when run, then hands its message to
 * onRequestOnlineProcess on the static CipherNameMiddle.config listener.
 */
package com.valvonix.emv;

final class OnlineProcessNotice implements Runnable {
    private final String message;
    OnlineProcessNotice(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("onRequestOnlineProcess: ");
        stringBuilder.append(this.message);
        stringBuilder.toString();
        LogUtil.reset();
        // The listener gets onRequestOnlineProcess with the message.
        CipherNameMiddle.config.onRequestOnlineProcess(this.message);
    }
}
