/*
 * Parses a device-info reply from the audio channel and reports it to the worker's listener. A
 * packet starting 0x50 0x01 passes two checksum checks, then its payload is decrypted, parsed into
 * result entries, and four values are reported through onDeviceInfo. A failed whole-packet
 * checksum is reported as CRC_ERROR instead. After such a packet, terminalData becomes an empty
 * array and a waiter on CipherNameMiddle.lock is notified. Other packets, and any exception, end
 * the run with no report and no notify.
 */
package com.valvonix.emv;

import java.util.Hashtable;
import java.util.List;

final class ResponseParser implements Runnable {
    private AudioChannel worker;
    private final byte[] packet;

    ResponseParser(AudioChannel worker, byte[] packet) {
        this.worker = worker;
        this.packet = packet;
    }

    public final void run() {
        byte[] chunk;
        byte[] array1;
        Hashtable<String, String> hashtable = new Hashtable<>();
        byte[] array2;
        List<ResultStore> list;

        try {
            // header 0x50 0x01, payload length in bytes 3-4, payload from byte 5, checksum after payload
            if (this.packet[0] == (byte) 0x50 && this.packet[1] == (byte) 1) {
                chunk = new byte[this.packet.length - 1];
                System.arraycopy(this.packet, 0, chunk, 0, chunk.length);
                // First check: the checksum over every byte but the last must equal the last byte.
                if (Checksum.compute(chunk) == this.packet[chunk.length]) {
                    if (this.packet.length > 2 && this.packet[0] == (byte) 0x50 && this.packet[1] == (byte) 0x01 && this.packet.length >= 5) {
                        int size = (this.packet[3] & 0xFF) << 8 | this.packet[4] & 0xFF;
                        // For example, length bytes 0x00 0x03 give size 3, so at least 9 bytes are
                        // needed: 5 header bytes, 3 payload bytes and 1 checksum byte.
                        if (this.packet.length >= size + 6) {
                            array1 = new byte[size + 5];
                            System.arraycopy(this.packet, 0, array1, 0, array1.length);
                            // The second check covers only the header and payload, so any bytes
                            // past size + 6 play no part in it.
                            if (Checksum.compute(array1) == this.packet[array1.length]) {
                                array2 = new byte[size];
                                System.arraycopy(this.packet, 5, array2, 0, array2.length);
                                list = ResultStore.parse(CryptoUtil.decrypt(array2));
                                String firmwareVersion = ResultStore.find(list, "").value;
                                String productId = ResultStore.find(list, "").value;
                                String packetFormatId = ResultStore.find(list, "").value;
                                String maxSendPacketSize = ResultStore.find(list, "").value;
                                hashtable.put("firmwareVersion", firmwareVersion);
                                hashtable.put("productId", productId);
                                hashtable.put("packetFormatId", packetFormatId);
                                hashtable.put("maxSendPacketSize", maxSendPacketSize);
                                this.worker.listener.onDeviceInfo(hashtable);
                            }
                        }
                    }
                } else {
                    this.worker.listener.onDeviceError(DeviceError.CRC_ERROR);
                }
                // This also runs after a checksum failure, so a waiter is released whether or not
                // info was reported.
                CipherNameMiddle.terminalData = new byte[0];
                synchronized (CipherNameMiddle.lock) {
                    CipherNameMiddle.lock.notify();
                }
                return;
            }
        } catch (Exception e) {
        }
    }

}
