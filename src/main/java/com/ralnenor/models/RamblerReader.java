/*
 * Adapts ReaderController callbacks to the shared Reader. initReader must run first to create the
 * controller; requestKsn then asks for the reader's KSN up to a retry limit, and a non-empty KSN
 * makes the Reader select RAMBLER_READER. A decoded swipe becomes a Card carrying a track string
 * built from the KSN and the encrypted tracks. Decode errors, timeouts, unplugging and controller
 * errors become Reader messages, resets or restarts. When setTimeoutSeconds is given a value other
 * than -1, each start also runs a RamblerTimeoutTimer whose remaining seconds carry over across
 * restarts caused by controller timeouts.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnenor.util.CardType;
import com.ralnenor.util.Logger;

import java.util.HashMap;

import net.galravan.reader.ReaderController;
import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ReaderController.ReaderControllerState;
import net.galravan.reader.ReaderController.ReaderStateChangedListener;

/**
 * Implements interface for controlling Rambler reader.
 */

public final class RamblerReader implements ReaderStateChangedListener {

    /**
     * Retry limits for KSN requests; the constructor picks 12 when shouldUseLongRetries is true,
     * else 5.
     */
    private static final int MIN_KSN_RETRIES = 5;
    private static final int MAX_KSN_RETRIES = 12;

    final Reader reader;

    private ReaderController readerController;

    private final Context context;
    private final int maxKsnAttempts;
    /**
     * Reset to 0 only by initReader, so the count carries over every retry until the controller is
     * recreated.
     */
    private int ksnAttempts;

    private CountDownTimer timeoutTimer;
    /**
     * -1 means no custom timeout; controller timeouts then prompt a new swipe instead of
     * restarting the reader.
     */
    private int timeoutSeconds = -1;
    /**
     * Package-visible so RamblerTimeoutTimer can count it down on each tick.
     */
    int remainingSeconds = -1;


    public RamblerReader(Context context, Reader reader, boolean shouldUseLongRetries) {
        this.context = context;
        this.reader = reader;

        if (shouldUseLongRetries) {
            this.maxKsnAttempts = MAX_KSN_RETRIES;
        } else {
            this.maxKsnAttempts = MIN_KSN_RETRIES;
        }

    }

    // DEVICE SPECIFIC METHODS
    public void checkDeviceAndStart()
    {

        // Dereferences the controller without a check, so initReader must have run. With no device
        // present, the Reader is reset instead of started.
        if (!this.readerController.isDevicePresent()) {
            this.reader.resetReader();
        }
        else
        {
            startReader(true);
        }

    }

    public boolean isDeviceConnected()
    {
        return readerController != null && this.readerController.isDevicePresent();
    }

