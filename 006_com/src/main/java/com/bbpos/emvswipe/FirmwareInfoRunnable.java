/*
 * Checks a firmware-info response twice and turns its TLV payload into a four-entry table for
 * onFirmwareInfoReceived. The first check is a checksum over every byte but the last. The second
 * is a checksum over the header plus the declared payload length. Every packet that starts with
 * bytes 80 and 1 then clears the shared last-response buffer and wakes one thread waiting on
 * DeviceController.responseLock.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;
import java.util.List;

final class FirmwareInfoRunnable implements Runnable {
    private ResponseHandler owner;

    private final byte[] packet;

    FirmwareInfoRunnable(ResponseHandler handler, byte[] data) {
        owner = handler;
        packet = data;
    }

    public final void run() {
        try {
            if (packet[0] == 80 && packet[1] == 1) {
                byte[] body = new byte[packet.length - 1];
                System.arraycopy(packet, 0, body, 0, body.length);
                // The last byte must equal the checksum of all bytes before it. If it does not,
                // CRC_ERROR is reported with an empty message and the table is never built.
                if (Checksum.calculate(body) == packet[body.length]) {
                    if (packet.length > 2 && packet[0] == 80 && packet[1] == 1 && packet.length >= 5) {
                        // payload length is stored big-endian in bytes 3 and 4
                        int dataLength = (packet[3] & 0xff) << 8 | packet[4] & 0xff;
                        // For example, bytes 3 and 4 of 0x00 0x1A give 26. The packet then needs
                        // at least 32 bytes: the frame is the first 31, and its checksum sits at
                        // index 31. If this check or the next fails, the listener is told nothing,
                        // but the notify below still runs.
                        if (packet.length >= dataLength + 6) {
                            byte[] frame = new byte[dataLength + 5];
                            System.arraycopy(packet, 0, frame, 0, frame.length);
                            if (Checksum.calculate(frame) == packet[frame.length]) {
                                byte[] payload = new byte[dataLength];
                                // The payload starts after the five header bytes and is
                                // hex-encoded before TLV parsing.
                                System.arraycopy(packet, 5, payload, 0, payload.length);
                                List tags = TlvParser.parse(HexUtil.toHexString(payload));
                                String firmwareVersion = TlvParser.find(tags, "D7").value;
                                String productId = TlvParser.find(tags, "D3").value;
                                String packetFormatId = TlvParser.find(tags, "D4").value;
                                String maxSendPacketSize = TlvParser.find(tags, "DF3A").value;
                                Hashtable hashtable = new Hashtable();
                                hashtable.put("firmwareVersion", firmwareVersion);
                                hashtable.put("productId", productId);
                                hashtable.put("packetFormatId", packetFormatId);
                                hashtable.put("maxSendPacketSize", maxSendPacketSize);
                                owner.listener.onFirmwareInfoReceived(hashtable);
                            }
                        }
                    }
                } else {
                    owner.listener.onError(ErrorCode.CRC_ERROR, "");
                }
                // This reset and notify run after success, after a CRC error, or after a dropped
                // frame. An exception, such as one from a packet shorter than two bytes, skips
                // both steps.
                DeviceController.lastResponse = new byte[0];
                synchronized (DeviceController.responseLock) {
                    DeviceController.responseLock.notify();
                }
            }
        } catch (Exception exception) {}
    }
}
