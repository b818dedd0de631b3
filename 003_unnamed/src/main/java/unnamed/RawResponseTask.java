/*
 * Checks a raw response that starts with bytes 0x50 0x01 and reports device information from it.
 * The packet is a 5-byte head whose bytes 3 and 4 give the payload length, then the payload, then
 * a checksum byte. The TLV values of four tags go into a Hashtable for callback.onDeviceInfo.
 * Whatever the checksum outcome, the session key is then set to an empty array and one thread
 * waiting on ReaderController.lock is woken.
 */
package unnamed;

import java.util.Hashtable;
import java.util.List;

final class RawResponseTask implements Runnable {
    private CipherNameParts parts;

    private final byte[] data;

    RawResponseTask(final CipherNameParts parts, final byte[] data) {
        this.parts = parts;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            // Responses with another lead-in are dropped without waking the lock. A response
            // shorter than 2 bytes throws and is swallowed.
            if (this.data[0] == 0x50 && this.data[1] == 0x01) {
                final byte[] noChk = new byte[this.data.length - 1];
                System.arraycopy(this.data, 0, noChk, 0, noChk.length);

                // The first check covers every byte but the last and compares against the last
                // byte. A mismatch is reported as CRC_ERROR, and the waiter is still woken.
                if (Checksum2.calculate(noChk) == this.data[noChk.length]) {
                    if (this.data.length > 2 && this.data[0] == 0x50 && this.data[1] == 0x01 && this.data.length >= 5) {
                        // Payload length is big-endian in bytes 3 and 4
                        final int len = (this.data[3] & 0xFF) << 8 | this.data[4] & 0xFF;

                        // With len 3 the data needs at least 9 bytes, and bytes 0 to 7 are checked
                        // against byte 8. When the length is exact, this repeats the first check.
                        // A short packet or a failed second check reports nothing, but the waiter
                        // is still woken.
                        if (this.data.length >= len + 6) {
                            byte[] fullPkt = new byte[len + 5];
                            System.arraycopy(this.data, 0, fullPkt, 0, fullPkt.length);

                            if (Checksum2.calculate(fullPkt) == this.data[fullPkt.length]) {
                                byte[] payload = new byte[len];
                                System.arraycopy(this.data, 5, payload, 0, payload.length);

                                final List info = TlvParser.parse(HexUtil2.toHex(payload));

                                String fw = TlvParser.find(info, "D7").value;
                                String id = TlvParser.find(info, "D3").value;
                                String format = TlvParser.find(info, "D4").value;
                                String pktSizeStr = TlvParser.find(info, "DF3A").value;

                                // Hashtable rejects null values. Any exception here, including a
                                // missing tag, jumps to the catch and skips the reset and notify
                                // below.
                                Hashtable devInfo = new Hashtable();
                                devInfo.put("firmwareVersion", fw);
                                devInfo.put("productId", id);
                                devInfo.put("packetFormatId", format);
                                devInfo.put("maxSendPacketSize", pktSizeStr);
                                this.parts.callback.onDeviceInfo(devInfo);
                            }
                        }
                    }
                } else {
                    this.parts.callback.notifyFailure(ErrorCode3.CRC_ERROR, "");
                }

                ReaderController.sessionKeyData = new byte[0];

                // notify wakes only one waiter. The monitor must be held to call it, hence the
                // synchronized block.
                synchronized (ReaderController.lock) {
                    ReaderController.lock.notify();
                }
            }
        } catch (final Exception ignored) {
            // Intentionally ignored
        }
    }
}
