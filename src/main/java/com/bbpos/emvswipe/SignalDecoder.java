package com.bbpos.emvswipe;

/**
 * Assembles decoded bits into bytes and cuts frames using two 2048-byte buffers that swap roles.
 * One buffer is filled while the other holds the finished frame until extractPacket is called.
 */
final class SignalDecoder
{
	// Signal Decoder Class: Handles the decoding of signals.
	
	private DecoderState state;
	private FrameEncoding encoding;
	/**
	 * Samples per bit at the active sample rate; for example, 44100 / 1000 bps gives 44.1.
	 */
	private double samplesPerBit;
	private int sampleRate;
	private int bitRate;
	private int byteIndex;
	/**
	 * The buffer currently being filled; it always points at bufferOne or bufferTwo.
	 */
	private byte[] currentBuffer;
	/**
	 * The buffer holding the last completed frame; it stays null until the first frame is ready.
	 */
	private byte[] readyBuffer;
	private byte[] bufferOne;
	private byte[] bufferTwo;
	/**
	 * Marks the bit being written within the current byte, starting at the top bit (-128, which is
	 * 0x80) and moving right.
	 */
	private byte bitMask;
	private int readyLength;
	/**
	 * While this is true, a newly finished frame is not swapped in, so an unread frame is never
	 * overwritten.
	 */
	private boolean frameReady;
	private int preambleCount;
	private int syncCount;
	protected static final byte[] preamblePattern = {-73, 65, -80, 68};
    private SignalFilter[] filters;
    /**
     * The thresholds below are fixed fractions and multiples of samplesPerBit and are set by
     * computeThresholds.
     */
    private double quarterBit;
	private double fourTenthsBit;
	private double sixTenthsBit;
	private double threeQuartersBit;
	private double oneAndQuarterBit;
	private double oneAndThreeQuartersBit;
	private double twoAndQuarterBit;
	private double sixBit;
	
	final DecoderState getState()
	{
		// Get Method: Retrieves the state of the decoder.
		
		return this.state;
	}
	
	final FrameEncoding getEncoding()
	{
		// Get Method: Retrieves the encoding of the frame.
		
		return this.encoding;
	}
	
	final double getSamplesPerBit()
	{
		// Get Method: Retrieves the number of samples per bit.
		
		return this.samplesPerBit;
	}
	
	final boolean isFrameReady()
	{
		// Get Method: Checks if the frame is ready for processing.
		
		return this.frameReady;
	}
	
	final int getBitRate()
	{
		// Get Method: Retrieves the bit rate used in the signal.
		
		return this.bitRate;
	}
	
	final double getQuarterBit()
	{
		// Get Method: Retrieves the quarter bit threshold.
		
		return this.quarterBit;
	}
	
	final double getFourTenthsBit()
	{
		// Get Method: Retrieves the four tenths bit threshold.
		
		return this.fourTenthsBit;
	}
	
	final double getSixTenthsBit()
	{
		// Get Method: Retrieves the six tenths bit threshold.
		
		return this.sixTenthsBit;
	}
	
	final double getThreeQuartersBit()
	{
		// Get Method: Retrieves the three quarters bit threshold.
		
		return this.threeQuartersBit;
	}
	
	final double getOneAndQuarterBit()
	{
		// Get Method: Retrieves the one and a quarter bit threshold.
		
		return this.oneAndQuarterBit;
	}
	
	final double getOneAndThreeQuartersBit()
	{
		// Get Method: Retrieves the one and three quarters bit threshold.
		
		return this.oneAndThreeQuartersBit;
	}
	
	final double getTwoAndQuarterBit()
	{
		// Get Method: Retrieves the two and a quarter bit threshold.
		
		return this.twoAndQuarterBit;
	}
	
	final double getSixBit()
	{
		// Get Method: Retrieves the six bit threshold.
		
		return this.sixBit;
	}
	