    public void setTimeoutSeconds(int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    public synchronized void requestKsn()
    {
        Logger.log("getKsn attempt: " + this.ksnAttempts);
        if (this.reader == null) return;
        // With a limit of 5, calls one to five each request a KSN and the sixth restarts the
        // Reader. A null controller also restarts it at once.
        if ( readerController != null && this.ksnAttempts < this.maxKsnAttempts )
        {
            ksnAttempts += 1;
            this.readerController.getReaderKsn();
        }
        else
        {
            this.reader.restartReader();
        }

    }

    public void initReader()
    {
        ksnAttempts = 0;
        readerController = new ReaderController( this.context, this );
        readerController.setDetectDeviceChange( false );

        // The new controller is stopped if it is not idle, because startReader only starts from
        // the idle state.
        if ( readerController.getReaderState() != ReaderControllerState.STATE_IDLE)
            readerController.stopReader();
    }

    public void releaseReader()
    {
        if ( readerController != null )
        {
            // Stop failures are ignored so the timer is still cancelled and the controller
            // deleted. Once it is nulled, isDeviceConnected returns false and stopReader does
            // nothing.
            if ( readerController.getReaderState() != ReaderControllerState.STATE_IDLE)
                try
                {
                    readerController.stopReader();
                }
                catch(Exception e){ /*ignore*/ }

            cancelTimer();
            readerController.deleteReader();
            readerController = null;
        }
    }

    private Card buildCard(HashMap<String, String> swipeData)
    {
        // A missing maskedPAN, expiryDate or ksn throws NullPointerException here or in
        // buildTrackData, which onDecodeCompleted catches and turns into a swipe message.
        String maskedPANStr = swipeData.get("maskedPAN");
        String expDateStr = swipeData.get("expiryDate");
        String encTracksStr = swipeData.get("encTracks");

        String cardholderNameStr = swipeData.get("cardHolderName");
        // The name is looked up under two key spellings and trimmed if found.
        if ( cardholderNameStr == null ) cardholderNameStr = swipeData.get("cardholderName");
        if ( cardholderNameStr != null ) cardholderNameStr = cardholderNameStr.trim();

        String ksnStr = swipeData.get("ksn");

        // For maskedPAN "4111XXXXXXXX1234", this gives the brand prefix "4111", last four "1234"
        // and the display string "**** **** ****1234".
        String cardBrand = maskedPANStr.substring(0, 4);
        String lastFour = maskedPANStr.substring(maskedPANStr.length() - 4, maskedPANStr.length());
        String maskedPanStr = "**** **** ****" +  lastFour;
        // Expiry is read as MMYY, so "0827" gives month 8 and year 27.
        Integer expYear = Integer.valueOf(expDateStr.substring(2, 4));
        Integer expMonth = Integer.valueOf(expDateStr.substring(0, 2));

        Card card = new Card(
            maskedPanStr,
            expMonth,
            expYear,
            "",
            cardholderNameStr,
            lastFour,
            CardType.fromNumber(cardBrand),
            false
        );

        card.setCardData(buildTrackData(ksnStr, encTracksStr));

        return card;
    }

    // Track data layout:
    // "45" (ascii 'E')
    // KSN length as two hex digits
    // KSN
    // encrypted tracks
    private String buildTrackData(String ksn, String pan)
    {
        StringBuilder track = new StringBuilder();
        track.append("45");
        // The length prefix is lowercase hex padded to two digits: a 20-character KSN gives "14",
        // and a 10-character one gives "a", padded to "0a".
        String tempHex = Integer.toHexString(ksn.length());
        if ( tempHex.length() == 1) tempHex = "0" + tempHex;
        track.append(tempHex);
        track.append(ksn);
        track.append(pan);
        return track.toString();
    }


    // Callback
    @Override
    public void onGetKsnCompleted(String result)
    {
        Logger.log("RamblerReader getKsn: " + result);
        // An empty result retries through requestKsn, which restarts the Reader once attempts run
        // out.
        if (result == null || result.isEmpty() || this.reader == null)
        {
            //Retry
            this.requestKsn();
        }
        else
        {
            reader.selectReaderType(ReaderType.RAMBLER_READER);
        }
    }

    @Override
    public void onCardSwipeDetected()
    {
        Logger.log("RamblerReader swipe detected");
    }

    @Override
    public void onDecodeCompleted(HashMap swipeData)
    {
        Logger.log("RamblerReader decode completed");
        if (this.reader ==null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            try
            {
                // Build failures land in the catch below and send a swipe message, so no partial
                // card reaches the Reader.
                Card card = buildCard(swipeData);

                if(card == null)
                {
                    reader.sendSwipeMessage();
                }
                else
                {
                    reader.sendCardMessage(card);
                }

            }
            catch( Exception e)
            {
                Logger.log( "Exception caught: " + e.getLocalizedMessage() );
                reader.sendSwipeMessage();
            }
        }
    }

    @Override
    public void onDecodeError(DecodeResult result)
    {
        Logger.log("RamblerReader decode error:" + result.toString());
        if (this.reader ==null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
          this.reader.sendSwipeMessage();
        }
    }

    @Override
    public void onError(String result)
    {
        Logger.log("RamblerReader error: " + result);
        if (this.reader == null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            // Only "record failed", in any letter case, restarts the Reader; other errors are only
            // logged.
            if (result.equalsIgnoreCase("record failed"))
            {
                this.reader.restartReader();
            }
        }
    }

    @Override
    public void onInterrupted()
    {
        Logger.log("RamblerReader interrupted");
    }

    @Override
    public void onNoDeviceDetected()
    {
        Logger.log("RamblerReader no device detected");
        if (this.reader ==null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            this.reader.sendBeginSwipeMessage();
        }
    }

    @Override
    public void onTimeout()
    {
        // With no custom timeout, the Reader is sent a begin-swipe message. The other branch
        // passes false to startReader, so a 30-second timeout with 18 seconds left restarts with
        // an 18-second timer.
        if (timeoutSeconds == -1)
        {
            Logger.log("RamblerReader timeout");
            if (this.reader ==null)
            {
                Logger.log("RamblerReader mReader is null");
            }
            else
            {
                this.reader.sendBeginSwipeMessage();
            }
        }
        else
        {
            // Custom timeout set: restart the reader and keep the remaining time
            startReader(false);
        }
      
    }

    @Override
    public void onWaitingForCardSwipe()
    {
        Logger.log("RamblerReader waiting for swiped card");
        if (this.reader ==null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            this.reader.sendPollMessage();
        }
    }
    
    @Override
    public void onWaitingForDevice()
    {
        Logger.log("RamblerReader waiting for device");
    }

    @Override
    public void onDevicePlugged()
    {
        // Nothing to do here beyond logging
        Logger.log("RamblerReader device plugged in");
    }

    @Override
    public void onDeviceUnplugged()
    {
        Logger.log("RamblerReader device unplugged");
        if (this.reader == null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            this.reader.resetReader();
            // Uses the controller unchecked, so this callback assumes the controller has not been
            // released.
            if(this.readerController.getReaderState() != ReaderControllerState.STATE_IDLE){
                this.readerController.stopReader();
                this.cancelTimer();
            }
        }
    }

    private void startReader(boolean isNewSwipe)
    {
        // Calls made while the controller is busy do nothing, and the timer is not started either.
        if(this.readerController.getReaderState() == ReaderControllerState.STATE_IDLE)
        {
            Logger.log("RamblerReader device plugged in: starting reader");
            this.readerController.startReader();
            if (timeoutSeconds != -1)
            {
                startTimeout(isNewSwipe);
            }

        }
    }

    public void stopReader()
    {
        if(readerController != null && this.readerController.getReaderState() != ReaderControllerState.STATE_IDLE)
        {
            this.readerController.stopReader();
            this.cancelTimer();
        }
    }

    // TIMEOUT TIMER
    private void startTimeout(boolean isNewSwipe)
    {
        // Cancelling first keeps at most one timer counting.
        cancelTimer();
        // A new swipe restarts the countdown from timeoutSeconds. A resumed one keeps the
        // decremented remainingSeconds, which is converted to milliseconds for the timer.
        if (isNewSwipe) remainingSeconds = timeoutSeconds;
        timeoutTimer = new RamblerTimeoutTimer(this, remainingSeconds * 1000, 1000);
        timeoutTimer.start();
    }
    private void cancelTimer()
    {
        if (timeoutTimer != null)  timeoutTimer.cancel();
    }


}
