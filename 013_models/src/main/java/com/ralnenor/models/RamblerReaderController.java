/*
 * Acts as the callback object for a b.a.a.a_2 device and turns its events into calls on the shared
 * Reader. startReader() must run before any method that uses readerDevice, except isReaderReady()
 * and stopReader(), which handle a null device. A KSN reply sets the Reader type, and a bad reply
 * is retried up to a limit. Decoded card data becomes a Card with an encrypted track string.
 * Errors, timeouts and unplug events enable, disable or cancel swiping, or restart the device when
 * it is idle.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.util.CardType;

import java.util.HashMap;

/**
 * Contains appropriate methods for normal swipe reader function
 */
public final class RamblerReaderController implements b.a.a.d {

    private b.a.a.a_2 readerDevice;
    private Context context;
    private Reader reader;
    /**
     * Counts KSN requests since the last startReader(); compared against maxKsnAttempts.
     */
    private int ksnAttempts;
    private int maxKsnAttempts;
    /**
     * Decode errors since the last restart; once this exceeds 3, g() stops restarting the device.
     */
    private int decodeErrors = 0;
    /**
     * Decides what a timeout does: true disables swiping, false restarts an idle device.
     */
    private boolean canRetry = true;

    public RamblerReaderController(Context context, Reader reader, boolean isDebug) {
        new Handler(Looper.getMainLooper());
        this.context = context;
        this.reader = reader;
        this.decodeErrors = 0;

        // Debug builds allow 12 KSN attempts, other builds allow 5.
        if (isDebug) {
            maxKsnAttempts = 12;
        } else {
            maxKsnAttempts = 5;
        }
    }

    /**
     * Throws if startReader() has not run. When the device check fails, the connection is
     * cancelled; otherwise an idle device is started.
     */
    public final void checkReaderState() {
        if (!readerDevice.f()) {
            reader.cancelConnection();
        } else {
            startReaderIfIdle();
        }
    }

    public final boolean isReaderReady() {
        if (readerDevice == null) {
            return false;
        } else {
            return readerDevice.f();
        }
    }

    /**
     * Only 0 gives false; any other value, negative ones included, gives true.
     */
    public final void setCanRetry(int canRetry) {
        if (canRetry == 0) {
            this.canRetry = false;
        } else {
            this.canRetry = true;
        }
    }

    /**
     * Get the KSN
     */
    public final synchronized void retryGetKsn() {
        a.a.b.a_2.b("getKsn attempt: " + ksnAttempts);
        // With a limit of 5, calls with the counter at 0 through 4 send five requests. The sixth
        // call goes to retryConnect(), and the counter stays at 5 until startReader() resets it.
        if (ksnAttempts < maxKsnAttempts) {
            ksnAttempts++;
            readerDevice.a();
        } else {
            reader.retryConnect();
        }
    }


    /**
     * Start the reader.
     */

    public final void startReader() {
        // Each start builds a new device object and resets the KSN count. A device found busy gets
        // the same c() call that stopReader() uses.
        ksnAttempts = 0;
        readerDevice = new b.a.a.a_2(context, this);
        readerDevice.a(false);

        if (readerDevice.e() != b.a.a.c.STATE_IDLE) {
            readerDevice.c();
        }
    }


    /**
     * Stop the reader.
     */
    public final void stopReader() {
        if (readerDevice == null) {
            return;
        }

        // Exceptions from c() are ignored so that d() still runs.
        if (readerDevice.e() != b.a.a.c.STATE_IDLE) {
            try {
                readerDevice.c();
            } catch (Exception ignore) {
            }
        }

        readerDevice.d();
    }


    /**
     * Called with the result of a KSN request
     * @param s
     */
    @Override
    public final void a(String s) {
        a.a.b.a_2.b("RamblerReader getKsn: " + s);
        // A null or empty KSN uses up one retry.
        if (s != null && !s.isEmpty()) {
            reader.setReaderType(ReaderType.RAMBLER_READER);
        } else {
            retryGetKsn();
        }
    }


    /**
     * Called when a swipe is detected.
     */
    @Override
    public final void f() {
        a.a.b.a_2.b("RamblerReader swipe detected");
    }


