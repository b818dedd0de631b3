package com.valvonix.emv;

final class AbortNotice implements Runnable {

    AbortNotice() {
    }

    public final void run() {
        ReaderController.config.onAbort();
    }

}
