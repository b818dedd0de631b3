/*
 * Turns status messages posted for an AudioReader into reader state changes and delegate callbacks
 * on this handler's thread. Only messages with what == 2 are interpreted, and their arg1 holds a
 * ReaderState ordinal. Finished outcomes reset reader.state to STATE_IDLE before the delegate
 * hears of them. Intermediate ones, such as CARD_SWIPE_DETECTED or RECORDING_CARD, leave the state
 * alone. KSN, card data and decode status are pulled from reader.decoder when the message is
 * handled, not when it is posted.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class ReaderHandler2 extends Handler {

    /**
     * Held weakly so that a queued message does not keep the reader reachable; once the reader is
     * collected, messages are dropped.
     */
    private WeakReference controllerRef;

    ReaderHandler2(AudioReader reader) {
        controllerRef = new WeakReference(reader);
    }

    @Override
    public final void handleMessage(Message paramMessage) {
        AudioReader reader = (AudioReader) this.controllerRef.get();
        if (reader != null) {
            String str = null;
            // Without a decoder nothing is dispatched, not even to the base Handler.
            if (reader.decoder != null) {
                if(paramMessage.what != 1) {
                    if (paramMessage.what == 2) {
                        // arg1 must be a valid ordinal, because an out-of-range value throws
                        // ArrayIndexOutOfBoundsException from the values() lookup.
                        ReaderState status = ReaderState.values()[paramMessage.arg1];
                        switch(status) {
                            case INTERRUPTED:
                            {
                                reader.state = ReaderState2.STATE_IDLE;
                                reader.delegate.onInterrupted();
                            }
                                break;
                            case TIMEOUT:
                            {
                                reader.state = ReaderState2.STATE_IDLE;
                                reader.delegate.onTimeout();
                            }
                                break;
                            case NO_DEVICES_DETECTED:
                            {
                                reader.handleNoDevices();
                            }
                                break;
                            case RECORDING_CARD:
                            {
                                reader.delegate.onRecordingCard();
                            }
                                break;
                            case NO_KSN_DETECTED:
                            // Both cases report whatever getKsn returns, so a missing KSN also
                            // reaches onKsnResult.
                            case DECODE_KSN_SUCCESS:
                            {
                                reader.state = ReaderState2.STATE_IDLE;
                                str = reader.decoder.getKsn();
                                reader.delegate.onKsnResult(str);
                            }
                                break;
                            case DECODE_CARD_SUCCESS:
                            {
                                reader.state = ReaderState2.STATE_IDLE;
                                HashMap card = reader.decoder.getCardData();
                                reader.delegate.onCardData(card);
                            }
                                break;
                            // ERROR and FAIL_TO_START both expect a String in obj and share
                            // handleError.
                            case ERROR:
                            {
                                str = (String)paramMessage.obj;
                                reader.handleError(str);
                            }
                                break;
                            case CARD_SWIPE_DETECTED:
                            {
                                reader.delegate.onCardSwipeDetected();
                            }
                                break;
                            case FAIL_TO_START:
                            {
                                str = (String)paramMessage.obj;
                                reader.handleError(str);
                            }
                                break;
                            case DECODE_KSN_FAIL:
                            case DECODE_CARD_FAIL:
                            {
                                // The decode status is read before the state reset, and both KSN
                                // and card failures go to onDecodeError.
                                DecodeStatus decodeStatus = reader.decoder.getDecodeStatus();
                                reader.state = ReaderState2.STATE_IDLE;
                                reader.delegate.onDecodeError(decodeStatus);
                            }
                                break;
                        }

                    }
                }
                // Reached for every message once the reader and decoder exist, including what == 1
                // and the states handled above.
                super.handleMessage(paramMessage);
            }
        }
    }
}
