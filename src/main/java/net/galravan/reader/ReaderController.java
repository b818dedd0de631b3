/*
 * Public entry point that forwards each call to one CardReader and adds state guards. The
 * CardReader is created in the constructor and is handed the listener. getReaderKsn and
 * startReader proceed only in STATE_IDLE, and stopReader only outside it; each throws
 * IllegalStateException otherwise.
 */
package net.galravan.reader;

import android.content.Context;

import java.util.HashMap;

public class ReaderController {

    private CardReader core = null;


    public ReaderController(Context context, ReaderStateChangedListener lsn) {
        core = new CardReader(context, lsn);
    }


    /**
     * Asks for the KSN rather than returning it; core.requestKsn is reached only in STATE_IDLE.
     */
    public void getReaderKsn() {
        if (core.getState() == ReaderControllerState.STATE_IDLE)
            core.requestKsn();
        else {
            throw new IllegalStateException("readerController is not in IDLE state");
        }
    }


    public void startReader() {
        if (core.getState() == ReaderControllerState.STATE_IDLE)
            core.requestSwipe();
        else throw new IllegalStateException("ReaderController is not in IDLE state");
    }


    public void stopReader() {
        if (core.getState() == ReaderControllerState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not running, still in IDLE state");
        } else
            core.stop();
    }


    public void deleteReader() {
        core.release();
    }

    public ReaderControllerState getReaderState() {
        return core.getState();
    }

    public boolean isDevicePresent() {
        return core.isHeadsetConnected();
    }


    /**
     * Reads the same CardReader flag that setDetectDeviceChange writes, through getHeadsetPlugged
     * and setHeadsetPlugged.
     */
    public boolean detectDeviceChange() {
        return core.getHeadsetPlugged();
    }

    public void setDetectDeviceChange(boolean detection) {
        core.setHeadsetPlugged(detection);
    }

    public String getReaderAPIVersion() {
        return "3.0.4";
    }


    /**
     * The public names differ from their targets: setMaxVolume calls setLevel, setNeedLowVolume
     * calls setInvert, and setIsTaxiPass calls setHighSensitivity.
     */
    public void setMaxVolume(int type) {
        core.setLevel(type);
    }

    public void setNeedLowVolume(boolean enabled) {
        core.setInvert(enabled);
    }

    public void setIsTaxiPass(boolean enabled) {
        core.setHighSensitivity(enabled);
    }

    /**
     * Type of the argument to onDecodeError.
     */
    public static enum DecodeResult {
        DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
    }

    public static enum ReaderControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    public static interface ReaderStateChangedListener {


        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onGetKsnCompleted(String data);


        void onWaitingForCardSwipe();

        void onCardSwipeDetected();

        void onDecodeError(DecodeResult decodeResult);


        void onError(String error);

        void onInterrupted();

        void onTimeout();


        void onDevicePlugged();

        void onDeviceUnplugged();

        void onNoDeviceDetected();

        void onWaitingForDevice();

    }

}
