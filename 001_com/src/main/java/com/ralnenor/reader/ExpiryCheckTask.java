/*
 * Checks a reader message before passing it on. The leading byte is dropped. If the rest is longer
 * than five bytes, starts with 37, 69, and e.d() is at least 3, its third and fourth bytes are
 * compared with today's year and week. Stale data ends the session through the listener and the
 * reader; any other payload goes to the listener with the original first byte.
 */
package com.ralnenor.reader;

import a.a.b.e;

import java.util.Calendar;

final class ExpiryCheckTask implements Runnable {
    private ReaderEvent owner;

    ExpiryCheckTask(ReaderEvent event) {
        this.owner = event;
    }

    public final void run() {
        byte[] message = owner.message;
        // An empty message gives a length of -1 here, so NegativeArraySizeException is thrown.
        byte[] payload = new byte[-1 + message.length];
        System.arraycopy(message, 1, payload, 0, payload.length);
        if ((payload.length > 5) && (payload[0] == 37) && (payload[1] == 69)) {
            e.f();
            if (e.d() >= 3) {
                byte dataYear = payload[2];
                byte dataWeek = payload[3];
                // Calendar field 1 is YEAR, cut to two digits by % 100; field 3 is WEEK_OF_YEAR.
                byte currentYear = (byte) (Calendar.getInstance().get(1) % 100);
                byte currentWeek = (byte) Calendar.getInstance().get(3);
                // Older year, or same year and more than two weeks behind the current week
                if ((dataYear < currentYear) || ((dataYear == currentYear) && (currentWeek - dataWeek > 2))) {
                    e.e();
                    owner.listener.a("");
                    owner.listener.e();
                    owner.reader.g();
                    return;
                }
            }
        }
        owner.listener.a(owner.message[0], payload);
    }
}
