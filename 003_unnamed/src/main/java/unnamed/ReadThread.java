/*
 * Polls the link's input stream every 50 ms while link.running is true, collects bytes in a buffer
 * and cuts them into complete frames for BluetoothLink.handleData. In dualMode each frame's size
 * is byte 1 plus 3. Otherwise frames are delimited by start and end markers with escape bytes, and
 * a frame that arrives without markers but starts with two zero bytes is first wrapped in markers
 * and passed to parseIncoming. Incomplete data stays buffered for the next poll, and any exception
 * clears running and starts a ResetTask.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class ReadThread extends Thread {
        BluetoothLink link;
        /**
         * Holds bytes not yet consumed as a frame; it is reset or replaced each time a frame is
         * cut, keeping only the remainder.
         */
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ReadThread(BluetoothLink link) {
            this.link = link;
        }

        public final void run() {
            while(this.link.running) {
                try {
                    int available;
                    // Reads only what available() reports and copies exactly readCount bytes, so
                    // the loop does not wait inside read and rechecks running on every pass.
                    if((available = this.link.inputStream.available()) > 0) {
                        byte[] readBuffer = new byte[available];
                        int readCount = this.link.inputStream.read(readBuffer, 0, readBuffer.length);
                        byte[] received = new byte[readCount];
                        System.arraycopy(readBuffer, 0, received, 0, readCount);
                        this.buffer.write(received, 0, received.length);
                        byte[] pending = this.buffer.toByteArray();
                        if(!this.link.dualMode) {
                            while(pending != null && pending.length >= 7) {
                                // Unescaped frame starting with two zero bytes
                                if(pending[0] == 0 && pending[1] == 0) {
                                    // Example: length bytes 0x00 0x03 need 8 bytes in all (4
                                    // header, 3 payload, 1 checksum).
                                    int length = (pending[2] & 255) << 8 | pending[3] & 255;
                                    if(pending.length >= length + 5) {
                                        byte[] body = new byte[length + 4];
                                        System.arraycopy(pending, 0, body, 0, body.length);
                                        // On a checksum mismatch, this branch falls through to the
                                        // marker search below, which discards bytes up to the next
                                        // start marker.
                                        if(Checksum.calculate(body) == pending[body.length]) {
                                            this.buffer.reset();
                                            // Bytes after the checksum stay buffered; the break
                                            // leaves them for the next poll.
                                            if(body.length + 1 < pending.length) {
                                                this.buffer.write(pending, body.length + 1, pending.length - body.length - 1);
                                            }

                                            byte[] frame = new byte[length + 5];
                                            System.arraycopy(pending, 0, frame, 0, frame.length);
                                            // Wrap the frame in start/end markers, escaping marker bytes
                                            ByteArrayOutputStream wrapped;
                                            (wrapped = new ByteArrayOutputStream()).write(170);

                                            for(int i = 0; i < frame.length; ++i) {
                                                // The escaping mirrors parseIncoming, which drops
                                                // each 204 escape and keeps the next byte as data;
                                                // -86, -69 and -52 are 170, 187 and 204 as signed
                                                // bytes.
                                                if(frame[i] == -86 || frame[i] == -69 || frame[i] == -52) {
                                                    wrapped.write(204);
                                                }

                                                wrapped.write(frame[i]);
                                            }

                                            wrapped.write(187);
                                            this.link.parseIncoming(wrapped.toByteArray());
                                            break;
                                        }
                                    } else {
                                        // A zero-prefixed frame that is still incomplete waits for
                                        // more bytes.
                                        break;
                                    }
                                }

                                // Skip to the next start marker
                                int start;
                                for(start = 0; start < pending.length && pending[start] != -86; ++start) {
                                    ;
                                }

                                // Bytes before the first start marker are thrown away; with no
                                // marker at all, the buffer becomes empty.
                                if(start > 0) {
                                    this.buffer.reset();
                                    this.buffer.write(pending, start, pending.length - start);
                                    pending = this.buffer.toByteArray();
                                }

                                boolean found = false;

                                // The search starts at 1 because index 0 holds the start marker.
                                for(int end = 1; end < pending.length; ++end) {
                                    if(pending[end] == -69) {
                                        int escapes = 0;

                                        // Example: 204 187 has one escape, so the 187 is data; 204
                                        // 204 187 is an escaped 204 followed by a real end marker.
                                        for(int k = end - 1; k >= 0 && pending[k] == -52; --k) {
                                            ++escapes;
                                        }

                                        // An end marker behind an odd number of escape bytes is data
                                        if(escapes % 2 == 0) {
                                            found = true;
                                            byte[] packet = new byte[end + 1];
                                            System.arraycopy(pending, 0, packet, 0, packet.length);
                                            BluetoothLink.handleData(this.link, packet);
                                            // The frame is handed over with its markers. The
                                            // leftover bytes become the new buffer, and the while
                                            // loop tries another cut if at least 7 bytes remain.
                                            this.buffer = new ByteArrayOutputStream();
                                            if(pending.length == packet.length) {
                                                pending = null;
                                                break;
                                            }

                                            this.buffer.write(pending, packet.length, pending.length - packet.length);
                                            pending = this.buffer.toByteArray();
                                            break;
                                        }
                                    }
                                }

                                // With no unescaped end marker yet, the partial frame waits for
                                // the next poll.
                                if(!found) {
                                    break;
                                }
                            }
                        } else if(pending.length > 1) {
                            // Length-prefixed frames: second byte plus three header/checksum bytes
                            for(; pending.length > 1 && (pending[1] & 255) + 3 <= pending.length; pending = this.buffer.toByteArray()) {
                                // Example: byte 1 = 6 gives a 9-byte frame, the size of the
                                // acknowledgements that handleData sends. The pending.length > 1
                                // check lets byte 1 be read.
                                byte[] packet = new byte[(pending[1] & 255) + 3];
                                System.arraycopy(pending, 0, packet, 0, packet.length);
                                BluetoothLink.handleData(this.link, packet);
                                this.buffer = new ByteArrayOutputStream();
                                // An exact fit leaves the buffer empty; otherwise the remainder is
                                // written back, and the loop header reads it again.
                                if(pending.length == packet.length) {
                                    break;
                                }

                                this.buffer.write(pending, packet.length, pending.length - packet.length);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only the first failure while running starts a ResetTask; once disconnect has
                    // cleared running, an exception from closed streams just ends the loop. The
                    // reset runs on its own thread because disconnect joins this reader.
                    if(this.link.running) {
                        this.link.running = false;
                        (new Thread(new ResetTask(this))).start();
                    }
                }

                if(this.link.running) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }

        }
    }
