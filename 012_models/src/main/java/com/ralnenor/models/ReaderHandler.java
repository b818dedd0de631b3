/*
 * Turns the numbered messages that Reader posts into calls on the app's device and auto-config
 * handlers, on the looper of the thread that created the Reader. It holds the Reader only weakly,
 * so a collected Reader or one whose device handler was cleared makes messages be dropped. Besides
 * forwarding, it changes Reader state: attach and device timeout clear connecting,
 * device-not-supported counts a retry and may start the next attempt, and begin-swipe can restart
 * a rambler swipe once.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Message;

import sdk.util.logging.Logger;

import java.lang.ref.WeakReference;

final class ReaderHandler extends Handler {
    /**
     * Lets the Reader be collected while messages are still queued; handleMessage then does
     * nothing.
     */
    private final WeakReference readerRef;

    public ReaderHandler(Reader theReader) {
        readerRef = new WeakReference(theReader);
    }

    @Override
    public final void handleMessage(Message message) {
        Reader reader = ((Reader)readerRef.get());
        if (reader != null) {
            // Created for every message, but only cases 1, 7, 10 and 11 call release() on it.
            ReaderProfileLoader loader = new ReaderProfileLoader(reader.context);
            // After StopReader, every message, including the auto-config ones, stops here.
            if (reader.deviceHandler == null) {
                Logger.log("Reader valvoNixDeviceHandler = null");
                return;
            }
            Logger.log("handleMessage: " + message.what + " : " + message.toString());
            switch(message.what) {
                case 0: {
                    Logger.log("Reader calls readerIsConnecting");
                    reader.deviceHandler.readerIsConnecting();
                    return;
                }
                case 1: {
                    Logger.log("Reader calls readerIsAttached");
                    reader.deviceHandler.readerIsAttached();
                    loader.release();
                    reader.connecting = false;
                    return;
                }
                case 2: {
                    Logger.log("Reader calls readerIsDisconnected");
                    reader.deviceHandler.readerIsDisconnected();
                    return;
                }
                case 3: {
                    // The first begin-swipe seen while a rambler exists restarts the swipe instead
                    // of reaching the app, and clearing the flag first makes sure this happens
                    // only once.
                    if (reader.ramblerReader != null && reader.swipeRetryAllowed) {
                        reader.swipeRetryAllowed = false;
                        reader.StopSwipe();
                        reader.beginSwipe();
                        Logger.log("workaround bug");
                        return;
                    }
                    Logger.log("Reader calls deviceBeginSwipe");
                    reader.deviceHandler.deviceBeginSwipe();
                    return;
                }
                case 4: {
                    Card card = (Card)message.obj;
                    Logger.log("Reader calls readerCardResponse");
                    reader.deviceHandler.readerCardResponse(card);
                    return;
                }
                case 5: {
                    // Each failure case passes its text and fixed code to readerFail unchanged.
                    SwipeError swipeErrorCard = new SwipeError("Swipe error", 483);
                    Logger.log(swipeErrorCard.getMessage());
                    reader.deviceHandler.readerFail(swipeErrorCard.getMessage(), swipeErrorCard.getCode());
                    return;
                }
                case 6: {
                    SwipeError timeoutError = new SwipeError("Swipe timeout", 485);
                    Logger.log(timeoutError.getMessage());
                    reader.deviceHandler.readerFail(timeoutError.getMessage(), timeoutError.getCode());
                    return;
                }
                case 7: {
                    // Each device-not-supported message adds one; while isHeadsetReady still
                    // holds, the next type is tried instead of failing, and only when the count
                    // reaches the number of types or the headset is gone does readerFail receive
                    // code 464.
                    reader.retryCount = 1 + reader.retryCount;
                    SwipeError deviceNotSupportedError = new SwipeError("Device not supported", 464);
                    Logger.log(deviceNotSupportedError.getMessage());
                    loader.release();
                    reader.connecting = false;
                    if (reader.isHeadsetReady()) {
                        reader.retryConnection();
                        return;
                    }
                    reader.deviceHandler.readerFail(deviceNotSupportedError.getMessage(), deviceNotSupportedError.getCode());
                    return;
                }
                case 8: {
                    SwipeError deviceTimeoutError = new SwipeError("Device timeout", 465);
                    Logger.log(deviceTimeoutError.getMessage());
                    reader.deviceHandler.readerFail(deviceTimeoutError.getMessage(), deviceTimeoutError.getCode());
                    reader.connecting = false;
                    return;
                }
                case 9: {
                    Logger.log("Reader calls autoConfigUpdate");
                    Integer update = (Integer)message.obj;
                    reader.autoConfigHandler.autoConfigProgressUpdate(update);
                    return;
                }
                case 10: {
                    Logger.log("Reader calls autoConfigFinished");
                    reader.autoConfigHandler.autoConfigFinished();
                    loader.release();
                    return;
                }
                case 11: {
                    Logger.log("Reader calls autoConfigFailed");
                    reader.autoConfigHandler.autoConfigFailed();
                    loader.release();
                    return;
                }
                // Powering-up is logged but not passed to the app.
                case 12: {
                    Logger.log("Reader calls readerPoweringUp");
                    return;
                }
                default: {
                    Logger.log("Reader throws Unknown handler");
                    // Any code outside 0 to 12 is treated as a programming error and stops with an
                    // AssertionError.
                    throw new AssertionError("Unknown handler message received: " + message.what);
                }
            }
        }
    }
}
