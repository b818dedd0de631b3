/*
 * Wraps a CardReaderSession created from an Android Context and a ReaderListener, and forwards
 * each public call to it. Before forwarding, start, stop and cancel check the session's
 * ReaderState and throw IllegalStateException when it is not the one they require.
 */
package com.ralnenor;

import android.content.Context;

import java.util.HashMap;

public class CardReaderApi {

    /**
     * Event callbacks handed to the session at construction; onDecodeResult carries a ReaderResult
     * value.
     */
    public interface ReaderListener {

        void onWaitingForSwipe();

        void onSwipeDetected();

        void onRecording();

        void onDecoding();

        void onCardRead();

        void onDecodeResult(ReaderResult result);

        void onTimeout();

        void onCommError();

        void onCardNumber(String cardNumber);

        void onDataReceived(HashMap<String, String> data);

        void onMessage(String message);

        void onClosed();

    }

    public enum ReaderResult {

        DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
    }

    /**
     * start and stop require STATE_IDLE, while cancel requires any of the other three states.
     */
    public enum ReaderState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    private CardReaderSession reader;

    public CardReaderApi(Context context, ReaderListener listener) {
        reader = new CardReaderSession(context, listener);
    }

    // Must be called while idle
    public void start() {

        if (reader.getState() != ReaderState.STATE_IDLE) {
            throw new IllegalStateException("readerController is not in IDLE state");
        }

        // Starting forwards to getKsn on the session.
        reader.getKsn();
    }

    // Must be called while idle
    public void stop() {

        if (reader.getState() != ReaderState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not in IDLE state");
        }

        // Stopping forwards to enableSwipe on the session.
        reader.enableSwipe();
    }

    // Cancel the reader controller; fails while idle
    public void cancel() {

        if (reader.getState() == ReaderState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not running, still in IDLE state");
        }

        reader.cancel();
    }

    // Release the reader controller
    public void reset() {

        // Forwards to release with no state check, so it can be called in any state.
        reader.release();

    }

    // Get the current state of reader controller
    public ReaderState getState() {
        return reader.getState();
    }

    public boolean isBusy() {
        // The result is the session's headset-connected flag.
        return reader.isHeadsetConnected();
    }

    public void setLogging(boolean isLog) {
        // The flag is passed straight to setAudioRouted.
        reader.setAudioRouted(isLog);
    }

}
