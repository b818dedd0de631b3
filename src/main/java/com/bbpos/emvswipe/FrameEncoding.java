package com.bbpos.emvswipe;

/**
 * SILENCE ends a frame when the signal goes quiet, while LENGTH ends it once an expected byte
 * count is reached.
 */
enum FrameEncoding
{
	// Frame Encoding Class: Defines the encoding method of frames.
	
	SILENCE, LENGTH
}
