/*
 * Turns a card-reader command into raw audio bytes: buildCommand picks a duration and frequency
 * for the two handled commands and passes them to buildTone, which writes a two-level square wave
 * sample by sample. Other commands, nonpositive durations and exceptions yield an empty array,
 * never null.
 */
package app.cardreader;

import java.io.ByteArrayOutputStream;

final class ToneEncoder {
  private static final char[] zeroPair = { 0, 0 };
  private static final char[] fullPair = { 255, 255 };
  private static final char[] highLowPair = { 255, 0 };
  private static final char[] lowHighPair = { 0, 255 };

  static byte[] buildCommand(Command command, boolean swipeProfile0) {
    if (command == Command.ENABLE_SWIPE) {
      // Duration triples when DeviceQuirks.needsAltSampling is set.
      var duration = DeviceQuirks.needsAltSampling ? 0.6000000000000001 : 0.2;
      double frequency = swipeProfile0 ? 9.0 : 5.0;
      return buildTone(duration, Phase.IN_PHASE, frequency);
    }
    if (command == Command.GET_KSN) {
      var duration = DeviceQuirks.needsAltSampling ? 0.6000000000000001 : 0.2;
      return buildTone(duration, Phase.IN_PHASE, 0.5);
    }
    return new byte[0];
  }

  // Builds a square wave of two-byte samples at 44.1 kHz, alternating between the two sample pairs.
  private static byte[] buildTone(double duration, Phase phase, double frequency) {
    if (duration <= 0.0) {
      return new byte[0];
    }

    ByteArrayOutputStream duetPlayerCode = new ByteArrayOutputStream();
    try {
      char[] high;
      char[] low;
      if (phase == Phase.IN_PHASE) {
        high = zeroPair;
        low = fullPair;
      } else {
        high = lowHighPair;
        low = highLowPair;
      }

      // The cast truncates, so 0.2 seconds gives 8820 samples and 17640 output bytes.
      var totalSamples = (int) (duration * 44100);
      var highArray = new byte[2];
      var lowArray = new byte[2];
      for (var index = 0; index < 2; index++) {
        highArray[index] = (byte) high[index];
        lowArray[index] = (byte) low[index];
      }

      // The level flips when index/waveCycle rounds to the next integer; at frequency 9, waveCycle
      // is 2.45, so indexes 0-1 are high, 2-3 low and 4-6 high.
      var waveCycle = 22.05 / frequency;
      for (var index = 0; index < totalSamples; index++) {
        var waveCounter = (int)Math.round((double) index / waveCycle);

        if (waveCounter % 2 == 0) {
          duetPlayerCode.write(highArray);
        } else {
          duetPlayerCode.write(lowArray);
        }
      }
    } catch (Exception exception) {
      return new byte[0];
    }
    return duetPlayerCode.toByteArray();
  }
}
