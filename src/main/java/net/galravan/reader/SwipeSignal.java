package net.galravan.reader;

import java.io.ByteArrayOutputStream;

final class SwipeSignal {
	private static boolean enabled = false;
	private static final char[] inPhaseLow = new char[]{'\u0000', '\u0000'};
	private static final char[] inPhaseHigh = new char[]{'ÿ', 'ÿ'};
	private static final char[] antiPhaseA = new char[]{'\u0000', 'ÿ'};
	private static final char[] antiPhaseB = new char[]{'ÿ', '\u0000'};

	static byte[] buildCommand(Command command, boolean keyFlag) {
		byte[] commandData = new byte[0];
		if(command == Command.ENABLE_SWIPE) {
			commandData = generateTone(DeviceQuirks.needsHtcVolumeFix?0.6000000000000001:0.2, keyFlag?9.0:5.0);
		} else if(command == Command.GET_KSN) {
			commandData = generateTone(DeviceQuirks.needsHtcVolumeFix?0.6000000000000001:0.2, 0.5);
		}
		return commandData;
	}

	private static byte[] generateTone(double positiveSeconds, double negativeSeconds) {
		return generateToneForPhase(positiveSeconds, Phase.IN_PHASE, negativeSeconds);
	}

	// Writes a square wave at 44.1 kHz by alternating between the two byte pairs
	private static byte[] generateToneForPhase(double seconds, Phase phase, double toneSpacing) {
		if(seconds <= 0.0D) {
			return new byte[0];
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			try {
				char[] firstValues = phase == Phase.IN_PHASE?inPhaseLow:antiPhaseA;
				char[] secondValues = phase == Phase.IN_PHASE?inPhaseHigh:antiPhaseB;
				byte[] firstBytes = new byte[2];
				byte[] secondBytes = new byte[2];
				int sampleCount = (int)(seconds * 44100.0D);

				int index;
				for(index = 0; index < 2; ++index) {
					firstBytes[index] = (byte)firstValues[index];
					secondBytes[index] = (byte)secondValues[index];
				}

				double period = 22.05D / toneSpacing;

				for(index = 0; index < sampleCount; ++index) {
					int cycle = (int)Math.round((double)index / period);
					if(cycle % 2 == 0) {
						stream.write(firstBytes);
					} else {
						stream.write(secondBytes);
					}
				}

				byte[] result = stream.toByteArray();
				return result;
			} catch (Exception e) {
				return new byte[0];
			}
		}
	}

	enum Command {
		GET_KSN(0x90),
		ENABLE_SWIPE(0x90);

		Command(int code) {
		}
	}

	enum Phase {
		IN_PHASE,
		ANTI_PHASE
	}
}
