/*
 * Packs demodulated bits, most significant first, into a 2048-byte write buffer and hands out
 * finished frames through a pair of swapped buffers. In SILENCE mode a frame ends when the caller
 * moves the state from DATA to IDLE; in LENGTH mode writeBit checks header bytes itself and ends
 * the frame once the byte index reaches the stored preamble plus silence count. On completion the
 * buffers swap, frameReady is set, and extractFrame copies the frame out and clears the flag;
 * while a frame waits unread, any further completion is dropped. The constructor also derives
 * samples per bit and the timing thresholds that callers read through the getters.
 */
package com.ralnenor;

/**
 * Collects decoded bits into frames.
 */
final class SwipeDecoder {

	// Decoder State
	enum DecoderState 	{ IDLE, PREAMBLE, DATA }
	private DecoderState 					state			= DecoderState.IDLE;

	// Frame Specific
	private byte[] 				bufferA			= new byte[2048];
	private byte[] 				bufferB			= new byte[2048];
	/**
	 * writeBuffer takes incoming bits; readBuffer points at the last finished frame and stays null
	 * until the first one, so extractFrame should only follow a true isFrameReady.
	 */
	private byte[] 				writeBuffer		= bufferA;
	private byte[]				readBuffer		= null;
	/**
	 * Capped at 2047 in writeBit, so bits beyond capacity keep overwriting the last byte.
	 */
	private int 				byteIndex		= 0;
	private int 				frameLength		= 0;
	private boolean 			frameReady		= false;

	// Bit Pattern Specific
	private int 				silenceCount 	= 0;
	private int 				preambleLength	= 0;
	/**
	 * Walks 0x80, 0x40 and so on down to 0x01; reaching 0 means a byte is complete.
	 */
	private byte 				bitMask 		= (byte) 0x80;
	/**
	 * Copy of the first frame byte, published once bits start going into the second byte.
	 */
	private byte 				currentByte 	= 0;
	private boolean 			hasCurrentByte 	= false;

	// Timing Specific
	private double 		samplesPerBit 		= 0;
	private int 			bitRate 			= 0;
	/**
	 * Overwritten by the constructor; only 44100 or 16000 is ever stored.
	 */
	private int				sampleRate			= 44100;

	// Mode / Encoding
	private EncodingConfig.FrameMode mode;
	private ToneSegment[] patterns;

	// Timing Thresholds
	private double quarterBit =         0;
	/**
	 * Multiples of one bit period in samples, recomputed whenever samplesPerBit changes.
	 */
	private double fourTenthsBit =      0;
	private double sixTenthsBit   =     0;
	private double threeQuartersBit =   0;
	private double oneAndQuarterBit =   0;
	private double oneAndThreeQuartersBit = 0;
	private double twoAndQuarterBit = 0;
	private double sixBit = 0;

	// READ ONLY
	final DecoderState getState() 				{ return state; 						}
	final EncodingConfig.FrameMode getMode()	{ return mode;							}
	final double getSamplesPerBit()				{ return samplesPerBit; 				}
	final boolean isFrameReady() 				{ return frameReady; 					}
	final int getBitRate() 						{ return bitRate; 						}
	final byte getCurrentByte()					{ return currentByte;					}
	final boolean hasCurrentByte()				{ return hasCurrentByte;				}

	// Timing Thresholds
	final double getQuarterBit() 					{ return quarterBit;            	}
	final double getFourTenthsBit() 				{ return fourTenthsBit;             }
	final double getSixTenthsBit() 					{ return sixTenthsBit;              }
	final double getThreeQuartersBit() 				{ return threeQuartersBit;          }
	final double getOneAndQuarterBit() 				{ return oneAndQuarterBit;          }
	final double getOneAndThreeQuartersBit() 		{ return oneAndThreeQuartersBit;    }
	final double getTwoAndQuarterBit() 				{ return twoAndQuarterBit;          }
	final double getSixBit() 						{ return sixBit;                    }