    /**
     * Called when the card information has been successfully decoded.
     *
     * @param cardInfo Information about the Card
     */
    @Override
    public final void a(final HashMap cardInfo) {

        a.a.b.a_2.b("RamblerReader decode completed");
        try {
            String maskedPAN = (String) cardInfo.get("maskedPAN");
            String expiryDate = (String) cardInfo.get("expiryDate");
            String encTracks = (String) cardInfo.get("encTracks");
            String cardHolderName = (String) cardInfo.get("cardHolderName");
            String ksn = (String) cardInfo.get("ksn");

            // A missing key, a maskedPAN or expiryDate shorter than 4 characters, or non-digits in
            // the date all throw. The catch below handles them by enabling swiping again.
            String cardIssuer = maskedPAN.substring(0, 4);
            String last4 = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
            String maskedCardNumber = "**** **** ****" + last4;
            // expiryDate 0927 gives expMonth 9 and expYear 27.
            Integer expYear = Integer.valueOf(expiryDate.substring(2, 4));
            Integer expMonth = Integer.valueOf(expiryDate.substring(0, 2));

            Card card = new Card(maskedCardNumber, expYear, expMonth, "",
                    cardHolderName, last4, CardType.fromPrefix(cardIssuer));
            StringBuilder sb = new StringBuilder();
            sb.append("45");
            // The KSN length is written as lowercase hex, padded to two digits: 20 characters give
            // 14, so the string starts 4514; 10 characters give a, padded to 0a.
            String ksnLength = Integer.toHexString(ksn.length());
            if (ksnLength.length() == 1) {
                ksnLength = "0" + ksnLength;
            }
            sb.append(ksnLength);
            sb.append(ksn);
            sb.append(encTracks);
            card.setEncryptedTrackData(sb.toString());

            if (card == null) {
                reader.enableSwipe();
            } else {
                reader.processCard(card);
            }
        } catch (Exception e) {
            a.a.b.a_2.b("Exception caught: " + e.getLocalizedMessage());
            reader.enableSwipe();
        }

    }


    /**
     * Called when an error occurs while attempting to read the card.
     */
    @Override
    public final void g() {
        a.a.b.a_2.b("RamblerReader decode error");

        // startReaderIfIdle() resets the count to 0 when it restarts an idle device, and the
        // increment then makes it 1. So the count only climbs while the device is busy: four busy
        // decode errors leave it at 4, and the fifth enables swiping.
        if (decodeErrors > 3) {
            reader.enableSwipe();
        } else {
            startReaderIfIdle();
            decodeErrors++;
        }
    }


    /**
     * Called when an error occurs.
     *
     * @param errorState Information about the error that occurred
     */
    @Override
    public final void b(String errorState) {
        a.a.b.a_2.b("RamblerReader error: " + errorState);
        // Only this error, compared ignoring case, reconnects; any other is only logged.
        if (errorState.equalsIgnoreCase("record failed")) {
            reader.retryConnect();
        }
    }


    @Override
    public final void h() {
        a.a.b.a_2.b("RamblerReader interrupted");
    }


    /**
     * Called when no device is detected.
     */
    @Override
    public final void i() {
        a.a.b.a_2.b("RamblerReader no device detected");
        reader.disableSwipe(); // I/O swipe disable
    }


    /**
     * Called when a timeout occurs.
     */
    @Override
    public final void j() {
        a.a.b.a_2.b("RamblerReader timeout");
        if (canRetry) {
            reader.disableSwipe(); // I/O swipe disable
        } else {
            startReaderIfIdle();
        }
    }


    /**
     * Called while waiting on a card to be swiped.
     */
    @Override
    public final void k() {
        a.a.b.a_2.b("RamblerReader waiting for swiped card");
        reader.cancelSwipe();
    }

    @Override
    public final void l() {
        a.a.b.a_2.b("RamblerReader waiting for device");
    }

    @Override
    public final void m() {
        a.a.b.a_2.b("RamblerReader device plugged in");
    }


    /**
     * Called when the device is unplugged.
     */
    @Override
    public final void n() {
        a.a.b.a_2.b("RamblerReader device unplugged");
        reader.cancelConnection();
        // Cancels the connection first, then stops the device if it is not idle.
        if ((readerDevice.e() != b.a.a.c.STATE_IDLE)) {
            readerDevice.c();
        }
    }


    /**
     * Used internally to start the reader if the device is idle.
     */
    private void startReaderIfIdle() {
        // decodeErrors is reset only when the device is actually restarted.
        if (readerDevice.e() == b.a.a.c.STATE_IDLE) {
            a.a.b.a_2.b("RamblerReader device plugged in: starting reader");
            readerDevice.b();
            decodeErrors = 0;
        }
    }

}
