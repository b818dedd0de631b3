package com.bbpos.emvswipe;

/**
 * Decoder lifecycle: IDLE, then PREAMBLE, then DATA, then back to IDLE.
 */
enum DecoderState
{
	// Decoder State Class: Defines different states of decoder.
	
	IDLE, PREAMBLE, DATA
}
