/*
 * Assembles a bit stream into bytes and hands finished frames over through a pair of swapped byte
 * buffers. Bits arrive one at a time through feedBit, MSB first, and are written into the active
 * buffer. In LENGTH mode a frame is closed by the byte-count check inside feedBit; in SILENCE mode
 * it is closed when setState moves from DATA to IDLE. Closing a frame swaps the buffers and sets
 * ready, and extractFrame then copies the frame out and clears ready. The constructor also derives
 * sample-count thresholds from the sample and baud rates, which the getters expose.
 */
package com.ralnenor;

final class SignalDecoder {

    enum DecodeState {
        IDLE,
        PREAMBLE,
        DATA
    }

    /**
     * Changed by setState and put back to IDLE by reset; feedBit writes bits whatever this state
     * is.
     */
    private DecodeState              state            = DecodeState.IDLE;
    private FrameMode                mode;
    private int                      sampleRate;
    private int                      baudRate;
    private double                   samplesPerBit; // double to track fraction
    private double                   quarterBitSamples;
    private double                   threeQuartersBitSamples;
    private double                   fiveQuartersBitSamples;
    private double                   sevenQuartersBitSamples;
    private double                   nineQuartersBitSamples;
    private double                   twoFifthsBitSamples;
    private double                   threeFifthsBitSamples;
    private double                   sixBitSamples;
    /**
     * True from the moment a frame is closed until extractFrame or entry into PREAMBLE clears it;
     * while it is true, no further frame is swapped in.
     */
    private boolean                  ready            = false;

    /**
     * The two fixed 2048-byte buffers alternate roles: one receives bits while the other holds the
     * last completed frame.
     */
    private byte[]                   bufferA          = new byte[2048];
    private byte[]                   bufferB          = new byte[2048];
    private byte[]                   activeBuffer     = bufferA;
    private byte[]                   completedBuffer  = null;

    private FrameListener[]          listeners;
    /**
     * Index of the byte being filled; it stops at 2047, so bits beyond the buffer keep landing in
     * the last byte.
     */
    private int                      byteIndex        = 0;
    /**
     * Byte count of the frame held in completedBuffer, which is how many bytes extractFrame
     * copies.
     */
    private int                      frameLength      = 0;
    /**
     * Single-bit mask selecting the next bit position, starting at the top bit 0x80.
     */
    private byte                     bitMask          = (byte) 0x80;
    private int                      lengthField      = 0;
    private int                      headerLength     = 0;

    protected static final byte[]    PREAMBLE_BYTES   = {-73, 65, -80, 68};

    final DecodeState getState() {
        return state;
    }

    final FrameMode getMode() {
        return mode;
    }

    final double getSamplesPerBit() {
        return samplesPerBit;
    }

    final boolean isReady() {
        return ready;
    }

    final int getBaudRate() {
        return baudRate;
    }

    final double getQuarterBitSamples() {
        return quarterBitSamples;
    }

    final double getTwoFifthsBitSamples() {
        return twoFifthsBitSamples;
    }

    final double getThreeFifthsBitSamples() {
        return threeFifthsBitSamples;
    }

    final double getThreeQuartersBitSamples() {
        return threeQuartersBitSamples;
    }

    final double getFiveQuartersBitSamples() {
        return fiveQuartersBitSamples;
    }

    final double getSevenQuartersBitSamples() {
        return sevenQuartersBitSamples;
    }

    final double getNineQuartersBitSamples() {
        return nineQuartersBitSamples;
    }

    final double getSixBitSamples() {
        return sixBitSamples;
    }

    public SignalDecoder(FrameMode frameMode, int baudRate, int sampleRate,
                         FrameListener[] listeners) {
        this.listeners = listeners;
        mode = frameMode;
        // Any sampleRate argument other than 16000 is replaced by 44100; thresholds are computed
        // for 44100 first and recomputed only when 16000 was passed.
        this.sampleRate = 44100;
        this.baudRate = baudRate;
        this.samplesPerBit = (double) this.sampleRate / this.baudRate;
        computeThresholds();

        if (sampleRate == 16000) {
            this.sampleRate = sampleRate;
            this.samplesPerBit = (double) this.sampleRate / this.baudRate;
            computeThresholds();
        }

        reset();
    }

    /**
     * Allocates fresh zeroed buffers, so a frame not yet extracted is lost, and completedBuffer
     * stays null until the next frame closes.
     */
    final void reset() {
        state = DecodeState.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        activeBuffer = bufferA;
        completedBuffer = null;
        byteIndex = 0;
        frameLength = 0;
        bitMask = (byte) 0x80;
        ready = false;
        lengthField = 0;
        headerLength = 0;
    }

