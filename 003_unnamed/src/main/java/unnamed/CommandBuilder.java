/*
 * Builds command tones as raw byte arrays. generateTone picks a duration and frequency factor per
 * CommandType, and synthesizeTone renders a square wave by alternating two fixed two-byte frames
 * at 44100 frames per second. The duration depends on DeviceQuirks.needsRecordDelay, which is read
 * on every call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class CommandBuilder {

    /**
     * A null type returns an empty array. Example: ENABLE_SWIPE without the delay flag and with
     * slower waking gives 0.2 s at factor 9.0, which is 8820 frames or 17640 bytes.
     */
    static byte[] generateTone(CommandType type, boolean useSlowerWaking) {
        byte[] mToneBarUs = new byte[]{};
        if (type == CommandType.ENABLE_SWIPE) {
            double length = DeviceQuirks.needsRecordDelay ? 0.6000000000000001 : 0.2;
            double freqSine = useSlowerWaking ? 9.0 : 5.0;
            mToneBarUs = synthesizeTone(length, PhaseType.IN_PHASE, freqSine);
        } else if (type == CommandType.GET_KSN) {
            double length = DeviceQuirks.needsRecordDelay ? 0.6000000000000001 : 0.2;
            mToneBarUs = synthesizeTone(length, PhaseType.IN_PHASE, 0.5d);
        }

        return mToneBarUs;
    }

    private static boolean enabled = false;
    private static final char[] inPhaseLow = {0x00, 0x00}, inPhaseHigh = {(char) 0xff, (char) 0xff}, antiPhaseLow, antiPhaseHigh;

    static {
        // Runs after the field initializers above, so inPhaseHigh is already set.
        antiPhaseLow = new char[]{0x00, inPhaseHigh[1]}; //{0x00, 0xff}
        antiPhaseHigh = new char[]{inPhaseHigh[0], 0x00}; //{0xff, 0x00}
    }

    private static byte[] synthesizeTone(double lengthInSecs, PhaseType phase, double freqSine) {
        if(lengthInSecs <= 0) {
            return new byte[0];
        }
        ByteArrayOutputStream toneGeneratorOutputBuffer = new ByteArrayOutputStream();

        try {
            char[] tone = phase == PhaseType.IN_PHASE ? inPhaseLow : antiPhaseLow;
            char[] alternateTone = phase == PhaseType.IN_PHASE ? inPhaseHigh : antiPhaseHigh;

            // Sample rate of 44100 Hz
            int samples = (int) (lengthInSecs * 44100d);
            byte[] senddata = new byte[2];
            byte[] senddata2 = new byte[2];

            for (int idx = 0; idx < 2; ++idx) {
                senddata[idx] = (byte) tone[idx];
                senddata2[idx] = (byte) alternateTone[idx];
            }

            // Rounding idx divided by this step flips parity every 22.05/freqSine frames, and a
            // full cycle is twice that. For example, 5.0 gives 4.41-frame halves, which is about
            // 5000 Hz.
            double radians = 22.05d / freqSine;
            for (int idx = 0; idx < samples; ++idx) {
                int sin = (int) Math.round((double) idx / radians);
                if (sin % 2 == 0) {
                    toneGeneratorOutputBuffer.write(senddata);
                } else {
                    toneGeneratorOutputBuffer.write(senddata2);
                }
            }
        } catch (Exception e) {
            // write(byte[]) declares IOException, so any failure yields an empty tone instead of a
            // partial one.
            return new byte[0];
        }
        return toneGeneratorOutputBuffer.toByteArray();
    }
}
