/*
 * Connects a CardReaderApi driver to the Reader callbacks. startReader builds the driver with this
 * class as its listener, and it must run before startReading, retryKsn or the listener events,
 * which use ramblerDriver directly. Driver events become Reader calls: connected, ready to swipe,
 * swipe completed, failed or timed out, and disconnected. When setCustomTimeout has given a value,
 * a CountDownTimer tracks the seconds left across restarts, and when it runs out it stops the
 * driver and reports a swipe timeout.
 */
package com.ralnenor;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;

import java.util.HashMap;

public final class RamblerReaderHandler implements CardReaderApi.ReaderListener {
    private final Context context;
    private final Reader reader;
    private CardReaderApi ramblerDriver;
    /**
     * Reset to 0 by startReader and raised once for each driver start made by retryKsn.
     */
    private int attemptCount;
    /**
     * Set once in the constructor: 12 attempts with extendedTimeout, otherwise 5.
     */
    private final int maxAttempts;

    /**
     * -1 means no custom timeout; any other value switches onDecoding from reporting a timeout to
     * restarting the driver.
     */
    private int customTimeout = -1;
    /**
     * Seconds left on the custom countdown, kept across restarts so a restart that does not reset
     * the timer continues where the last one stopped.
     */
    private int remainingSeconds = -1;
    private CountDownTimer timeoutTimer;
    private boolean swipeTimeoutEnabled = true;

    /**
     * Constructor.
     */
    public RamblerReaderHandler(Context context, Reader reader, boolean extendedTimeout) {
        this.context = context;
        this.reader = reader;
        if (extendedTimeout) {
            maxAttempts = 12;
        } else {
            maxAttempts = 5;
        }
    }

    /**
     * A busy driver is started only through startIfIdle with a fresh timer; any other state is
     * reported to the reader as disconnected.
     */
    public void startReading() {
        if (ramblerDriver.isBusy()) {
            startIfIdle(true);
        } else {
            reader.readerDisconnected();
        }
    }

    public boolean isReaderRunning() {
        return (ramblerDriver != null && ramblerDriver.isBusy());
    }

    public void setCustomTimeout(int seconds) {
        customTimeout = seconds;
    }

    public void setSwipeTimeoutEnabled(boolean enabled) {
        Logger.log("RamblerReader: override swipe timeout: " + enabled);
        swipeTimeoutEnabled = enabled;
    }

    /**
     * Tries to get an KSN from the reader, giving up after the maximum number of attempts.
     */
    public synchronized void retryKsn() {
        Logger.log("getKsn attempt: " + attemptCount);

        // With maxAttempts 5 the first five calls each start the driver (attemptCount 0 to 4), and
        // the sixth call, at count 5, reports deviceTimeout instead; a missing driver also goes
        // straight to deviceTimeout.
        if (reader == null) {
            return;
        }
        else if (ramblerDriver == null || attemptCount >= maxAttempts) {
            reader.deviceTimeout();
        } else {
            ++attemptCount;
            ramblerDriver.start();
        }
    }

    /**
     * Start Rambler Reader
     */
    public void startReader() {
        attemptCount = 0;

        // Each call replaces the driver and resets the attempt count; setLogging and the cancel
        // leave the new driver quiet and idle.
        ramblerDriver = new CardReaderApi(context, this);
        ramblerDriver.setLogging(false);
        if(ramblerDriver.getState() != CardReaderApi.State.STATE_IDLE) {
            ramblerDriver.cancel();
        }
    }

    /**
     * Stop Rambler Reader
     */
    public void stopReader() {
        // Cancel errors are swallowed so that the timer cancel, the reset and the nulling still
        // happen; once ramblerDriver is null, isReaderRunning returns false.
        if (ramblerDriver != null) {
            try {
                if (ramblerDriver.getState() != CardReaderApi.State.STATE_IDLE) {
                    ramblerDriver.cancel();
                }
            } catch (Exception ex) {
                // does nothing
            }

            cancelTimeout();

            ramblerDriver.reset();
            ramblerDriver = null;
        }
    }

    /**
     * A missing maskedPAN, expiryDate or ksn, or a maskedPAN shorter than six characters, throws
     * here; onDataReceived catches this and reports swipeFailed.
     */
    private Card buildCard(HashMap<String, String> decoded) {
        String maskedPAN = decoded.get("maskedPAN");
        String expiryDate = decoded.get("expiryDate");
        String encTracks = decoded.get("encTracks");
        String cardholderName = decoded.get("cardHolderName");
        if (cardholderName == null) {
            // The name may arrive under either capitalization of the key, and it is trimmed only
            // when one of them is present.
            cardholderName = decoded.get("cardholderName"); // alternative to cardHolderName
        }
        if (cardholderName != null) {
            cardholderName = cardholderName.trim();
        }

        String ksn = decoded.get("ksn");

        // The masked number has no space before the last four, for example "**** **** ****1234".
        String firstSix = maskedPAN.substring(0, 6);
        String lastFour = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
        String maskedCardNumber = "**** **** ****" + lastFour;
        // expiryDate is read as YYMM, so "2712" gives month 12 and year 27.
        int expMonth = Integer.valueOf(expiryDate.substring(2, 4));
        int expYear = Integer.valueOf(expiryDate.substring(0, 2));

        // Create new Card Object
        Card card = new Card(maskedCardNumber, expMonth, expYear, "", cardholderName, firstSix, lastFour, CardType.fromFirstTwo(firstSix), false);
        card.setCardData(buildEncryptedData(ksn, encTracks));

        return card;
    }

