/*
 * Builds the audio bytes sent to the reader for a command: a square wave written as two-byte
 * samples at 44100 per second. buildCommand picks a duration from DeviceSettings.fastTiming and a
 * frequency from the command and encryption flag; buildToneWithPhase then alternates the zero and
 * one sample patterns by half-cycle.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

/**
 * Card tone writer
 */
final class ToneEncoder {

	enum Command {

		GET_KSN(0x90),
		ENABLE_SWIPE(0x90);

		/**
		 * @param command The value
		 */
		Command(int command) {
		}
	}

	static enum Phase { IN_PHASE, ANTI_PHASE }

	private static boolean initialized = false;
	private static final char[] inPhaseZero = new char[2];
	private static final char[] inPhaseOne = {0xFF, 0xFF};
	private static final char[] antiPhaseZero;
	private static final char[] antiPhaseOne;

	static byte[] buildCommand(Command command, boolean encrypted) {

		byte[] block = new byte[0];

		if (command == Command.ENABLE_SWIPE) {
			// Both commands get the same duration; only the frequency differs.
			double duration = DeviceSettings.fastTiming ? 0.6000000000000001 : 0.2;
			block = buildTone(duration, encrypted ? 9.0 : 5);
		}
		else if (command == Command.GET_KSN) {
			double duration = DeviceSettings.fastTiming ? 0.6000000000000001 : 0.2;
			block = buildTone(duration, 0.50);
		}

		return block;
	}

	private static byte[] buildTone(double seconds, double frequency) {
		return buildToneWithPhase(seconds, ToneEncoder.Phase.IN_PHASE, frequency);
	}

	private static byte[] buildToneWithPhase(double seconds, ToneEncoder.Phase phase, double frequency) {

		if (seconds <= 0) {
			return new byte[] {};
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			char[] zero = (phase == ToneEncoder.Phase.IN_PHASE ? inPhaseZero : antiPhaseZero);
			char[] one = (phase == ToneEncoder.Phase.IN_PHASE ? inPhaseOne : antiPhaseOne);

			// Example: 0.2 seconds gives 8820 samples and so 17640 bytes.
			int length = (int) (44100 * seconds);

			byte[] zero2 = new byte[2];
			byte[] one2 = new byte[2];

			for (int i = 0; i < 2; i++) {
				zero2[i] = (byte) zero[i];
				one2[i] = (byte) one[i];
			}

			double bitsPerCycle = (22.05 / frequency);

			for (int i = 0; i < length; i++) {

				// c counts half-cycles: at frequency 5 the level flips about every 4.41 samples,
				// and at 0.5 about every 44.1.
				int c = (int) Math.round(i / bitsPerCycle);

				if ((c % 2) == 0) {
					outputStream.write(zero2);
				}
				else {
					outputStream.write(one2);
				}
			}
		}
		catch (Exception ex) {
			// Any exception yields an empty tone, the same result as a non-positive duration.
			return new byte[] {};
		}

		return outputStream.toByteArray();
	}

	static {
		antiPhaseZero = new char[2];
		antiPhaseZero[1] = 0xFF;
		antiPhaseOne = new char[2];
		antiPhaseOne[0] = 0xFF;
	}
}
