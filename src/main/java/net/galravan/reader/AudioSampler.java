/*
 * Assembles demodulated bits into bytes and frames, most significant bit first. Two 2048-byte
 * buffers let one completed frame wait while the next fills. setState moves between IDLE, PREAMBLE
 * and DATA and resets counters on each change. A frame closes on a DATA-to-IDLE change in SILENCE
 * mode, or on a byte count in LENGTH mode; closing swaps the buffers and sets frameReady, and
 * consumeFrame then copies the frame out and clears the flag. The timing thresholds are fixed
 * multiples of bitPeriod, the number of samples per bit.
 */
package net.galravan.reader;

final class AudioSampler {

    /**
     * Thresholds in samples, each a fixed multiple of bitPeriod set by computeThresholds.
     */
    private double quarterBitTime;
    private double fourTenthsBitTime;
    private double sixTenthsBitTime;
    private double threeQuartersBitTime;
    private double oneAndQuarterBitTime;
    private double oneAndThreeQuartersBitTime;
    private double twoAndQuarterBitTime;
    private double sixBitTime;
    private DecodeListener[] patterns;
    private ReaderState state = ReaderState.IDLE;
    private Status mode;
    private double bitPeriod;
    private int sampleRate;
    private int baudRate;
    private boolean frameReady = false;

    /**
     * bufferA and bufferB take turns as activeBuffer and completedBuffer; completedLength is the
     * count of valid bytes in completedBuffer.
     */
    private byte bufferA[] = new byte[2048];
    private byte bufferB[] = new byte[2048];

    private byte activeBuffer[] = bufferA;
    private byte completedBuffer[] = null;
    private int byteIndex = 0;
    private int completedLength = 0;
    private int preambleLength = 0;
    private int dataOffset = 0;
    /**
     * Bit position within the current byte, starting at 0x80; it reaches 0 after the eighth bit.
     */
    private byte bitMask = (byte) 0x80;

    private byte currentByte;
    private boolean dataStarted;

    final ReaderState getState() {
        return state;
    }

    final Status getMode() {
        return mode;
    }

    final double getBitPeriod() {
        return bitPeriod;
    }

    final boolean isFrameReady() {
        return frameReady;
    }

    final int getBaudRate() {
        return baudRate;
    }

    final byte getCurrentByte() {
        return currentByte;
    }

    final boolean isDataStarted() {
        return dataStarted;
    }

    final double getQuarterBitTime() {
        return quarterBitTime;
    }

    final double getFourTenthsBitTime() {
        return fourTenthsBitTime;
    }

    final double getSixTenthsBitTime() {
        return sixTenthsBitTime;
    }

    final double getThreeQuartersBitTime() {
        return threeQuartersBitTime;
    }

    final double getOneAndQuarterBitTime() {
        return oneAndQuarterBitTime;
    }

    final double getOneAndThreeQuartersBitTime() {
        return oneAndThreeQuartersBitTime;
    }

    final double getTwoAndQuarterBitTime() {
        return twoAndQuarterBitTime;
    }

    final double getSixBitTime() {
        return sixBitTime;
    }

    /**
     * The sample rate is 44100 unless exactly 16000 is passed, and any other value is ignored. At
     * 44100 and 1000 baud, bitPeriod is 44.1 samples and quarterBitTime is 11.025; at 16000 they
     * are 16 and 4. The division is done in double, so a baud rate of 0 gives Infinity rather than
     * an exception.
     */
    public AudioSampler(Status Mode, int specifiedBaudRate, int specifiedSampleRate, DecodeListener[] registeredPatterns) {
        this.patterns = registeredPatterns;
        mode = Mode;
        this.sampleRate = 44100;
        this.baudRate = specifiedBaudRate;
        this.bitPeriod = (double) this.sampleRate / this.baudRate;
        computeThresholds();
        if (specifiedSampleRate == 16000) {
            this.sampleRate = specifiedSampleRate;
            this.bitPeriod = (double) this.sampleRate / this.baudRate;
            computeThresholds();
        }
        reset();
    }

    /**
     * Allocates fresh buffers, so any frame not yet consumed is dropped.
     */
    final void reset() {
        state = ReaderState.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        activeBuffer = bufferA;
        completedBuffer = null;
        byteIndex = 0;
        completedLength = 0;
        bitMask = (byte) 0x80;
        frameReady = false;
        preambleLength = 0;
        dataOffset = 0;
        currentByte = 0;
        dataStarted = false;
    }

