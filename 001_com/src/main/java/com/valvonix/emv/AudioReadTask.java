/*
 * Runs the receive loop on the recording thread: it reads PCM blocks while the controller's
 * recording flag is true and feeds each 16-bit sample to the controller's TonePacket decoder. It
 * then validates every packet the decoder completes. Validation checks the framing and the
 * Checksum byte and trims the packet to its declared size, and the owner gets the result: short
 * frames go to onResponse, longer ones to CipherNameMiddle.onCommandReply. Each completed packet
 * also triggers notifyANNow. Failures while DeviceState.running is false raise COMM_ERROR on the
 * third one since the last success.
 */
package com.valvonix.emv;

import java.util.Locale;

final class AudioReadTask implements Runnable {
    private AudioController recorder;

    AudioReadTask(AudioController controller) {
        this.recorder = controller;
    }

    @Override
    public final void run() {
        // A 4096-byte read holds up to 2048 samples.
        byte[] bArr3 = new byte[4096];
        // bytes discarded right after recording starts
        this.recorder.skipSamples = 26460;
        while (this.recorder.recording) {
            int read = this.recorder.recorder.read(bArr3, 0, bArr3.length);
            // A whole block is dropped while skipping, even when only part of it was needed to
            // bring the count to zero.
            if (this.recorder.skipSamples > 0) {
                AudioController controller = this.recorder;
                controller.skipSamples -= read;
                continue;
            }
            if (read > 0) {
                if (this.recorder.capturing) {
                    // Raw bytes are kept for takeSamples only while a capture window is open.
                    this.recorder.buffer.write(bArr3, 0, read);
                }
                // The bound read - 1 keeps an odd trailing byte from being paired; that byte is
                // dropped.
                for (int i = 0; i < read - 1; i += 2) {
                    short sample = (short) ((bArr3[i] & 255) | ((bArr3[i + 1] & 255) << 8));
                    byte[] packet = null;
                    // nextPacket is only called after feed reports that a packet is complete.
                    if (this.recorder.decoder.feed(sample)) {
                        packet = this.recorder.decoder.nextPacket();
                    }
                    if (packet != null) {
                        ParseResult parseResult;
                        if (packet.length >= 4) {
                            if (packet[0] == -15) {
                                // short frame: three bytes followed by a checksum byte
                                byte[] body = new byte[3];
                                System.arraycopy(packet, 0, body, 0, body.length);
                                if (Checksum.compute(body) != packet[body.length]) {
                                    parseResult = ParseResult.CRC_ERROR;
                                } else {
                                    byte[] trimmed = new byte[4];
                                    System.arraycopy(packet, 0, trimmed, 0, 4);
                                    packet = trimmed;
                                    parseResult = ParseResult.SUCCESS;
                                }
                            } else if (packet.length < 5) {
                                parseResult = ParseResult.LENGTH_INCORRECT;
                            } else {
                                // four header bytes (length in bytes 2..3), data, then a checksum byte
                                int length = ((packet[2] & 255) << 8) | (packet[3] & 255);
                                // Extra trailing bytes are allowed; with length 2 the packet needs
                                // at least 7 bytes, the checksum covers bytes 0 to 5 and is
                                // compared with byte 6.
                                if (packet.length >= length + 5) {
                                    byte[] body = new byte[length + 4];
                                    System.arraycopy(packet, 0, body, 0, body.length);
                                    if (Checksum.compute(body) != packet[body.length]) {
                                        parseResult = ParseResult.CRC_ERROR;
                                    } else {
                                        byte[] trimmed = new byte[length + 5];
                                        System.arraycopy(packet, 0, trimmed, 0, length + 5);
                                        packet = trimmed;
                                        parseResult = ParseResult.SUCCESS;
                                    }
                                } else if (packet[0] != (byte) 81 || (packet[1] & 128) == 0) {
                                    parseResult = ParseResult.LENGTH_INCORRECT;
                                } else {
                                    length--;
                                    if (packet.length < length + 5) {
                                        parseResult = ParseResult.LENGTH_INCORRECT;
                                    } else {
                                        byte[] body = new byte[length + 4];
                                        System.arraycopy(packet, 0, body, 0, body.length);
                                        if (Checksum.compute(body) == packet[body.length]) {
                                            byte[] trimmed = new byte[length + 5];
                                            System.arraycopy(packet, 0, trimmed, 0, length + 5);
                                            packet = trimmed;
                                            parseResult = ParseResult.SUCCESS;
                                        } else {
                                            parseResult = ParseResult.LENGTH_INCORRECT;
                                        }
                                    }
                                }
                            }
                        } else {
                            parseResult = ParseResult.LENGTH_INCORRECT;
                        }
                        StringBuilder stringBuilder = new StringBuilder("in: ");
                        stringBuilder.append(CryptoUtil.convert(packet));
                        String stringBuilder2 = stringBuilder.toString();
                        if (parseResult == ParseResult.SUCCESS) {
                            StringBuilder stringBuilder3 = new StringBuilder(String.valueOf(stringBuilder2));
                            stringBuilder3.append(" (CRC Success)");
                            stringBuilder3.toString();
                        } else {
                            // Only a packet that failed validation can set ready, when its hex
                            // text after the four-character prefix starts with one of two fixed
                            // patterns.
                            if (stringBuilder2.substring(4).toLowerCase(Locale.ENGLISH).startsWith("4b0000fe") || stringBuilder2.substring(4).toLowerCase(Locale.ENGLISH).startsWith("0212")) {
                                this.recorder.ready = true;
                            }
                            if (parseResult == ParseResult.CRC_ERROR) {
                                StringBuilder stringBuilder4 = new StringBuilder(String.valueOf(stringBuilder2));
                                stringBuilder4.append(" (CRC Error)");
                                stringBuilder4.toString();
                            } else if (parseResult == ParseResult.LENGTH_INCORRECT) {
                                StringBuilder stringBuilder5 = new StringBuilder(String.valueOf(stringBuilder2));
                                stringBuilder5.append(" (Length Incorrect)");
                                stringBuilder5.toString();
                            }
                        }
                        LogUtil.reset();
                        // Called for every completed packet, whatever the parse result.
                        this.recorder.owner.notifyANNow();
                        if (parseResult == ParseResult.SUCCESS) {
                            // A success clears the failure count used by the COMM_ERROR check
                            // below.
                            this.recorder.errorCount = 0;
                            if (packet[0] == -15) {
                                // Short frame: bytes 1 and 2 become the EncodedBlock.
                                this.recorder.owner.onResponse(new EncodedBlock(packet[1], packet[2]));
                            } else {
                                try {
                                    // Data starts at byte 4 and runs for the length in bytes 2 and
                                    // 3; any exception while copying or dispatching is swallowed.
                                    byte[] data = new byte[(((packet[2] & 255) << 8) | (packet[3] & 255))];
                                    System.arraycopy(packet, 4, data, 0, data.length);
                                    CipherNameMiddle.onCommandReply(new RequestFrame(packet[0], packet[1], data));
                                } catch (Exception e) {
                                }
                            }
                        } else if (!DeviceState.running) {
                            this.recorder.errorCount += 1;
                            // The test is for exactly 3, so the error is reported once until a
                            // success resets the count.
                            if (this.recorder.errorCount == 3) {
                                this.recorder.owner.notifyError(DeviceError.COMM_ERROR);
                            }
                        }
                    }
                }
            }
        }
    }
}
