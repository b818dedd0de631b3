package com.valvonix.emv;

final class ErrorTextNotice implements Runnable {
    private final String text;

    ErrorTextNotice(String text) {
        this.text = text;
    }

    public final void run() {
        ReaderController.config.onError(this.text);
    }

}