    /**
     * The result is the fixed "45", the KSN length as hex, the KSN, then the encrypted tracks.
     */
    private String buildEncryptedData(String ksn, String encTracks) {
        StringBuilder encryptedData = new StringBuilder();

        // Always prepend with 45
        encryptedData.append("45");

        // Let's handle the length of the KSN
        String ksnLengthHex = Integer.toHexString(ksn.length());
        // A KSN of 10 characters gives "a", padded to "0a"; 20 characters gives "14" with no
        // padding. Only one-digit lengths are padded.
        if (ksnLengthHex.length() == 1) { // add a 0 if the length is only 1 character
            ksnLengthHex = "0" + ksnLengthHex;
        }
        encryptedData.append(ksnLengthHex); //add length to string
        encryptedData.append(ksn); // add ksn string
        encryptedData.append(encTracks); // add encrypted tracks
        return encryptedData.toString();
    }

    //-----------IMPLEMENT LISTENER CALLS -------------------

    @Override
    public void onMessage(String message) {
        Logger.log("RamblerReader getKsn: " + message);

        // An empty or null message leads to another start through retryKsn (which does nothing if
        // reader is null); any other text reports the reader as connected.
        if (message == null || message.isEmpty() || reader == null) {
            retryKsn();
        } else {
            reader.readerConnected2(ReaderType.RAMBLER_READER);
        }
    }

    @Override
    public void onWaitingForSwipe() {
        Logger.log("RamblerReader swipe detected");
    }

    @Override
    public void onDataReceived(HashMap<String, String> str_hash) {
        Logger.log("RamblerReader decode completed");

        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        try {
            Card card = buildCard(str_hash);
            if (card == null) {
                reader.swipeFailed();
            } else {
                reader.swipeCompleted(card);
            }
        } catch (Exception ex) {
            Logger.log("Exception caught: " + ex.getLocalizedMessage());
            reader.swipeFailed();
        }
    }

    @Override
    public void onDecodeResult(CardReaderApi.ReaderResult decodeResult) {
        if (decodeResult != null) {
            Logger.log("RamblerReader decode error:" + decodeResult.toString());
        }

        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        // The failure goes to the reader first, and then the driver is told to stop.
        reader.swipeFailed();
        ramblerDriver.stop(); // Begin listening again
    }

    @Override
    public void onCardNumber(String cardNumber) {
        Logger.log("RamblerReader error: " + cardNumber);

        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        // Only the text "record failed", in any letter case, is turned into a device timeout; any
        // other text is just logged.
        if (cardNumber.equalsIgnoreCase("record failed")) {
            reader.deviceTimeout();
        }
    }

    @Override
    public void onSwipeDetected() {
        Logger.log("RamblerReader interrupted");
    }

    @Override
    public void onRecording() {
        Logger.log("RamblerReader no device detected");
        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }
        reader.swipeTimeout();
    }

    @Override
    public void onDecoding() {
        Logger.log("RamblerReader timeout");

        // A swipe timeout is reported only with the default behaviour; if the timeout was
        // overridden or a custom timeout is set, the driver is restarted instead.
        if (swipeTimeoutEnabled && customTimeout == -1) {
            if (reader == null) {
                Logger.log("RamblerReader mReader is null");
                return;
            }
            reader.swipeTimeout();
        }
        else {
            Logger.log("RamblerReader: powering back on");
            // false keeps remainingSeconds, so a custom countdown resumes with the seconds left
            // rather than the full value.
            startIfIdle(false);
        }
    }

    @Override
    public void onCardRead() {
        Logger.log("RamblerReader waiting for swiped card");
        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }
        reader.readyToSwipe();
    }

    @Override
    public void onTimeout() {
        Logger.log("RamblerReader waiting for device");
    }

    @Override
    public void onCommError() {
        Logger.log("RamblerReader device plugged in");
    }

    @Override
    public void onClosed() {
        Logger.log("RamblerReader device unplugged");
        if (reader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        // The disconnect is reported before the driver is cancelled, and the cancel and timer
        // cancel happen only when the driver is not idle.
        reader.readerDisconnected();
        if (ramblerDriver.getState() != CardReaderApi.State.STATE_IDLE) {
            ramblerDriver.cancel();
            cancelTimeout();
        }
    }

    /**
     * Acts only on an idle driver. stop() makes it listen again, and the custom timer is armed
     * only when customTimeout is set.
     */
    private void startIfIdle(boolean resetTimer) {
        if (ramblerDriver.getState() == CardReaderApi.State.STATE_IDLE) {
            Logger.log("RamblerReader device plugged in: starting reader");
            ramblerDriver.stop();

            if (customTimeout != -1) {
                startCustomTimeout(resetTimer);
            }
        }
    }

    /**
     * Also called when the custom timer runs out, so that a timed-out read stops the driver before
     * the reader is told.
     */
    public void stopIfActive() {
        if (ramblerDriver != null) {
            if (ramblerDriver.getState() != CardReaderApi.State.STATE_IDLE) {
                ramblerDriver.cancel();

                cancelTimeout();
            }
        }
    }

    /**
     * Any earlier timer is cancelled first so that only one countdown runs; resetTimer true
     * restarts from customTimeout, and false reuses remainingSeconds.
     */
    private void startCustomTimeout(boolean resetTimer) {
        cancelTimeout();
        if (resetTimer) {
            remainingSeconds = customTimeout;
        }

        // Duration is seconds times 1000 ms with one tick per second, and each tick lowers
        // remainingSeconds.
        timeoutTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                --remainingSeconds;
            }

            @Override
            public void onFinish() {
                // The driver is stopped before swipeTimeout is reported.
                Logger.log("RamblerReader custom timeout");
                stopIfActive();
                if (reader == null) {
                    Logger.log("RamblerReader mReader is null");
                    return;
                }
                reader.swipeTimeout();
            }
        };
        timeoutTimer.start();
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }
}
