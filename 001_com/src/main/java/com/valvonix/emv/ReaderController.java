/*
 * Public facade that keeps one shared instance wrapping a CipherNameMiddle and forwards each call,
 * under a different method name, to that object or to its static members. Callers get it through
 * getInstance. On the first call the listener is given to the CipherNameMiddle constructor, and on
 * later calls it is written straight into CipherNameMiddle.config, which the notice runnables call
 * back.
 */
package com.valvonix.emv;

import android.content.Context;

import java.util.Hashtable;

public final class ReaderController {
    private static ReaderController instance;
    private CipherNameMiddle core;

    private ReaderController(Context context, PaymentListener listener) {
        this.core = new CipherNameMiddle(context, listener);
    }

    public static ReaderController getInstance(Context context, PaymentListener listener) {
        // The listener is required on every call, even when an instance already exists.
        if (listener == null) {
            throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
        }
        // The context is checked and used only on the first call; later calls ignore it and return
        // the existing instance with the new listener installed.
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new ReaderController(context, listener);
        } else {
            CipherNameMiddle.config = listener;
            return instance;
        }
        return instance;
    }

    public final boolean startTransaction(String first, String second, String third, TransactionType transactionType) {
        return this.core.setTransactionParams(first, second, third, transactionType);
    }

    public final void start() {
        this.core.startSwipeRead();
    }

    public final void enable(boolean enabled) {
        this.core.startFlagRead(enabled);
    }

    public final void sendMessage(String message) {
        this.core.startPinEntry(message);
    }

    public final void stop() {
        this.core.startRead();
    }

    public final boolean isReady() {
        return CipherNameMiddle.isReady();
    }

    public final void cancel() {
        this.core.resetAll();
    }

    public final void sendCommand(String command) {
        this.core.startParamRead(command);
    }

    public final void finish() {
        CipherNameMiddle.stopTransaction();
    }

    public final void poll() {
        this.core.restartAudio();
    }

    public final void release() {
        CipherNameMiddle.abort();
    }

    public final void setDebugMode(boolean enabled) {
        this.core.setHeadsetState(enabled);
    }

    /**
     * Static, so it works without an instance; parsing is done by ResultStore.parse.
     */
    public static Hashtable decode(String data) {
        return ResultStore.parse(data);
    }
}
