package com.valvonix.emv;

final class TimeoutNotice implements Runnable {
    TimeoutNotice() {
    }

    @Override
    public final void run() {
        // Reads the static listener when run, so a listener swapped in later receives it.
        CipherNameMiddle.config.onTimeout();
    }
}
