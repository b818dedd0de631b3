/*
 * Passes a reader reply to the session's listener according to the session state. In state 104 the
 * two bytes after a 0x6F 0x02 marker are reported behind a leading 6. A reply that is too short or
 * has no such pair is sent as one zero byte. In state 103 a first 06EE reply is held back, and any
 * other state passes the data on unchanged.
 */
package com.ralnenor.reader;

import com.ralnenor.util.HexUtil;

final class ResponseHandler implements Runnable {
    private ReaderSession owner;
    private final byte[] data;

    ResponseHandler(ReaderSession session, byte[] data) {
        this.owner = session;
        this.data = data;
    }

    public final void run() {
        if (owner.state == 104) {
            if (this.data.length <= 1) {
                owner.listener.a(owner.state, new byte[1]);
                return;
            }
            byte secondByte = 0;
            byte firstByte = 0;
            // Look for the 0x6F 0x02 marker and take the two bytes that follow it
            for (int i = 0; ; i++) {
                // The loop stops below length-3 so i+3 stays in range. In a 5-byte reply only
                // starts 0 and 1 are checked.
                if (i >= this.data.length - 3) {
                    break;
                }
                if (this.data[i] == 111 && this.data[(i + 1)] == 2) {
                    byte found = this.data[(i + 2)];
                    secondByte = this.data[(i + 3)];
                    firstByte = found;
                    break;
                }
            }
            // A marker followed by two zero bytes is reported the same way as a missing marker.
            if (firstByte == 0 && secondByte == 0) {
                owner.listener.a(owner.state, new byte[1]);
                return;
            }
            owner.listener.a(owner.state, new byte[]{6, firstByte, secondByte});
            return;
        }
        if (103 == owner.state) {
            byte[] response = this.data;
            // Only the first "06EE" reply restarts the swipe timeout; attempts is static and is
            // reset once a result goes to the listener.
            if ((ReaderSession.attempts == 0) && (response.length >= 2) && (HexUtil.toHexString(response).equalsIgnoreCase("06EE"))) {
                ReaderSession.attempts = 1 + ReaderSession.attempts;
                owner.swipeTimeout.g();
                return;
            }
            ReaderSession.attempts = 0;
            owner.listener.a(owner.state, this.data);
            return;
        }
        owner.listener.a(owner.state, this.data);
    }
}