	public SignalDecoder(FrameEncoding encoding, int cbBit, int type, SignalFilter[] filters) {
	    // Initializes a new signal decoder with the specified encoding, bit rate, type, and filters.
	    
	    this.filters = filters;
        this.state = DecoderState.IDLE;
        this.encoding = encoding;
        // The rate is first set up for 44100 Hz, and the type check below may then replace it.
        this.samplesPerBit = (double) 44100 / cbBit;
        this.sampleRate = 44100;
        this.bitRate = cbBit;
        this.computeThresholds();

        // Only a type of exactly 16000 changes the sample rate; any other value leaves it at 44100
        // Hz. The thresholds are recomputed after the change, so they always match the final
        // samplesPerBit.
        if (type == 16000) {
            this.sampleRate = type;
            this.samplesPerBit = (double) this.sampleRate / cbBit;
            this.computeThresholds();
        }

        // reset allocates the buffers, so the decoder cannot be used before this call.
        this.reset();
    }

    /**
     * Returns to IDLE with fresh empty buffers, which discards any frame that is ready but has not
     * been read.
     */
    final void reset() {
        // Resets the decoder state and buffers
        
        this.state = DecoderState.IDLE;
        this.bufferOne = new byte[2048];
        this.bufferTwo = new byte[2048];
        this.currentBuffer = this.bufferOne;
        this.readyBuffer = null;
        this.byteIndex = 0;
        this.readyLength = 0;
        this.bitMask = -128;
        this.frameReady = false;
        this.preambleCount = 0;
        this.syncCount = 0;
    }