	/**
	 * Creates a decoder
	 */
	public SwipeDecoder(EncodingConfig.FrameMode mode, int bitRate, int sampleRate, ToneSegment[] prts) {
		// The sampleRate argument is honored only when it is 16000; any other value falls back to
		// 44100. Example: bitRate 2205 at 44100 gives 20 samples per bit, while bitRate 2000 at
		// 16000 gives 8. A bitRate of 0 gives an infinite result because the division is done in
		// double.
		this.patterns = prts;
		this.mode = mode;
		this.sampleRate = 44100;
		this.bitRate = bitRate;
		samplesPerBit = (double) this.sampleRate / this.bitRate;
		updateThresholds();
		if(sampleRate == 16000) {
			this.sampleRate = sampleRate;
			samplesPerBit = (double) this.sampleRate / this.bitRate;
			updateThresholds();
		}
		this.reset();
	}

	/**
	 * Reset
	 */
	final void reset() {

		// Decoder State
		state 			= DecoderState.IDLE;

		// Frame Specific
		bufferA			= new byte[2048];
		// Fresh zeroed buffers replace the old ones, so a finished frame not yet extracted is
		// lost.
		bufferB			= new byte[2048];
		writeBuffer		= bufferA;
		readBuffer		= null;
		byteIndex 		= 0;
		frameLength		= 0;
		bitMask         = (byte) 0x80;
		frameReady		= false;

		// Bit Pattern Specific
		silenceCount 	= 0;
		preambleLength	= 0;
		currentByte 	= 0;
		hasCurrentByte	= false;
	}

	/**
	 * Main entry point for storing data. All bits must go through here.
	 * @param value bit
	 */
	final void writeBit(byte value) {

		// Set Bit
		if(value == 0) { writeBuffer[byteIndex] &= ~bitMask; }
		else if(value == 1) { writeBuffer[byteIndex] |= bitMask; }

		// Next Bit
		bitMask >>= 1;
		// Shifting the byte sign-extends, so 0x80 becomes 0xC0; masking with 0x7F clears the
		// copied sign bits and leaves 0x40. A value other than 0 or 1 leaves its bit unchanged but
		// still advances the mask.
		bitMask = (byte) (bitMask & 0x7F);

		// Peek Into Buffer
		if (byteIndex < 2) {
			// Runs before the byte index advances, so the peek stays cleared while byte 0 fills
			// and, from the first bit of byte 1 on, mirrors byte 0; later bytes leave it
			// unchanged.
			if(byteIndex == 0) {
				currentByte = 0;
				hasCurrentByte = false;
			}
			else if(byteIndex == 1) {
				currentByte = writeBuffer[0];
				hasCurrentByte = true;
			}
		}


		// Next Byte
		if (bitMask == 0) {

			// Reset Bitmask
			bitMask = (byte) 0x80;

			// Move Byte Pointer
			if (byteIndex < 2047) {
				byteIndex++;
			}

			// Silent Mode: done
			if (mode == EncodingConfig.FrameMode.SILENCE) {
				// Only LENGTH mode with a non-null pattern array goes on to the header checks
				// below.
				return;
			}

			// Pattern Mode: nothing to do
			else if (mode != EncodingConfig.FrameMode.LENGTH) {
				return;
			}

			// Pattern Mode: no patterns
			else if (patterns == null) {
				return;
			}

			else {

				// First frame byte, read as unsigned 0 to 255.
				int c = writeBuffer[0] & 0xFF;

				// Check Preamble
				if (byteIndex == 1) {

					// byteIndex is 1 right after the first byte completes; found is true when that
					// byte is 0 and the pattern array is not empty, otherwise setState(IDLE)
					// discards the partial frame unless the decoder is already idle.
					boolean found = false;
					for (ToneSegment prt : patterns) {
						if (c == 0) {
							found = true;
							preambleLength = 0;
							break;
						}
					}

					if (!found) {
						setState(DecoderState.IDLE);
					}

					return;
				}

				// Set Silence Count [S]
				if (byteIndex == 4) {

					// At byteIndex 4 the first four bytes are in; the same check on the first byte
					// zeroes silenceCount and returns before the end check.
					boolean found = false;
					for (ToneSegment prt : patterns) {
						if (c == 0) {
							found = true;
							silenceCount = 0;
							break;
						}
					}

					if (found) {
						return;
					}
				}

				// Check for End Bit
				if (byteIndex > 4 && byteIndex >= (preambleLength + silenceCount)) {
					// Example: with preambleLength and silenceCount both 0, the greater-than-4
					// guard makes the frame end at byteIndex 5, with a frameLength of 0.
					setState(DecoderState.IDLE);

					if (!frameReady) {
						if (writeBuffer == bufferA) {
							writeBuffer = bufferB;
							readBuffer = bufferA;
						} else {
							writeBuffer = bufferA;
							readBuffer = bufferB;
						}

						frameReady		= true;
						byteIndex 		= 0;
						bitMask         = (byte) 0x80;
						frameLength     = preambleLength + silenceCount;
					}
				}
			}
		}
	}