    final void feedBit(byte bit) {
        // Push bit (MSB-first into current byte)
        if (bit == 0) {
            activeBuffer[byteIndex] &= ~bitMask;
        } else {
            if (bit == 1) {
                activeBuffer[byteIndex] |= bitMask;
            }
        }

        // The byte is promoted to int with sign extension, so 0x80 (-128) shifts to 0xC0 (-64),
        // and masking with 0x7F yields 0x40. Without the mask the top bit would stay set and the
        // mask would never reach zero. After 0x01 the shift gives 0, which marks a full byte.
        bitMask >>= 1;
        bitMask = (byte) (bitMask & 0x7F);

        if (byteIndex < 2) {
            if (byteIndex == 0) {
            } else if (byteIndex == 1) {
            }
        }

        if (bitMask == 0) {
            bitMask = (byte) 0x80;
            if (byteIndex < 2047) {
                byteIndex++;
            }

            if (mode == FrameMode.SILENCE) {
            } else if (mode == FrameMode.LENGTH && listeners != null) {
                // Read once per completed byte; each check below tests this first byte.
                int firstByte = activeBuffer[0] & 0xFF;

                // The loop matches when there is at least one listener and firstByte is 0; with an
                // empty listener array or a nonzero first byte, the decoder drops to IDLE.
                if (byteIndex == 1) {
                    // A zero first byte is accepted when listeners are present
                    boolean matched = false;
                    for (int i = 0, n = listeners.length; i < n; i++) {
                        if (firstByte == 0) {
                            headerLength = 0;
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        // Not recognized — go idle immediately
                        setState(DecodeState.IDLE);
                    }
                } else if (byteIndex == 4) {
                    for (int i = 0, n = listeners.length; i < n; i++) {
                        if (firstByte == 0) {
                            lengthField = 0;
                            break;
                        }
                    }
                } else if (byteIndex > 4) {
                    // Enough bytes received: go idle and hand over the frame
                    if (byteIndex >= headerLength + lengthField) {
                        // setState(IDLE) resets byteIndex and bitMask only when the state was not
                        // already IDLE, which is why they are reset again below.
                        setState(DecodeState.IDLE);

                        // While a previous frame is still unextracted, the new one is not
                        // published and stays in the active buffer to be overwritten.
                        if (!ready) {
                            if (activeBuffer == bufferA) {
                                activeBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                activeBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            ready = true;
                            byteIndex = 0;
                            bitMask = (byte) 0x80;
                            frameLength = headerLength + lengthField;
                        }
                    }
                }

            }

        }
    }

    /**
     * Changes the state and applies the entry actions; a call with the current state does nothing.
     */
    final void setState(DecodeState newState) {
        DecodeState prevState = state;
        if (newState != state) {
            state = newState;
            if (state == DecodeState.IDLE) {
                if (mode == FrameMode.SILENCE) {
                    // In SILENCE mode a frame is closed only by a move from DATA to IDLE.
                    // frameLength counts completed bytes, so the bits of an unfinished last byte
                    // are dropped.
                    if (prevState == DecodeState.DATA && !ready) {
                        // End of frame — mark buffer ready, swap to other
                        if (activeBuffer == bufferA) {
                            activeBuffer = bufferB;
                            completedBuffer = bufferA;
                        } else {
                            activeBuffer = bufferA;
                            completedBuffer = bufferB;
                        }
                        ready = true;
                        frameLength = byteIndex;
                        byteIndex = 0;
                        bitMask = (byte) 0x80;
                    }
                } else {
                    if (mode == FrameMode.LENGTH) {
                    }
                }

                // Reset for next frame
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (state == DecodeState.PREAMBLE) {
                // Entering PREAMBLE clears ready, so a completed frame that has not been extracted
                // is abandoned, and the next frame starts at byte 0.
                ready = false;
                lengthField = 0;
                headerLength = 0;
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else {
                if (state == DecodeState.DATA) {
                }
            }

        }

        if (prevState != state) {
            if ((prevState != DecodeState.IDLE || state != DecodeState.PREAMBLE)) {
                if (prevState == DecodeState.PREAMBLE && state == DecodeState.DATA) {
                } else {
                    if (prevState == DecodeState.DATA && state == DecodeState.IDLE) {
                    } else {
                        if (prevState == DecodeState.PREAMBLE
                                && state == DecodeState.IDLE) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Extract the completed frame data.
     * Only valid when isReady() returns true.
     */
    final byte[] extractFrame() {
    	// Copies into a new array, so the returned frame is not changed when this buffer is reused
    	// later. If no frame has closed since reset, completedBuffer is null and arraycopy throws
    	// NullPointerException.
    	byte[] goodBuffer = new byte[frameLength];
    	
		System.arraycopy(completedBuffer, 0, goodBuffer, 0, frameLength); 
        byte[] frame = goodBuffer;
        // Clearing ready lets the next closed frame swap the buffers again.
        ready = false;
        return frame;
    }

    /**
     * Scales samplesPerBit by fixed fractions; for example, at 44100 Hz and baud 4410,
     * samplesPerBit is 10, which gives 2.5, 4, 6, 7.5, 12.5, 17.5, 22.5 and 60.
     */
    private void computeThresholds() {
       quarterBitSamples = samplesPerBit * 0.25;
       twoFifthsBitSamples = samplesPerBit * 0.40;
       threeFifthsBitSamples = samplesPerBit * 0.60;
       threeQuartersBitSamples = samplesPerBit * 0.75;
       fiveQuartersBitSamples = samplesPerBit * 1.25;
       sevenQuartersBitSamples = samplesPerBit * 1.75;
       nineQuartersBitSamples = samplesPerBit * 2.25;
       sixBitSamples = samplesPerBit * 6;
    }
}