    /**
     * Only 0 and 1 change the buffer; any other value leaves the bit as it was but still moves the
     * mask on.
     */
    final void processBit(byte bit) {
        // Process a bit and update the current buffer accordingly
        
        if (bit == 0x00) { // 0x00 == 0
            this.currentBuffer[this.byteIndex] &= ~this.bitMask;
        } else if (bit == 0x01) { // 0x01 == 1
            this.currentBuffer[this.byteIndex] |= this.bitMask;
        }

        // Java sign-extends the right shift, so -128 becomes -64. Masking with 127 clears the sign
        // bit, giving 0x40, then 0x20, and so on down to 0.
        this.bitMask >>= 1;
        this.bitMask &= 127;
        if (this.byteIndex < 2 && this.byteIndex != 0) {
            if (this.byteIndex == 1) {
                byte secondByte = this.currentBuffer[1];
            }
        }

        // A mask of 0 means all eight bits are written, so a full byte is complete.
        if (this.bitMask == 0) {
            this.bitMask = -128;
            // The index stops at 2047, so excess data overwrites the last byte rather than running
            // past the 2048-byte buffer.
            if (this.byteIndex < 2047) {
                ++this.byteIndex;
            }

            // Only length-framed data is cut into frames here; silence framing is handled in setState
            if (this.encoding == FrameEncoding.LENGTH) {
                SignalDecoder decoder = this;
                // With no filters, length-framed data is never cut into frames here.
                if (this.filters == null) {
                    return;
                } else {
                    // The first byte is read as 0 to 255 so it can be compared without sign
                    // problems.
                    int firstByte = this.currentBuffer[0] & 255;
                    if (this.byteIndex == 1) {
                        Boolean found = false;
                        SignalFilter[] filterList = decoder.filters;
                        int filterCount = filterList.length;

                        // The check does not depend on the index. Any nonempty filter array with a
                        // zero first byte counts as a match, and an empty array never matches.
                        for (int index = 0; index < filterCount; ++index) {
                            if (firstByte == 0) {
                                decoder.syncCount = 0;
                                found = true;
                                break;
                            }
                        }

                        // A first byte that does not match drops back to IDLE, which discards the
                        // bytes gathered so far.
                        if (!found) {
                            decoder.setState(DecoderState.IDLE);
                        }

                    } else {
                        if (decoder.byteIndex == 4) {
                            int filterCount = decoder.filters.length;

                            for (int index = 0; index < filterCount; ++index) {
                                if (firstByte == 0) {
                                    decoder.preambleCount = 0;
                                    return;
                                }
                            }
                        } else if (decoder.byteIndex > 4 && decoder.byteIndex >= decoder.syncCount + decoder.preambleCount) {
                            decoder.setState(DecoderState.IDLE);
                            // If the earlier frame is still unread, these bytes are not kept as a
                            // frame.
                            if (!decoder.frameReady) {
                                if (decoder.currentBuffer == decoder.bufferOne) {
                                    decoder.currentBuffer = decoder.bufferTwo;
                                    decoder.readyBuffer = decoder.bufferOne;
                                } else {
                                    decoder.currentBuffer = decoder.bufferOne;
                                    decoder.readyBuffer = decoder.bufferTwo;
                                }

                                decoder.frameReady = true;
                                decoder.byteIndex = 0;
                                decoder.bitMask = -128;
                                // The ready length is the expected count, not byteIndex. That is
                                // why it can differ from what setState records in SILENCE mode.
                                decoder.readyLength = decoder.syncCount + decoder.preambleCount;
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Setting the same state again does nothing. For SILENCE framing, moving from DATA to IDLE is
     * the point where the frame gets cut.
     */
    final void setState(DecoderState state) {
        // Set the state of the decoder and update relevant variables
        
        DecoderState previousState = this.state;
        if (state != this.state) {
            this.state = state;
            if (this.state == DecoderState.IDLE) {
                if (this.encoding == FrameEncoding.SILENCE) {
                    // A frame is only published on a transition from DATA, and only when the
                    // earlier one has been read.
                    if (previousState == DecoderState.DATA && !this.frameReady) {
                        if (this.currentBuffer == this.bufferOne) {
                            this.currentBuffer = this.bufferTwo;
                            this.readyBuffer = this.bufferOne;
                        } else {
                            this.currentBuffer = this.bufferOne;
                            this.readyBuffer = this.bufferTwo;
                        }

                        this.frameReady = true;
                        // The frame length is the number of whole bytes received; any partial
                        // trailing byte is dropped.
                        this.readyLength = this.byteIndex;
                        this.byteIndex = 0;
                        this.bitMask = -128;
                    }
                } else {
                    ;
                }

                // Every entry into IDLE restarts byte assembly, whether or not a frame was
                // published.
                this.byteIndex = 0;
                this.bitMask = -128;
            } else {
                DecoderState currentState = this.state;
                // Entering PREAMBLE clears frameReady, so any frame that was not read is dropped.
                if (this.state == DecoderState.PREAMBLE) {
                    this.frameReady = false;
                    this.preambleCount = 0;
                    this.syncCount = 0;
                    this.byteIndex = 0;
                    this.bitMask = -128;
                } else {
                    currentState = this.state;
                    DecoderState dataState = DecoderState.DATA;
                }
            }
        }

        DecoderState newState = this.state;
        if (previousState != newState) {
            if (previousState == DecoderState.IDLE && newState == DecoderState.PREAMBLE) {
                ;
            } else if (previousState == DecoderState.PREAMBLE && newState == DecoderState.DATA) {
                ;
            } else if (previousState == DecoderState.DATA && newState == DecoderState.IDLE) {
                ;
            } else if (previousState == DecoderState.PREAMBLE) {
                DecoderState idleState = DecoderState.IDLE;
            }
        }

    }

    /**
     * Returns a copy of the ready frame and clears frameReady, which lets the next frame be
     * stored. This must only be called after isFrameReady is true, because readyBuffer is null
     * before the first frame.
     */
    final byte[] extractPacket() {
        // Extract the packet from the ready buffer
        
        byte[] packet = new byte[this.readyLength];
        System.arraycopy(this.readyBuffer, 0, packet, 0, this.readyLength);
        this.frameReady = false;
        return packet;
    }

    /**
     * These must be recomputed whenever samplesPerBit changes.
     */
    private void computeThresholds() {
        // Compute various threshold values based on the samples per bit
        
        this.quarterBit = 0.25 * this.samplesPerBit;
        this.fourTenthsBit = 0.4 * this.samplesPerBit;
        this.sixTenthsBit = 0.6 * this.samplesPerBit;
        this.threeQuartersBit = 0.75 * this.samplesPerBit;
        this.oneAndQuarterBit = 1.25 * this.samplesPerBit;
        this.oneAndThreeQuartersBit = 1.75 * this.samplesPerBit;
        this.twoAndQuarterBit = 2.25 * this.samplesPerBit;
        this.sixBit = 6.0 * this.samplesPerBit;
    }
	}
