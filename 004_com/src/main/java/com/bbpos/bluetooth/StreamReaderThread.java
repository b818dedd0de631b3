/*
 * Polls the connection's input stream every 50 ms, gathers the bytes in a private buffer and
 * splits them into packets. When no reply is awaited it accepts raw checksummed packets, which it
 * re-frames and passes to handleBytes, or 0xAA…0xBB framed packets, which go to dispatchPacket.
 * While a reply is awaited it splits packets by a length byte instead. Bytes of an incomplete
 * packet stay buffered for a later poll, and any exception clears running and starts a
 * ReconnectTask.
 */
package com.bbpos.bluetooth;

import java.io.ByteArrayOutputStream;

final class StreamReaderThread extends Thread {
    /**
     * Holds bytes that have been received but not yet consumed; it is reset or replaced each time
     * a packet is taken off its front.
     */
    private ByteArrayOutputStream buffer;
    BluetoothConnection connection;

    private StreamReaderThread(BluetoothConnection connection) {
        this.buffer = new ByteArrayOutputStream();
        this.connection = connection;
    }

    StreamReaderThread(BluetoothConnection connection, byte unused) {
        this(connection);
    }

    @Override
    public final void run() {
        while (this.connection.running) {
            byte[] buf;
            try {
                int length = this.connection.inputStream.available();
                if (length > 0) {
                    byte[] t = new byte[length];
                    // read may return fewer bytes than available reported, so only the count
                    // actually read is copied; an end-of-stream result of -1 makes this allocation
                    // throw, which takes the reconnect path.
                    byte[] all = new byte[this.connection.inputStream.read(t, 0, t.length)];
                    System.arraycopy(t, 0, all, 0, all.length);

                    this.buffer.write(all, 0, all.length);
                    buf = this.buffer.toByteArray();

                    if (!this.connection.awaitingReply) {
                        // Seven bytes is the smallest buffer examined; shorter leftovers wait for
                        // more data.
                        while (buf != null && buf.length >= 7) {
                            if (buf[0] == (byte) 0 && buf[1] == (byte) 0) {
                                // Raw form: two zero bytes, a big-endian length in bytes 2 and 3,
                                // the payload, then one checksum byte. For example, length 3 needs
                                // 3 + 5 = 8 bytes; the first 7 are checksummed and compared with
                                // buf[7].
                                int packetLength = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                                if (buf.length >= packetLength + 5) {
                                    byte[] packet = new byte[(packetLength + 4)];
                                    System.arraycopy(buf, 0, packet, 0, packet.length);

                                    // On a checksum mismatch the bytes are not discarded; control
                                    // falls through to the framed scan below.
                                    if (Checksum.calculate(packet) == buf[packet.length]) {
                                        this.buffer.reset();
                                        // Bytes after the checksum stay in the buffer, but the
                                        // break below leaves them untouched until a later read
                                        // brings new bytes.
                                        if (packet.length + 1 < buf.length) {
                                            this.buffer.write(buf, packet.length + 1, (buf.length - packet.length) - 1);
                                        }
                                        byte[] dataArr = new byte[(packetLength + 5)];
                                        System.arraycopy(buf, 0, dataArr, 0, dataArr.length);

                                        // Frame the raw packet with 0xAA/0xBB, escaping control bytes with 0xCC
                                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                                        data.write(-86);
                                        for (int i = 0; i < dataArr.length; i++) {
                                            if (dataArr[i] == -86 || dataArr[i] == -69 || dataArr[i] == -52) {
                                                data.write(-52);
                                            }
                                            data.write(dataArr[i]);
                                        }
                                        data.write(-69);

                                        this.connection.handleBytes(data.toByteArray());
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int startIndex = 0;
                            // Bytes before the first 0xAA are dropped, and with no 0xAA at all the
                            // buffer is emptied.
                            while (startIndex < buf.length && buf[startIndex] != -86) {
                                startIndex++;
                            }
                            if (startIndex > 0) {
                                this.buffer.reset();
                                this.buffer.write(buf, startIndex, buf.length - startIndex);
                                buf = this.buffer.toByteArray();
                            }
                            // An end marker counts only if it is not escaped by an odd number of 0xCC bytes
                            boolean found = false;
                            for (int i = 1; i < buf.length; i++) {
                                if (buf[i] == -69) {
                                    int count = 0;
                                    // For example, CC CC BB counts two escapes, so BB ends the
                                    // packet, while CC BB counts one, so BB is data.
                                    for (int j = i - 1; j >= 0 && buf[j] == -52; j--) {
                                        count++;
                                    }
                                    if (count % 2 == 0) {
                                        found = true;
                                        byte[] packet = new byte[(i + 1)];
                                        System.arraycopy(buf, 0, packet, 0, packet.length);
                                        BluetoothConnection.dispatchPacket(this.connection, packet);
                                        // The dispatched packet, both markers included, is
                                        // removed; any remainder becomes the new buffer and the
                                        // outer loop tries for another packet.
                                        this.buffer = new ByteArrayOutputStream();
                                        if (buf.length == packet.length) {
                                            buf = null;
                                            break;
                                        } else {
                                            this.buffer.write(buf, packet.length, buf.length - packet.length);
                                            buf = this.buffer.toByteArray();
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!found) {
                                break;
                            }
                        }
                    } else if (buf.length > 1) {
                        // Reply form: packet size is byte 1 plus 3, so buf[1] = 5 gives an 8-byte
                        // packet. Complete packets are dispatched in turn, and a short tail stays
                        // buffered.
                        while (buf.length > 1 && ((buf[1] & 0xff) + 3) <= buf.length) {
                            byte[] packet = new byte[((buf[1] & 0xff) + 3)];
                            System.arraycopy(buf, 0, packet, 0, packet.length);
                            BluetoothConnection.dispatchPacket(this.connection, packet);
                            this.buffer = new ByteArrayOutputStream();
                            if (buf.length == packet.length) {
                                break;
                            }
                            this.buffer.write(buf, packet.length, buf.length - packet.length);
                            buf = this.buffer.toByteArray();
                        }
                    }
                }
            } catch (Exception e) {
                // Checking running lets only the first failure start a ReconnectTask; clearing it
                // also ends this read loop.
                if (this.connection.running) {
                    this.connection.running = false;
                    new Thread(new ReconnectTask(this)).start();
                }
            }
            if (this.connection.running) {
                try {
                    sleep(50L);
                } catch (InterruptedException e2) {
                }
            }
        }
    }
}
