/*
 * Stand-in (stubs/): the tones the reader library plays into the audio jack (missing from every
 * folder). POWER keeps the plugged-in reader powered while it is connected.
 */
package com.zallatia.unimagsdk.io;

public enum ToneType { POWER }
