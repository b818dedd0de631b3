/*
 * Runnable that, when run, calls onComplete on the listener held in the static
 * CipherNameMiddle.config.
 */
package com.valvonix.emv;

final class CompleteNotice implements Runnable {
    private final String message;
    CompleteNotice(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        CipherNameMiddle.config.onComplete();
    }
}