    final void decodeBit(byte bit) {

        // A value other than 0 or 1 leaves the buffer bit as it was but still advances the mask.
        if (bit == 0)
            activeBuffer[byteIndex] &= ~bitMask;
        else if (bit == 1)
            activeBuffer[byteIndex] |= bitMask;

        // Shifting the byte 0x80 sign-extends it to 0xC0, so masking with 0x7F clears the copied
        // sign bit. The mask goes 0x80, 0x40, 0x20 and so on, and after 0x01 it reaches 0, which
        // ends the byte.
        bitMask >>= 1;
        bitMask &= (byte) 0x7F;

        // Runs on every bit: while the first byte is still filling, currentByte reads 0; from the
        // second byte on, it exposes that first byte.
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                currentByte = 0;
                dataStarted = false;
            } else if (byteIndex == 1) {
                currentByte = activeBuffer[0];
                dataStarted = true;
            }
        }
        if (bitMask != 0)
            return;
        bitMask = (byte) 0x80;
        // The index stops at 2047, so bytes past the end of the buffer overwrite the last slot.
        if (byteIndex < (2048 - 1))
            ++byteIndex;
        if (mode == Status.SILENCE)
            return;
        else if (mode == Status.LENGTH) {
            if (null == patterns)
                return;
            int unsigned_byte = 0xFF & (int) activeBuffer[0];
            // The loop body does not use i, so the check passes only when patterns is non-empty
            // and the first byte is 0; otherwise the state drops to IDLE.
            if (byteIndex == 1) {
                Boolean patternPassed = false;
                for (int i = 0, len = patterns.length; i < len; i++) {
                    if (unsigned_byte == 0) {
                        dataOffset = 0;
                        patternPassed = true;
                        break;
                    }
                }
                if (!patternPassed)
                    setState(ReaderState.IDLE);
                return;
            } else if (byteIndex == 4) {
                for (int i = 0, len = patterns.length; i < len; i++) {
                    if (unsigned_byte == 0) {
                        preambleLength = 0;
                        break;
                    }
                }
                return;
            }

            else if (byteIndex <= 4)
                return;

            // The frame closes once byteIndex reaches dataOffset + preambleLength, and
            // completedLength takes that sum rather than the number of bytes collected.
            // setState(IDLE) zeroes byteIndex first, and if an earlier frame is still unconsumed,
            // this one is discarded.
            if (byteIndex >= (dataOffset + preambleLength)) {
                setState(ReaderState.IDLE);

                if (false == frameReady) {
                    if (activeBuffer == bufferA) {
                        activeBuffer = bufferB;
                        completedBuffer = bufferA;
                    } else {
                        activeBuffer = bufferA;
                        completedBuffer = bufferB;
                    }
                    frameReady = true;
                    byteIndex = 0;
                    bitMask = (byte) 0x80;
                    completedLength = dataOffset + preambleLength;
                }
            }
        }
    }

    /**
     * Only a real change has any effect. Entering IDLE from DATA in SILENCE mode publishes the
     * whole bytes collected as a frame, unless one is already pending. Entering PREAMBLE clears
     * frameReady, so an unconsumed frame is lost, and entering DATA clears currentByte.
     */
    final void setState(ReaderState newState) {
        ReaderState oldState = this.state;
        if (newState != this.state) {
            this.state = newState;
            if (this.state == ReaderState.IDLE) {
                if (mode == Status.SILENCE) {
                    if (oldState == ReaderState.DATA) {
                        if (false == frameReady) {
                            if (activeBuffer == bufferA) {
                                activeBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                activeBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            frameReady = true;
                            // Counts whole bytes only and leaves out a partly filled byte; for
                            // example, 19 bits give 2.
                            completedLength = byteIndex;
                            byteIndex = 0;
                            bitMask = (byte) 0x80;
                        }
                    }
                } else if (mode == Status.LENGTH) {
                }
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (this.state == ReaderState.PREAMBLE) {
                frameReady = false;
                preambleLength = 0;
                dataOffset = 0;
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (this.state == ReaderState.DATA) {
                currentByte = 0;
                dataStarted = false;
            }
        }
        if (oldState == this.state)
            return;
        if (oldState == ReaderState.IDLE && this.state == ReaderState.PREAMBLE) {
        } else if (oldState == ReaderState.PREAMBLE && this.state == ReaderState.DATA) {
        } else if (oldState == ReaderState.DATA && this.state == ReaderState.IDLE) {
        } else if (oldState == ReaderState.PREAMBLE && this.state == ReaderState.IDLE) {
        }
    }


    /**
     * Valid only while isFrameReady is true; the copy keeps the result apart from the buffer,
     * which a later swap reuses.
     */
    final byte[] consumeFrame() {
        byte[] returnBuffer = new byte[completedLength];
        System.arraycopy(completedBuffer, 0, returnBuffer, 0, completedLength);
        frameReady = false;
        dataStarted = false;
        currentByte = 0;
        return returnBuffer;
    }


    /**
     * Must run after bitPeriod is set; the constructor calls it again when the sample rate
     * changes.
     */
    private void computeThresholds() {
        quarterBitTime = 0.25 * this.bitPeriod;
        fourTenthsBitTime = 0.4 * this.bitPeriod;
        sixTenthsBitTime = 0.6 * this.bitPeriod;
        threeQuartersBitTime = 0.75 * this.bitPeriod;
        oneAndQuarterBitTime = 1.25 * this.bitPeriod;
        oneAndThreeQuartersBitTime = 1.75 * this.bitPeriod;
        twoAndQuarterBitTime = 2.25 * this.bitPeriod;
        sixBitTime = 6.0 * this.bitPeriod;
    }
}