	/**
	 * Sets The Decoder State
	 * @param newState The state to change to
	 */
	final void setState(DecoderState newState) {
		// Re-entering the current state does nothing, so no counters are reset.
		DecoderState oldState = state;
		if (newState != state) {

			// Set The State
			state = newState;

			// ------------------------------------------------------
			// State: Idle
			// ------------------------------------------------------

			if (state == DecoderState.IDLE) {

				if (mode == EncodingConfig.FrameMode.SILENCE) {

					if (oldState == DecoderState.DATA) {
						// Example: leaving DATA after 10 full bytes and 3 bits publishes a 10-byte
						// frame; the bits of the unfinished byte are dropped.
						if (!frameReady) {

							// Set Current Frame
							if (writeBuffer == bufferA) {
								writeBuffer = bufferB;
								readBuffer = bufferA;
							} else {
								writeBuffer = bufferA;
								readBuffer = bufferB;
							}

							frameReady      = true;
							frameLength     = byteIndex;
							byteIndex       = 0;
							bitMask = (byte) 0x80;
						}
					}
				}

				// defaults
				byteIndex = 0;
				// Every entry into IDLE restarts writing at byte 0, whatever the mode.
				bitMask = (byte) 0x80;
			}

			// ------------------------------------------------------
			// State: Preamble
			// ------------------------------------------------------

			else if (state == DecoderState.PREAMBLE) {
				// Clearing frameReady abandons a frame that was not extracted, so the next
				// completion may swap over its buffer.
				frameReady 		= false;
				silenceCount 	= 0;
				preambleLength	= 0;
				byteIndex       = 0;
				bitMask         = (byte) 0x80;
			}

			// ------------------------------------------------------
			// State: Data
			// ------------------------------------------------------

			else if (state == DecoderState.DATA) {
				currentByte 	= 0;
				hasCurrentByte	= false;
			}
		}
	}

	/**
	 * Retrieves The Current Frame
	 * @return The current frame
	 */
	final byte[] extractFrame() {
		// Returns a copy, so the caller owns the array while the decoder goes on reusing its
		// buffer.
		byte[] frame = new byte[frameLength];
		System.arraycopy(readBuffer, 0, frame, 0, frameLength);
		frameReady = false;
		hasCurrentByte = false;
		currentByte = 0;
		return frame;
	}

	private void updateThresholds() {
		// Example: with 20 samples per bit, quarterBit is 5, oneAndQuarterBit is 25 and sixBit is
		// 120.
		quarterBit  			    = samplesPerBit * 0.250;
		fourTenthsBit   		    = samplesPerBit * 0.400;
		sixTenthsBit			    = samplesPerBit * 0.600;
		threeQuartersBit 		    = samplesPerBit * 0.750;
		oneAndQuarterBit 		    = samplesPerBit * 1.250;
		oneAndThreeQuartersBit  	= samplesPerBit * 1.750;
		twoAndQuarterBit		    = samplesPerBit * 2.250;
		sixBit					    = samplesPerBit * 6.000;
	}
}
