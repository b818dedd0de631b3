/*
 * Drives a card reader device through the callback interface it implements. initReader creates the
 * device and makes sure it is idle, requestKsn polls it a bounded number of times, and the device
 * callbacks report connection, swipe results, errors and unplug events to the owning Reader.
 * Decoded swipe results become a Card with a masked number and an encrypted payload built from the
 * KSN and track data. An optional custom timeout uses a countdown timer that restarts the swipe on
 * device timeouts and keeps the remaining seconds in a field the timer decrements.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnenor.util.CardType;
import com.ralnenor.util.Logger;

import java.util.HashMap;

public final class RamblerReaderController implements net.galravan.reader.d {

    private final Context context;

    /**
     * Owning reader that receives every status and swipe report; package-visible so the timeout
     * timer can reach it. Most callbacks log and return when it is null.
     */
    final Reader mReader;

    private net.galravan.reader.a ramblerDevice;

    /**
     * Upper bound on requestKsn attempts before the reader is told to retry: 12 with the extended
     * timeout, 5 otherwise. attempts is reset only in initReader.
     */
    private final int maxAttempts;
    private int attempts;

    private CountDownTimer timer;

    /* Custom Timeout */

    private int timeoutSeconds = -1;
    /**
     * A value of -1 here and in timeoutSeconds means no custom timeout. remainingSeconds carries
     * the countdown across swipe restarts; the timer decrements it on each tick.
     */
    int remainingSeconds = -1;

    public RamblerReaderController(Context context, Reader reader, boolean useExtendedTimeout) {
        this.context = context;
        this.mReader = reader;

        if (useExtendedTimeout) {
            maxAttempts = 12;
        } else {
            maxAttempts = 5;
        }
    }

    /**
     * Requires initReader first, since ramblerDevice is dereferenced without a null check. Starts
     * an initial swipe only when the device reports f() true; otherwise the reader is told it is
     * disconnected.
     */
    public void startReader() {
        if (!ramblerDevice.f()) {
            mReader.readerDisconnected();
        } else {
            startDevice(true);
        }
    }

    public boolean isActive() {
        return ramblerDevice != null && ramblerDevice.f();
    }

    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /**
     * Synchronized on this controller. With maxAttempts 5, calls one to five each increment
     * attempts and call ramblerDevice.a(), and the sixth asks the reader to retry the connection.
     * The callback a(String) calls back here when the returned data is empty.
     */
    public synchronized void requestKsn() {
        Logger.log("getKsn attempt: " + attempts);

        if (mReader == null) {
            return;
        }

        if (ramblerDevice == null || attempts >= maxAttempts) {
            mReader.retryConnection();
        } else {
            attempts++;
            ramblerDevice.a();
        }
    }

    /**
     * Each call replaces the device and resets the attempt count. A device left in a non-idle
     * state is stopped with c(), because startDevice acts only on an idle device.
     */
    public void initReader() {
        attempts = 0;
        ramblerDevice = new net.galravan.reader.a(context, this);
        ramblerDevice.a(false);

        if (ramblerDevice.e() != net.galravan.reader.c.STATE_IDLE) {
            ramblerDevice.c();
        }
    }

    /**
     * Stops a busy device, cancels any custom timer, releases the device with d() and drops the
     * reference, so isActive reports false afterward. Errors from stopping are ignored so the
     * release still happens.
     */
    public void releaseReader() {
        if (ramblerDevice != null) {
            if (ramblerDevice.e() != net.galravan.reader.c.STATE_IDLE) {
                try {
                    ramblerDevice.c();
                } catch (Exception ignored) {
                }
            }

            cancelTimeout();

            ramblerDevice.d();
            ramblerDevice = null;
        }
    }

    /**
     * Expects keys maskedPAN, expiryDate, encTracks, ksn and a cardholder name under either
     * spelling. A missing maskedPAN, expiryDate or ksn throws, which a(HashMap) turns into
     * swipeFailed; the name is optional and trimmed.
     */
    private Card parseCard(HashMap resultMap) {
        String maskedPAN = (String) resultMap.get("maskedPAN");
        String expiryDate = (String) resultMap.get("expiryDate");
        String encTracks = (String) resultMap.get("encTracks");

        String cardHolderName = (String) resultMap.get("cardHolderName");
        if (cardHolderName == null) {
            cardHolderName = (String) resultMap.get("cardholderName");
        }
        if (cardHolderName != null) {
            cardHolderName = cardHolderName.trim();
        }

        String ksn = (String) resultMap.get("ksn");

        // The first four characters of the masked PAN are what CardType.fromNumber receives.
        String bin = maskedPAN.substring(0, 4);
        // A masked PAN shorter than four characters throws here.
        String lastFour = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());

        String hiddenNumber = "**** **** ****" + lastFour;

        // expiryDate is read as MMYY: for "0927" the month is 9 and the year 27.
        Integer expYear = Integer.valueOf(expiryDate.substring(2, 4));
        Integer expMonth = Integer.valueOf(expiryDate.substring(0, 2));

        Card card = new Card(hiddenNumber, expYear, expMonth, "",
                cardHolderName, lastFour,
                CardType.fromNumber(bin), false);

        String data = buildKsnPayload(ksn, encTracks);

        card.setEncryptedSwipeData(data);

        return card;
    }

    /**
     * Appends the tag, then the KSN length as at least two lowercase hex digits, then the KSN,
     * then the encrypted tracks. A 20-character KSN gives tag + "14" + ksn + encTracks; a
     * 300-character KSN would give three digits, "12c".
     */
    private String buildKsnPayload(String ksn, String encTracks) {
        StringBuilder stringBuilder = new StringBuilder();

        String tag = "45";
        stringBuilder.append(tag);

        String hexString = Integer.toHexString(ksn.length());
        if (hexString.length() == 1) {
            hexString = "0" + hexString;
        }

        stringBuilder.append(hexString);
        stringBuilder.append(ksn);
        stringBuilder.append(encTracks);

        return stringBuilder.toString();
    }

    /**
     * KSN result from the device. Null or empty data starts another attempt through requestKsn,
     * which ends in retryConnection once attempts run out; any non-empty value counts as a
     * connected reader.
     */
    @Override
    public void a(String data) {
        Logger.log("RamblerReader getKsn: " + data);

        if (data == null || data.isEmpty() || mReader == null) {
            requestKsn();
        } else {
            mReader.readerConnected(ReaderType.RAMBLER_READER);
        }
    }

    @Override
    public void f() {
        Logger.log("RamblerReader swipe detected");
    }

    /**
     * Decode result from the device. parseCard signals bad input by throwing, so most failures
     * reach swipeFailed through the catch block.
     */
    @Override
    public void a(HashMap resultMap) {
        Logger.log("RamblerReader decode completed");

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        try {
            Card card = parseCard(resultMap);

            if (card == null) {
                mReader.swipeFailed();
            } else {
                mReader.swipeCompleted(card);
            }
        } catch (Exception e) {
            Logger.log("Exception caught: " + e.getLocalizedMessage());
            mReader.swipeFailed();
        }
    }

    @Override
    public void a(net.galravan.reader.b e) {
        Logger.log("RamblerReader decode error:" + e.toString());

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        mReader.swipeFailed();
    }

    /**
     * Only an error equal to "record failed", ignoring case, triggers a connection retry; other
     * errors are only logged.
     */
    @Override
    public void b(String error) {
        Logger.log("RamblerReader error: " + error);

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        if (error.equalsIgnoreCase("record failed")) {
            mReader.retryConnection();
        }
    }

    @Override
    public void g() {
        Logger.log("RamblerReader interrupted");
    }

    /**
     * Reported to the reader as a swipe timeout, not as a disconnect.
     */
    @Override
    public void h() {
        Logger.log("RamblerReader no device detected");

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        mReader.swipeTimedOut();
    }

    /**
     * Device timeout. Without a custom timeout the reader is told; with one, the swipe restarts
     * with initial false, so the running countdown keeps its remaining seconds and only the custom
     * timer ends the wait.
     */
    @Override
    public void i() {
        if (timeoutSeconds == -1) { // Default method
            Logger.log("RamblerReader timeout");

            if (mReader == null) {
                Logger.log("RamblerReader mReader is null");
                return;
            }
            mReader.swipeTimedOut();
        } else { // Custom method - Restart swipe
            startDevice(false);
        }
    }

    @Override
    public void j() {
        Logger.log("RamblerReader waiting for swiped card");

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        mReader.waitingForSwipe();
    }

    @Override
    public void k() {
        Logger.log("RamblerReader waiting for device");
    }

    @Override
    public void l() {
        Logger.log("RamblerReader device plugged in");
    }

    /**
     * The reader hears of the unplug first, then a busy device is stopped and the custom timer
     * cancelled. ramblerDevice is dereferenced without a null check.
     */
    @Override
    public void m() {
        Logger.log("RamblerReader device unplugged");

        if (mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        mReader.readerDisconnected();

        if (ramblerDevice.e() != net.galravan.reader.c.STATE_IDLE) {
            ramblerDevice.c();
            cancelTimeout();
        }
    }

    /* Start the process */

    private void startDevice(boolean initial) {
        // Acts only when the device is idle, so repeated calls while a swipe runs do nothing.
        // initial true resets the countdown to the full timeout; false resumes from
        // remainingSeconds.
        if (ramblerDevice.e() == net.galravan.reader.c.STATE_IDLE) {
            Logger.log("RamblerReader device plugged in: starting reader");

            ramblerDevice.b();

            if (timeoutSeconds != -1) {
                startTimeout(initial);
            }
        }
    }

    /**
     * Does nothing when there is no device or it is idle. The custom timer calls this when its
     * countdown ends.
     */
    public void abortReader() {
        if (ramblerDevice != null && ramblerDevice.e() != net.galravan.reader.c.STATE_IDLE) {
            ramblerDevice.c();
            cancelTimeout();
        }
    }

    /* Timeout functionality */

    private void startTimeout(boolean initial) {
        // Cancelling first keeps one timer running at a time. If remainingSeconds has fallen from
        // 30 to 18, a restart builds an 18000 ms timer.
        cancelTimeout();

        if (initial) {
            remainingSeconds = timeoutSeconds;
        }

        timer = new RamblerTimeoutTimer(this, remainingSeconds * 1000, 1000);
        timer.start();
    }

    /**
     * The timer reference is kept; a cancelled CountDownTimer does not call onFinish.
     */
    private void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
