/*
 * Public singleton facade: one instance wraps one DeviceController, and every instance method
 * forwards its arguments to the controller method of the same name. getInstance creates the
 * instance on first use, and release tears the controller down and clears the instance. Calling
 * getInstance on an existing instance replaces the static DeviceController.listener, the field the
 * notify tasks read when they run.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import java.util.Hashtable;

@SuppressWarnings("unused")
public class EmvSwipe {

    private static EmvSwipe instance;
    private DeviceController controller;

    private EmvSwipe(Context appContext, EmvSwipeControllerListener listener) {
        controller = new DeviceController(appContext, listener);
    }

    /**
     * The listener is checked on every call, but the context only when creating; later calls
     * ignore the context and only replace the static listener, so the first controller keeps its
     * original context.
     */
    public static EmvSwipe getInstance(Context appContext, EmvSwipeControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
        }
        if (instance == null) {
            if (appContext == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new EmvSwipe(appContext, listener);
        } else {
            DeviceController.listener = listener;
        }
        return instance;
    }

    public boolean startTransaction(String amountText, String currencyText, String transactionType,
                              TimeoutDuration timeoutDuration) {
        return controller.startTransaction(amountText, currencyText, transactionType, timeoutDuration);
    }

    public void stop() {
        controller.stop();
    }

    public void setConfig(Hashtable config) {
        controller.setConfig(config);
    }

    public void start() {
        controller.start();
    }

    public void setParams(Hashtable params) {
        controller.setParams(params);
    }

    public void setTimeout(int timeout) {
        controller.setTimeout(timeout);
    }

    public void setHandler(HandlerType handler) {
        controller.setHandler(handler);
    }

    public void setResult(TransactionResult2 result) {
        controller.setResult(result);
    }

    public void setSerial(String serial) {
        controller.setSerial(serial);
    }

    public void setAutoStop(boolean flag) {
        controller.setAutoStop(flag);
    }

    public void cancel() {
        controller.cancel();
    }

    public void setLogEnabled(boolean isEnabled) {
        controller.setLogEnabled(isEnabled);
    }

    public void setDisplayText(String text) {
        controller.setDisplayText(text);
    }

    public void setBeep(boolean flag) {
        controller.setBeep(flag);
    }

    public void setOptions(Hashtable options) {
        controller.setOptions(options);
    }

    public void readCard() {
        controller.readCard();
    }

    public void setMessage(String message) {
        controller.setMessage(message);
    }

    public void abort() {
        controller.abort();
    }

    public boolean isReady() {
        return controller.isReady();
    }

    public void connect() {
        controller.connect();
    }

    public void setDetectEnabled(boolean flag) {
        controller.setDetectEnabled(flag);
    }

    public void disconnect() {
        controller.disconnect();
    }

    public void updateFirmware() {
        controller.updateFirmware();
    }

    public void restart() {
        controller.restart();
    }

    public void lockDevice() {
        controller.lockDevice();
    }

    public void release() {
        controller.release();
        // Clearing the static reference makes the next getInstance build a new controller; any
        // caller still holding this object keeps the released one.
        instance = null;
    }

    /**
     * Static, so tags can be parsed without an instance; delegates to SignalFilter.parse.
     */
    public static Hashtable parseTags(String rawTags) {
        return SignalFilter.parse(rawTags);
    }

    public void sendRaw(byte[] bytes) {
        controller.sendRaw(bytes);
    }

    public void setAlias(String alias) {
        controller.setAlias(alias);
    }
}
