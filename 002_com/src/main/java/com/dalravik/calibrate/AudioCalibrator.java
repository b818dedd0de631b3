/*
 * Searches for audio playback and recording parameters under which the test probes keep
 * succeeding, and applies them through the shared player, recorder and AudioManager. calibrate
 * runs the search in stages: stream-volume offset, differential mode and stream type, then gain
 * and volume pairs, then an optional high-frequency and channel pass, then duration. On
 * interruption or failure it puts back the parameters it started with. Each probe sends a signal
 * through the callback and blocks on a shared lock until reportResult or interrupt supplies the
 * outcome from another thread. A successful search is salted, padded, encrypted and returned as
 * text; loadSettings reverses that. restoreParameters chooses between the saved values and
 * per-model defaults from the detect methods.
 */
package com.dalravik.calibrate;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Holds one process-wide calibration state in static fields: the current parameters, a saved copy
 * used by restoreParameters, and the flags of the lock-based probe handshake. There is no instance
 * state, so two threads running calibrate, loadSettings or setParameters at once would write the
 * same fields.
 */
final class AudioCalibrator {
    /**
     * Read only by detectCycle: when no model tier matches, the default cycle is 2 while this is
     * true and 0 while it is false.
     */
    private static boolean defaultCycleEnabled = true;
    /**
     * Enables the high-frequency channel pass and the 7350 duration trial in calibrate, and sets
     * the step budget: channelSteps 6 and finalSteps 2 when true, 0 and 1 when false.
     */
    private static boolean extendedProbe = true;
    /**
     * When true, calibrate also decodes each recorded buffer offline with three reader variants,
     * adding three progress steps per stream type, so probeSteps grows from 6 to 24.
     */
    private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    /**
     * When true, the first search phase also tries diffOptions[1] (diff set), which doubles that
     * phase from 6 to 12 steps.
     */
    private static boolean isMotorolaCoolpadZte = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    /**
     * Monitor for the probe handshake: probeOnce and probeSequenceOnce wait on it, and
     * reportResult stores the outcome and notifies while holding it.
     */
    private static final Object lock = new Object();
    /**
     * Sent whole by probeSequenceOnce; the static block fills it with 1, 2, ..., 254, so no entry
     * is 0 or 255 as an unsigned value.
     */
    protected static final byte[] sequence;
    /**
     * Differential-mode choices for the first search phase; index 0 (false) is always tried and
     * index 1 only when isMotorolaCoolpadZte is set.
     */
    private static final boolean[] diffOptions = {false, true};
    /**
     * Stream types tried in this order for every cycle and mode; detectStreamType returns one of
     * these same two values.
     */
    private static final int[] streamTypes = {6, 1};
    /**
     * The gain phase holds volume at volumes[0] and walks gains, the volume phase holds gain at
     * gains[0] and walks volumes, and the paired phase indexes both arrays with one counter
     * bounded by gains.length, so volumes must be at least as long as gains.
     */
    private static final int[] volumes = {16, 25, 50, 100};
    private static final int[] gains = {1, 25, 50, 100};
    /**
     * Channels tried in the high-frequency pass; channelSteps assumes three cycle values times the
     * length of this array.
     */
    private static final int[] channels = {0, 1};
    /**
     * XOR partner for key bytes 0 to 7; calibrate and loadSettings build the key the same way, so
     * a change here must suit both or previously encrypted settings will no longer load.
     */
    private static byte[] localKeyPart = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set true at the start of calibrate and set false again before each of its returns, whether
     * it succeeds, fails or is interrupted.
     */
    protected static boolean running = false;
    /**
     * Receives progress (0 to 100), the finished or error result and input errors, and sends the
     * test signal and the byte sequence for each probe.
     */
    protected static CallbackHandler callback;
    protected static ChannelRecorder recorder;
    protected static DataPlayer player;
    protected static Context context;
    /**
     * Set only by selectDurationCode and restoreParameters, from diff and duration.
     */
    protected static byte code;
    private static boolean lastResult;
    /**
     * Written only while holding lock; resultReady is cleared before each probe is sent, so the
     * wait loop cannot be satisfied by a result left over from an earlier probe.
     */
    private static boolean resultReady;
    /**
     * Set by interrupt; calibrate clears it on entry and polls it between stages, then restores
     * the entry parameters and reports INTERRUPTED.
     */
    private static boolean interrupted;
    /**
     * Becomes true after a full calibrate or a successful loadSettings; it makes calibrate start
     * its first checks from the model defaults and makes restoreParameters(false) use the saved
     * copy.
     */
    private static boolean calibrated = false;
    /**
     * Current parameters. cycle is the number of steps below the music stream's maximum volume
     * that setStreamVolume2 applies, and diff and duration together select code.
     */
    protected static boolean high;
    protected static double freq;
    protected static int channel;
    protected static int cycle;
    protected static boolean legacy;
    protected static int volume;
    protected static int gain;
    protected static int duration;
    private static boolean diff;
    protected static ReaderType encoding;
    protected static int padding;
    protected static int streamType;
    /**
     * Saved copy, written at the end of a full calibrate and by loadSettings, and read by
     * restoreParameters when useDefaults is false.
     */
    private static boolean savedHigh;
    private static double savedFreq;
    private static int savedChannel;
    private static int savedCycle;
    private static boolean savedLegacy;
    private static int savedVolume;
    private static int savedGain;
    private static int savedDuration;
    private static boolean savedDiff;
    private static ReaderType savedEncoding;
    private static int savedPadding;
    private static int savedStreamType;
    /**
     * Set when a finished probe finds player.cancelled; only the first search phase's cycle loop
     * tests it, stopping at its next condition check.
     */
    private static boolean aborted = false;

    static {
        // Example: sequence[0] is 1 and sequence[253] is (byte) 254, which Java stores as -2.
        sequence = new byte[254];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = (byte) (i + 1);
        }
    }

    /**
     * Runs the whole search on the calling thread, which blocks inside every probe until
     * reportResult or interrupt is called. Each call ends with exactly one callback:
     * onCalibrationFinished(true, null) when the starting parameters already pass,
     * onCalibrationFinished(false, encrypted settings) after a full search, or onCalibrationError
     * with INTERRUPTED or PHONE_NOT_SUPPORTED. On every error exit the entry parameters are
     * reapplied through setParameters.
     */
    protected static void calibrate() {
        // Math.ceil(2.5) is 3, the number of cycle values (0, 2, 4) the first phase visits; three
        // times two stream types gives 6 steps by default.
        int probeSteps = (int) Math.ceil(2.5) * streamTypes.length;
        int volumeSteps = volumes.length * 3;
        Math.ceil(2.5);
        int[] channelOptions = channels;
        if (isSony) {
            // Shift binds looser than multiplication, so this is (3 * 2) << 2 = 24: four steps per
            // stream type, one live check plus three offline reader checks.
            probeSteps = (int) Math.ceil(2.5) * streamTypes.length << 2;
        } else if (isMotorolaCoolpadZte) {
            // Three cycles times two diff modes times two stream types gives 12.
            probeSteps = (int) Math.ceil(2.5) * diffOptions.length * streamTypes.length;
        }
        int channelSteps;
        int finalSteps;
        // channelSteps covers the high-frequency pass (3 cycles times 2 channels = 6); finalSteps
        // covers the duration stage.
        if (extendedProbe) {
            channelSteps = (int) Math.ceil(2.5) * channels.length;
            finalSteps = 2;
        } else {
            channelSteps = 0;
            finalSteps = 1;
        }
        // With no manufacturer flag and extendedProbe true: 6 + 2 + 12 + 6 + 2 = 28 steps, so each
        // step moves progress by about 3.6 percent. The 2 counts the two initial checks and the 12
        // counts three gain and volume phases of four entries each.
        int totalSteps = probeSteps + 2 + volumeSteps + channelSteps + finalSteps;
        int step = 0;
        callback.onProgress(0.0 / totalSteps);
        // The flags are cleared before anything can block, so an interrupt or cancel left over
        // from an earlier run does not end this one.
        interrupted = false;
        running = true;
        aborted = false;
        // Parameters in effect on entry; every error exit hands these to setParameters so the
        // hardware returns to them.
        boolean oldHigh = high;
        double oldFreq = freq;
        int oldChannel = channel;
        int oldCycle = cycle;
        boolean oldLegacy = legacy;
        int oldVolume = volume;
        int oldGain = gain;
        int oldDuration = duration;
        boolean oldDiff = diff;
        ReaderType oldEncoding = encoding;
        int oldPadding = padding;
        int oldStreamType = streamType;
        // After an earlier calibration, the first checks start from the model defaults rather than
        // the last found values, and the hardware is reconfigured to match before any probe runs.
        if (calibrated) {
            high = detectHigh();
            freq = detectFreq();
            channel = detectChannel();
            cycle = detectCycle();
            legacy = detectLegacy();
            volume = detectVolume();
            gain = detectGain();
            duration = detectDuration();
            diff = detectDiff();
            encoding = detectEncoding();
            padding = detectPadding();
            streamType = detectStreamType();
            recorder.resetAudio();
            setStreamVolume2();
            selectDurationCode();
            flushAndWait();
            resetPlayback();
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // The starting parameters get two chances to pass checkDecoding; success here ends the run
        // without searching, without encrypting settings and without touching the saved copy.
        if (checkDecoding()) {
            running = false;
            callback.onCalibrationFinished(true, null);
            return;
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        step++;
        // Each of the two initial checks counts as one progress step.
        callback.onProgress(100.0 / totalSteps);
        if (checkDecoding()) {
            running = false;
            callback.onCalibrationFinished(true, null);
            return;
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        step++;
        callback.onProgress(200.0 / totalSteps);
        // Search baseline: every parameter takes a fixed starting value and setParameters pushes
        // it to the hardware before the loops vary cycle, diff, stream type, encoding and padding.
        high = false;
        freq = 3000.0;
        channel = 0;
        cycle = 0;
        legacy = false;
        volume = 100;
        gain = 100;
        duration = 2000;
        diff = false;
        encoding = ReaderType.NORMAL;
        padding = 0;
        streamType = 1;
        recorder.resetAudio();
        setParameters(high, freq, channel, cycle, legacy, volume, gain, duration, diff, encoding, padding, streamType);
        boolean decoded = false;
        // Visits cycle 0, 2 and 4 (cycle += 2 after both modes fail), lowering the music stream by
        // that many steps from its maximum on each pass. It also stops once aborted is set. A
        // decode that succeeds breaks modeLoop, and the break after that loop leaves this one with
        // decoded true.
        volumeLoop:
        while (cycle < 5 && !aborted) {
            setStreamVolume2();
            int modeIndex = 0;
            modeLoop:
            while (true) {
                if (modeIndex >= diffOptions.length) {
                    cycle += 2;
                    continue volumeLoop;
                }
                if (modeIndex != 1 || isMotorolaCoolpadZte) {
                    diff = diffOptions[modeIndex];
                    // code depends on diff as well as duration, so it is recomputed whenever diff
                    // changes.
                    selectDurationCode();
                    for (int typeIndex = 0; typeIndex < streamTypes.length; typeIndex++) {
                        streamType = streamTypes[typeIndex];
                        // Playback is restarted for every stream type, which costs about 400 ms of
                        // sleeping each time.
                        resetPlayback();
                        if (interrupted) {
                            running = false;
                            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                            return;
                        }
                        // Encoding and padding go back to NORMAL and 0 at the start of each
                        // stream-type pass, undoing any offline variant from the previous pass
                        // that failed its live check.
                        encoding = ReaderType.NORMAL;
                        padding = 0;
                        flushAndWait();
                        // Recording runs around the live check and drainSamples collects it; on
                        // success the samples are drained but not used.
                        player.beginCapture();
                        if (checkDecoding()) {
                            decoded = true;
                            player.drainSamples();
                            break modeLoop;
                        }
                        // On failure the drained samples feed the offline reader trials below when
                        // isSony is set, and are otherwise dropped.
                        short[] samples = player.drainSamples();
                        step++;
                        callback.onProgress(100.0 * step / totalSteps);
                        // Offline trials on the same recorded buffer: NORMAL with padding 34, then
                        // DiffNew2K with padding 0, then DiffNew2K with padding 34. A variant that
                        // passes verifyPackets is adopted and then confirmed with a live
                        // checkDecoding; if that fails, the next variant is tried with the adopted
                        // values still in place.
                        if (isSony) {
                            ChannelMode mode = ChannelMode.SILENCE;
                            if (verifyPackets(new AudioReader(mode, duration, ReaderType.NORMAL, 34), samples)) {
                                encoding = ReaderType.NORMAL;
                                padding = 34;
                                flushAndWait();
                                if (checkDecoding()) {
                                    decoded = true;
                                    break modeLoop;
                                }
                            }
                            step++;
                            callback.onProgress(100.0 * step / totalSteps);
                            if (verifyPackets(new AudioReader(mode, duration, ReaderType.DiffNew2K, 0), samples)) {
                                encoding = ReaderType.DiffNew2K;
                                padding = 0;
                                flushAndWait();
                                if (checkDecoding()) {
                                    decoded = true;
                                    break modeLoop;
                                }
                            }
                            step++;
                            callback.onProgress(100.0 * step / totalSteps);
                            if (verifyPackets(new AudioReader(mode, duration, ReaderType.DiffNew2K, 34), samples)) {
                                encoding = ReaderType.DiffNew2K;
                                padding = 34;
                                flushAndWait();
                                if (checkDecoding()) {
                                    decoded = true;
                                    break modeLoop;
                                }
                            }
                            step++;
                            callback.onProgress(100.0 * step / totalSteps);
                            if (interrupted) {
                                running = false;
                                setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                                callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                                return;
                            }
                        }
                    }
                }
                modeIndex++;
            }
            // Reached only after break modeLoop, that is after a successful decode, and leaves the
            // cycle loop.
            break;
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // One-second pause between phases; a thread interruption here is unrelated to the
        // interrupted flag and is only printed.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // No cycle, mode, stream type or reader variant passed, so the entry parameters are
        // restored and PHONE_NOT_SUPPORTED is reported.
        if (!decoded) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.PHONE_NOT_SUPPORTED);
            return;
        }
        // Progress jumps to the start of the gain phase however many first-phase steps were used.
        int gainStep = probeSteps + 2;
        callback.onProgress(100.0 * gainStep / totalSteps);
        // stable means five probeOnce calls in a row succeeded for the current volume and gain;
        // each phase stops at its first stable pair, and a later phase runs only if no earlier one
        // found one.
        boolean stable = false;
        // Gain phase: volume fixed at 16 while gains 1, 25, 50 and 100 are tried in order.
        // Example: if gain 1 fails on its third probe and gain 25 passes five times, volume 16 and
        // gain 25 are kept and the next two phases are skipped.
        volume = volumes[0];
        for (int gainIndex = 0; gainIndex < gains.length; gainIndex++) {
            gain = gains[gainIndex];
            if (interrupted) {
                running = false;
                setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                return;
            }
            stable = true;
            // The first failed probe ends the attempt, so one pair costs between one and five test
            // signals.
            for (int attempt = 0; attempt < 5; attempt++) {
                if (!probeOnce()) {
                    stable = false;
                    break;
                }
            }
            if (stable) {
                break;
            }
            if (interrupted) {
                running = false;
                setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                return;
            }
            gainStep++;
            callback.onProgress(100.0 * gainStep / totalSteps);
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // Volume phase: gain returns to 1 while volumes 16, 25, 50 and 100 are tried; its progress
        // starts four steps after the gain phase.
        if (!stable) {
            int volumeStep = probeSteps + 2 + gains.length;
            callback.onProgress(100.0 * volumeStep / totalSteps);
            gain = gains[0];
            for (int volumeIndex = 0; volumeIndex < volumes.length; volumeIndex++) {
                volume = volumes[volumeIndex];
                if (interrupted) {
                    running = false;
                    setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                    callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                    return;
                }
                stable = true;
                for (int attempt = 0; attempt < 5; attempt++) {
                    if (!probeOnce()) {
                        stable = false;
                        break;
                    }
                }
                if (stable) {
                    break;
                }
                volumeStep++;
                callback.onProgress(100.0 * volumeStep / totalSteps);
                if (interrupted) {
                    running = false;
                    setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                    callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                    return;
                }
            }
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // Paired phase: (16, 1), (25, 25), (50, 50), (100, 100), both arrays indexed together; its
        // progress starts eight steps after the gain phase.
        if (!stable) {
            int pairStep = probeSteps + 2 + (volumes.length << 1);
            callback.onProgress(100.0 * pairStep / totalSteps);
            for (int pairIndex = 0; pairIndex < gains.length; pairIndex++) {
                volume = volumes[pairIndex];
                gain = gains[pairIndex];
                if (interrupted) {
                    running = false;
                    setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                    callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                    return;
                }
                stable = true;
                for (int attempt = 0; attempt < 5; attempt++) {
                    if (!probeOnce()) {
                        stable = false;
                        break;
                    }
                }
                if (stable) {
                    break;
                }
                pairStep++;
                callback.onProgress(100.0 * pairStep / totalSteps);
                if (interrupted) {
                    running = false;
                    setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                    callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                    return;
                }
            }
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // All twelve pairs failed, so the entry parameters are restored and PHONE_NOT_SUPPORTED is
        // reported.
        if (!stable) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.PHONE_NOT_SUPPORTED);
            return;
        }
        // The high-frequency pass runs only with extendedProbe set and a device version at or
        // above this threshold; compareBytes returns -1 for a null version, so the pass is skipped
        // while the version is unknown.
        if (extendedProbe && compareBytes(CallbackHandler.deviceVersion, Codec.hexToBytes("070963")) >= 0) {
            int freqStep = probeSteps + 2 + volumeSteps;
            callback.onProgress(100.0 * freqStep / totalSteps);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean highFreqDecoded = false;
            // freq 11025 is tried with cycle 4, then 2, then 0, starting from the lowest stream
            // volume, and with channels 0 and 1 for each cycle; the first pair that passes
            // checkDecoding is kept.
            freq = 11025.0;
            int previousCycle = cycle;
            cycle = 4;
            cycleLoop:
            while (cycle >= 0) {
                setStreamVolume2();
                int channelIndex = 0;
                while (true) {
                    // Once both channels fail, cycle drops by 2; starting from 4 this gives three
                    // passes before cycle reaches -2 and the loop ends.
                    if (channelIndex >= channels.length) {
                        cycle -= 2;
                        continue cycleLoop;
                    }
                    channel = channels[channelIndex];
                    if (checkDecoding()) {
                        highFreqDecoded = true;
                        break;
                    }
                    if (interrupted) {
                        running = false;
                        setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                        callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                        return;
                    }
                    freqStep++;
                    callback.onProgress(100.0 * freqStep / totalSteps);
                    channelIndex++;
                }
                // Reached only through the break on success.
                break;
            }
            // Nothing passed at 11025, so frequency and channel return to the baseline values,
            // cycle returns to the value found earlier, and the stream volume is applied again.
            if (!highFreqDecoded) {
                channel = 0;
                freq = 3000.0;
                cycle = previousCycle;
                setStreamVolume2();
            }
        }
        // Duration stage: 4000 is tried first, with DiffNew2K widened to DiffNew4K to match, and
        // selectDurationCode and flushAndWait apply the change before the check.
        duration = 4000;
        if (encoding == ReaderType.DiffNew2K) {
            encoding = ReaderType.DiffNew4K;
        }
        selectDurationCode();
        flushAndWait();
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        int durationStep = probeSteps + 2 + volumeSteps + channelSteps;
        callback.onProgress(100.0 * durationStep / totalSteps);
        // If 4000 fails, the search falls back to 2000 (and DiffNew2K) without probing again. If
        // 4000 passes and the extended conditions hold, 7350 with NORMAL encoding is tried and
        // kept only if it also passes.
        if (!checkDecoding()) {
            if (encoding == ReaderType.DiffNew4K) {
                encoding = ReaderType.DiffNew2K;
            }
            duration = 2000;
            selectDurationCode();
            flushAndWait();
            if (interrupted) {
                running = false;
                setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                return;
            }
            durationStep++;
            callback.onProgress(100.0 * durationStep / totalSteps);
        } else if (extendedProbe && compareBytes(CallbackHandler.deviceVersion, Codec.hexToBytes("070963")) >= 0) {
            // previousEncoding lets a failed 7350 trial return to the encoding that passed at
            // 4000, for example DiffNew4K.
            ReaderType previousEncoding = encoding;
            encoding = ReaderType.NORMAL;
            duration = 7350;
            flushAndWait();
            selectDurationCode();
            if (interrupted) {
                running = false;
                setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
                callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
                return;
            }
            if (!checkDecoding()) {
                encoding = previousEncoding;
                duration = 4000;
                selectDurationCode();
                flushAndWait();
            }
        }
        if (interrupted) {
            running = false;
            setParameters(oldHigh, oldFreq, oldChannel, oldCycle, oldLegacy, oldVolume, oldGain, oldDuration, oldDiff, oldEncoding, oldPadding, oldStreamType);
            callback.onCalibrationError(CalibrationStatus.INTERRUPTED);
            return;
        }
        // This final value works out to exactly 100.
        callback.onProgress(100.0 * (probeSteps + 2 + volumeSteps + channelSteps + finalSteps) / totalSteps);
        // With a fresh random salt, equal settings produce different encrypted text on each run;
        // loadSettings removes the salt by skipping the first 16 hex characters.
        byte[] salt = new byte[8];
        new Random().nextBytes(salt);
        // Field order is fixed and loadSettings reads it by index: high flag, cycle, diff flag,
        // stream type, volume, gain, freq, channel, duration, encoding, padding; legacy is not
        // stored. Example: 0,0,0,1,16,1,3000.0,0,2000,NORMAL,0, is 36 characters, and its trailing
        // comma adds no field when split.
        String settings = "";
        settings = settings + (high ? "1," : "0,");
        settings = settings + cycle + ",";
        settings = settings + (diff ? "1," : "0,");
        settings = settings + streamType + ",";
        settings = settings + volume + ",";
        settings = settings + gain + ",";
        settings = settings + freq + ",";
        settings = settings + channel + ",";
        settings = settings + duration + ",";
        settings = settings + encoding + ",";
        settings = settings + padding + ",";
        // Sizing the copy by settings.length() matches getBytes() as long as every character
        // encodes to one byte, as the digits, commas, period and encoding names written here do.
        byte[] payload = new byte[salt.length + settings.length()];
        System.arraycopy(salt, 0, payload, 0, salt.length);
        System.arraycopy(settings.getBytes(), 0, payload, salt.length, settings.length());
        String hex = Codec.bytesToHex(payload);
        // pad the hex text to a whole block; each pad byte holds the pad count
        int padCount = 8 - ((hex.length() % 16) / 2);
        for (int padIndex = 0; padIndex < padCount; padIndex++) {
            hex = hex + "0" + padCount;
        }
        // the 24-byte key is assembled from parts held in several classes
        byte[] key = new byte[24];
        // Each group of eight key bytes is the XOR of two 8-byte arrays; loadSettings repeats this
        // construction byte for byte, and the two must stay identical for saved settings to
        // decrypt.
        key[0] = (byte) (DesCipher.keyMaterial[0] ^ localKeyPart[0]);
        key[1] = (byte) (DesCipher.keyMaterial[1] ^ localKeyPart[1]);
        key[2] = (byte) (DesCipher.keyMaterial[2] ^ localKeyPart[2]);
        key[3] = (byte) (DesCipher.keyMaterial[3] ^ localKeyPart[3]);
        key[4] = (byte) (DesCipher.keyMaterial[4] ^ localKeyPart[4]);
        key[5] = (byte) (DesCipher.keyMaterial[5] ^ localKeyPart[5]);
        key[6] = (byte) (DesCipher.keyMaterial[6] ^ localKeyPart[6]);
        key[7] = (byte) (DesCipher.keyMaterial[7] ^ localKeyPart[7]);
        key[8] = (byte) (ShortPacket.tailKey[0] ^ SecretPartA.keyPart[0]);
        key[9] = (byte) (ShortPacket.tailKey[1] ^ SecretPartA.keyPart[1]);
        key[10] = (byte) (ShortPacket.tailKey[2] ^ SecretPartA.keyPart[2]);
        key[11] = (byte) (ShortPacket.tailKey[3] ^ SecretPartA.keyPart[3]);
        key[12] = (byte) (ShortPacket.tailKey[4] ^ SecretPartA.keyPart[4]);
        key[13] = (byte) (ShortPacket.tailKey[5] ^ SecretPartA.keyPart[5]);
        key[14] = (byte) (ShortPacket.tailKey[6] ^ SecretPartA.keyPart[6]);
        key[15] = (byte) (ShortPacket.tailKey[7] ^ SecretPartA.keyPart[7]);
        key[16] = (byte) (Packet.keyBytes[0] ^ SecretPartD.keyPart[0]);
        key[17] = (byte) (Packet.keyBytes[1] ^ SecretPartD.keyPart[1]);
        key[18] = (byte) (Packet.keyBytes[2] ^ SecretPartD.keyPart[2]);
        key[19] = (byte) (Packet.keyBytes[3] ^ SecretPartD.keyPart[3]);
        key[20] = (byte) (Packet.keyBytes[4] ^ SecretPartD.keyPart[4]);
        key[21] = (byte) (Packet.keyBytes[5] ^ SecretPartD.keyPart[5]);
        key[22] = (byte) (Packet.keyBytes[6] ^ SecretPartD.keyPart[6]);
        key[23] = (byte) (Packet.keyBytes[7] ^ SecretPartD.keyPart[7]);
        // The padded hex text and the key, both as hex strings, go to DesCipher.encryptHex; the
        // resulting string is what onCalibrationFinished delivers and what loadSettings accepts.
        String encrypt = DesCipher.encryptHex(hex, Codec.bytesToHex(key));
        // The saved copy is replaced only on this full-success path, so a later
        // restoreParameters(false) returns exactly these values.
        savedHigh = high;
        savedFreq = freq;
        savedChannel = channel;
        savedCycle = cycle;
        savedLegacy = legacy;
        savedVolume = volume;
        savedGain = gain;
        savedDuration = duration;
        savedDiff = diff;
        savedEncoding = encoding;
        savedPadding = padding;
        savedStreamType = streamType;
        running = false;
        // calibrated and running are updated before the callback runs, so code reacting to
        // onCalibrationFinished already sees the final state.
        calibrated = true;
        callback.onCalibrationFinished(false, encrypt);
    }

    /**
     * Decodes a recorded buffer offline by passing every sample to the reader, which returns true
     * when a packet is complete. Packets that are empty or start with byte 78 are skipped. The
     * buffer passes only if at least one packet remains and each one's last byte equals
     * ChecksumCalc.compute over the bytes before it. Example: three kept packets with a wrong
     * final byte in the second give false.
     */
    private static boolean verifyPackets(AudioReader audioReader, short[] samples) {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < samples.length; ++i) {
            if (audioReader.read(samples[i])) {
                byte[] packet = audioReader.getPacket();
                if (packet.length != 0 && packet[0] != 78) {
                    packets.add(packet);
                }
            }
        }
        // A buffer that yields no kept packets, including an empty one, counts as a failure.
        if (packets.size() == 0) {
            return false;
        }
        for (int i = 0; i < packets.size(); ++i) {
            byte[] packet = packets.get(i);
            byte[] body = new byte[packet.length - 1];
            System.arraycopy(packet, 0, body, 0, body.length);
            if (ChecksumCalc.compute(body) != packet[body.length]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the flag first, then releases any thread blocked in a probe with a false result, so
     * that probe fails and calibrate reaches its next interrupted check instead of waiting. If no
     * probe is waiting, the stored result is cleared by the next probe before it sends.
     */
    protected static void interrupt() {
        interrupted = true;
        reportResult(false);
    }

    /**
     * Reverses calibrate's encoding: it decrypts with the same 24-byte key, drops the 16-character
     * salt, strips the pad, turns the hex back into text and parses the eleven comma-separated
     * fields. Any failure reports INPUT_INVALID through onInputError and leaves every parameter
     * unchanged; only after all fields parse are the current and saved parameters both replaced
     * and pushed to the hardware.
     */
    protected static void loadSettings(String encoded) {
        byte[] key = new byte[24];
        key[0] = (byte) (DesCipher.keyMaterial[0] ^ localKeyPart[0]);
        key[1] = (byte) (DesCipher.keyMaterial[1] ^ localKeyPart[1]);
        key[2] = (byte) (DesCipher.keyMaterial[2] ^ localKeyPart[2]);
        key[3] = (byte) (DesCipher.keyMaterial[3] ^ localKeyPart[3]);
        key[4] = (byte) (DesCipher.keyMaterial[4] ^ localKeyPart[4]);
        key[5] = (byte) (DesCipher.keyMaterial[5] ^ localKeyPart[5]);
        key[6] = (byte) (DesCipher.keyMaterial[6] ^ localKeyPart[6]);
        key[7] = (byte) (DesCipher.keyMaterial[7] ^ localKeyPart[7]);
        key[8] = (byte) (ShortPacket.tailKey[0] ^ SecretPartA.keyPart[0]);
        key[9] = (byte) (ShortPacket.tailKey[1] ^ SecretPartA.keyPart[1]);
        key[10] = (byte) (ShortPacket.tailKey[2] ^ SecretPartA.keyPart[2]);
        key[11] = (byte) (ShortPacket.tailKey[3] ^ SecretPartA.keyPart[3]);
        key[12] = (byte) (ShortPacket.tailKey[4] ^ SecretPartA.keyPart[4]);
        key[13] = (byte) (ShortPacket.tailKey[5] ^ SecretPartA.keyPart[5]);
        key[14] = (byte) (ShortPacket.tailKey[6] ^ SecretPartA.keyPart[6]);
        key[15] = (byte) (ShortPacket.tailKey[7] ^ SecretPartA.keyPart[7]);
        key[16] = (byte) (Packet.keyBytes[0] ^ SecretPartD.keyPart[0]);
        key[17] = (byte) (Packet.keyBytes[1] ^ SecretPartD.keyPart[1]);
        key[18] = (byte) (Packet.keyBytes[2] ^ SecretPartD.keyPart[2]);
        key[19] = (byte) (Packet.keyBytes[3] ^ SecretPartD.keyPart[3]);
        key[20] = (byte) (Packet.keyBytes[4] ^ SecretPartD.keyPart[4]);
        key[21] = (byte) (Packet.keyBytes[5] ^ SecretPartD.keyPart[5]);
        key[22] = (byte) (Packet.keyBytes[6] ^ SecretPartD.keyPart[6]);
        key[23] = (byte) (Packet.keyBytes[7] ^ SecretPartD.keyPart[7]);
        String settings;
        try {
            String decrypted = DesCipher.decryptHex(encoded, Codec.bytesToHex(key));
            // skip the 8 random salt bytes (16 hex characters)
            String body = decrypted.substring(16);
            // The last two characters are read as a decimal number; calibrate writes them as 01 to
            // 08, so 04 gives 4. A count above 8 is rejected.
            int padCount = Integer.parseInt(body.substring(body.length() - 2, body.length()));
            if (padCount > 8) {
                callback.onInputError(InputStatus.INPUT_INVALID);
                return;
            }
            // Each pad byte is two hex characters, so padCount 4 removes 8 characters from the
            // end.
            String hex = body.substring(0, body.length() - (padCount << 1));
            // Both this constructor and the getBytes call in calibrate use the platform default
            // charset.
            settings = new String(Codec.hexToBytes(hex));
        } catch (Exception e) {
            callback.onInputError(InputStatus.INPUT_INVALID);
            return;
        }
        // String.split drops trailing empty strings, so calibrate's trailing comma adds no field;
        // fields after the eleventh are ignored.
        String[] fields = settings.split(",");
        if (fields.length < 11) {
            callback.onInputError(InputStatus.INPUT_INVALID);
            return;
        }
        boolean newHigh;
        int newCycle;
        boolean newDiff;
        int newStreamType;
        int newVolume;
        int newGain;
        double newFreq;
        int newChannel;
        int newDuration;
        ReaderType newEncoding;
        int newPadding;
        try {
            // The two flag fields must be exactly 0 or 1 and any other integer is rejected; the
            // remaining numbers are stored as parsed.
            int highFlag = Integer.parseInt(fields[0]);
            if (highFlag == 0) {
                newHigh = false;
            } else {
                if (highFlag != 1) {
                    callback.onInputError(InputStatus.INPUT_INVALID);
                    return;
                }
                newHigh = true;
            }
            newCycle = Integer.parseInt(fields[1]);
            int diffFlag = Integer.parseInt(fields[2]);
            if (diffFlag == 0) {
                newDiff = false;
            } else {
                if (diffFlag != 1) {
                    callback.onInputError(InputStatus.INPUT_INVALID);
                    return;
                }
                newDiff = true;
            }
            newStreamType = Integer.parseInt(fields[3]);
            newVolume = Integer.parseInt(fields[4]);
            newGain = Integer.parseInt(fields[5]);
            newFreq = Double.parseDouble(fields[6]);
            newChannel = Integer.parseInt(fields[7]);
            newDuration = Integer.parseInt(fields[8]);
            // Any encoding name other than DiffNew2K or DiffNew4K, including an unknown one, loads
            // as NORMAL instead of being rejected.
            if (!fields[9].equals("NORMAL")) {
                if (fields[9].equals("DiffNew2K")) {
                    newEncoding = ReaderType.DiffNew2K;
                } else if (fields[9].equals("DiffNew4K")) {
                    newEncoding = ReaderType.DiffNew4K;
                } else {
                    newEncoding = ReaderType.NORMAL;
                }
            } else {
                newEncoding = ReaderType.NORMAL;
            }
            newPadding = Integer.parseInt(fields[10]);
        } catch (Exception e) {
            callback.onInputError(InputStatus.INPUT_INVALID);
            return;
        }
        savedHigh = newHigh;
        high = newHigh;
        savedFreq = newFreq;
        freq = newFreq;
        savedChannel = newChannel;
        channel = newChannel;
        savedCycle = newCycle;
        cycle = newCycle;
        // legacy is not part of the saved text, so it is always loaded as false.
        savedLegacy = false;
        legacy = false;
        savedVolume = newVolume;
        volume = newVolume;
        savedGain = newGain;
        gain = newGain;
        savedDuration = newDuration;
        duration = newDuration;
        savedDiff = newDiff;
        diff = newDiff;
        savedEncoding = newEncoding;
        encoding = newEncoding;
        savedPadding = newPadding;
        padding = newPadding;
        savedStreamType = newStreamType;
        streamType = newStreamType;
        // Applies the loaded values to the hardware in the same order as setParameters, and only
        // then marks the state calibrated.
        setStreamVolume2();
        recorder.resetAudio();
        selectDurationCode();
        flushAndWait();
        resetPlayback();
        calibrated = true;
    }

    /**
     * Assigns all twelve parameters, then pushes them to the hardware: stream volume from cycle, a
     * recorder reset, code from diff and duration, a decoder re-init followed by a 200 ms wait,
     * and a playback restart with two 200 ms waits, about 600 ms of sleeping in all. calibrate
     * uses it for the search baseline and to put back the entry parameters on every error exit.
     */
    private static void setParameters(boolean newHigh, double newFreq, int newChannel, int newCycle, boolean newLegacy, int newVolume, int newGain, int newDuration, boolean newDiff, ReaderType readerType, int newPadding, int newStreamType) {
        high = newHigh;
        freq = newFreq;
        channel = newChannel;
        cycle = newCycle;
        legacy = newLegacy;
        volume = newVolume;
        gain = newGain;
        duration = newDuration;
        diff = newDiff;
        encoding = readerType;
        padding = newPadding;
        streamType = newStreamType;
        setStreamVolume2();
        recorder.resetAudio();
        selectDurationCode();
        flushAndWait();
        resetPlayback();
    }

    // sends a test signal and blocks until reportResult() is called
    private static boolean probeOnce() {
        // cancelled and resultReady are cleared before sending, so only a result reported for this
        // probe ends the wait. If sendTestSignal returns false, the method returns false at once
        // without waiting.
        player.cancelled = false;
        synchronized (lock) {
            resultReady = false;
        }
        if (!callback.sendTestSignal()) {
            return false;
        }
        synchronized (lock) {
            try {
                // The wait repeats until reportResult marks a result as ready, so a result
                // reported before this thread is waiting is not lost.
                while (!resultReady) {
                    lock.wait();
                }
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        // A cancelled probe marks the run aborted, which ends the first phase's cycle loop at its
        // next check; the probe itself still returns lastResult.
        if (player.cancelled) {
            aborted = true;
        }
        return lastResult;
    }

    // sends the byte sequence and blocks until reportResult() is called
    private static boolean probeSequenceOnce() {
        // Same handshake as probeOnce, except that the 254-byte sequence is sent through
        // callback.sendSequence; checkDecoding chooses between the two according to the device
        // version.
        player.cancelled = false;
        synchronized (lock) {
            resultReady = false;
        }
        if (!callback.sendSequence(sequence)) {
            return false;
        }
        synchronized (lock) {
            try {
                while (!resultReady) {
                    lock.wait();
                }
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        if (player.cancelled) {
            aborted = true;
        }
        return lastResult;
    }

    /**
     * Passes only after five probes in a row succeed, stopping at the first failure. Versions
     * below the threshold are probed with the test signal, others with the byte sequence. With a
     * null version, one test-signal probe runs first and the comparison uses whatever
     * deviceVersion holds afterwards: below the threshold (or still null) means four more
     * test-signal probes, otherwise five sequence probes follow, six probes in all.
     */
    private static boolean checkDecoding() {
        if (CallbackHandler.deviceVersion == null) {
            if (probeOnce()) {
                if (compareBytes(CallbackHandler.deviceVersion, Codec.hexToBytes("070C64")) < 0) {
                    for (int i = 0; i < 4; i++) {
                        if (!probeOnce()) {
                            return false;
                        }
                    }
                    return true;
                }
                for (int i = 0; i < 5; i++) {
                    if (!probeSequenceOnce()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } else if (compareBytes(CallbackHandler.deviceVersion, Codec.hexToBytes("070C64")) < 0) {
            for (int i = 0; i < 5; i++) {
                if (!probeOnce()) {
                    return false;
                }
            }
            return true;
        } else {
            for (int i = 0; i < 5; i++) {
                if (!probeSequenceOnce()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Stores the outcome and wakes the waiting probe; notify wakes a single waiter, matching the
     * one probe calibrate has outstanding at any time.
     */
    protected static void reportResult(boolean result) {
        synchronized (lock) {
            lastResult = result;
            resultReady = true;
            lock.notify();
        }
    }

    /**
     * Sets stream 3 (AudioManager.STREAM_MUSIC) to its maximum index minus cycle, with flags 0 so
     * no volume UI is shown. Example: a maximum of 15 and cycle 2 give index 13. The "audio"
     * lookup is the Context.AUDIO_SERVICE name.
     */
    private static void setStreamVolume2() {
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - cycle, 0);
    }

    /**
     * Maps diff and duration to code: 2000 gives 2, 4000 gives 0 and any other duration, such as
     * 7350, gives 16; with diff set each is one higher (3, 1, 17). restoreParameters repeats this
     * mapping inline, so the two must change together.
     */
    private static void selectDurationCode() {
        if (diff) {
            if (duration == 2000) {
                code = (byte) 3;
            } else if (duration == 4000) {
                code = (byte) 1;
            } else {
                code = (byte) 17;
            }
        } else if (duration == 2000) {
            code = (byte) 2;
        } else if (duration == 4000) {
            code = (byte) 0;
        } else {
            code = (byte) 16;
        }
    }

    /**
     * Re-initialises the decoder and then sleeps 200 ms before anything is probed; a thread
     * interruption only shortens the wait and is printed.
     */
    private static void flushAndWait() {
        player.initDecoder();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Stops and restarts playback with a 200 ms pause after each step.
     */
    private static void resetPlayback() {
        player.stopPlayback();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        player.startPlayback();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Sets fields and code only, with no AudioManager, recorder or player call: per-model defaults
     * when nothing is calibrated or useDefaults is true, otherwise the saved copy. A version rule
     * is then applied and code is recomputed from the final diff and duration.
     */
    protected static void restoreParameters(boolean useDefaults) {
        byte newCode;
        if (!calibrated || useDefaults) {
            high = detectHigh();
            freq = detectFreq();
            channel = detectChannel();
            cycle = detectCycle();
            legacy = detectLegacy();
            volume = detectVolume();
            gain = detectGain();
            duration = detectDuration();
            diff = detectDiff();
            encoding = detectEncoding();
            padding = detectPadding();
            streamType = detectStreamType();
        } else {
            high = savedHigh;
            freq = savedFreq;
            channel = savedChannel;
            cycle = savedCycle;
            legacy = savedLegacy;
            volume = savedVolume;
            gain = savedGain;
            duration = savedDuration;
            diff = savedDiff;
            encoding = savedEncoding;
            padding = savedPadding;
            streamType = savedStreamType;
        }
        // Below the version threshold, or with no version yet (compareBytes returns -1 for null),
        // frequency is forced to 3000 and duration capped at 4000 unless Build.MODEL equals either
        // excluded model string. Example: a saved 7350 becomes 4000, so code becomes 0, or 1 with
        // diff.
        if (compareBytes(CallbackHandler.deviceVersion, Codec.hexToBytes("070963")) < 0 && !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720")) {
            freq = 3000.0d;
            if (duration > 4000) {
                duration = 4000;
            }
        }
        // Same mapping as selectDurationCode.
        if (diff) {
            if (duration == 2000) {
                newCode = 3;
            } else if (duration == 4000) {
                newCode = 1;
            } else {
                newCode = 17;
            }
        } else if (duration == 2000) {
            newCode = 2;
        } else if (duration == 4000) {
            newCode = 0;
        } else {
            newCode = 16;
        }
        code = newCode;
    }

    /**
     * Compares unsigned byte values position by position over first.length, and the first
     * difference decides; second must be at least as long as first. A null first counts as lower.
     * Example: {1, 2, 9} against {1, 3, 0} returns -1 at index 1, and (byte) 0xFF counts as 255,
     * above 0x7F, not as -1.
     */
    private static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        }
        for (int i = 0; i < first.length; i++) {
            if ((first[i] & 255) > (second[i] & 255)) {
                return 1;
            }
            if ((first[i] & 255) < (second[i] & 255)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Default for high: false on API levels 16 and 17 or for any model in the lists, true
     * otherwise. equalsIgnoreCase entries must match the whole model name; contains and startsWith
     * entries run on the model upper-cased in the English locale, so they match any model text
     * containing or beginning with those strings, whatever the case.
     */
    private static boolean detectHigh() {
        return (Build.VERSION.SDK_INT != 16 && Build.VERSION.SDK_INT != 17 && !Build.MODEL.equalsIgnoreCase("5860E") && !Build.MODEL.equalsIgnoreCase("A690") && !Build.MODEL.equalsIgnoreCase("A720") && !Build.MODEL.equalsIgnoreCase("ADR6400L") && !Build.MODEL.equalsIgnoreCase("AUX V950") && !Build.MODEL.equalsIgnoreCase("C5303") && !Build.MODEL.equalsIgnoreCase("C605") && !Build.MODEL.equalsIgnoreCase("C6802") && !Build.MODEL.equalsIgnoreCase("Coolpad 5892") && !Build.MODEL.equalsIgnoreCase("Coolpad 7235") && !Build.MODEL.equalsIgnoreCase("Coolpad 7295C") && !Build.MODEL.equalsIgnoreCase("Coolpad 8017") && !Build.MODEL.equalsIgnoreCase("Coolpad 8076D") && !Build.MODEL.equalsIgnoreCase("Coolpad8295M") && !Build.MODEL.equalsIgnoreCase("DOOV D360") && !Build.MODEL.equalsIgnoreCase("DOOV_D50") && !Build.MODEL.equalsIgnoreCase("DROID3") && !Build.MODEL.equalsIgnoreCase("F-05D") && !Build.MODEL.equalsIgnoreCase("G17") && !Build.MODEL.equalsIgnoreCase("G620-L75") && !Build.MODEL.equalsIgnoreCase("GN180") && !Build.MODEL.equalsIgnoreCase("GN305") && !Build.MODEL.equalsIgnoreCase("GN705T") && !Build.MODEL.equalsIgnoreCase("GT-I9050") && !Build.MODEL.equalsIgnoreCase("GT-I9082i") && !Build.MODEL.equalsIgnoreCase("GT-I9168I") && !Build.MODEL.equalsIgnoreCase("GT-I9200") && !Build.MODEL.equalsIgnoreCase("GT-I9208") && !Build.MODEL.equalsIgnoreCase("GT-I9220") && !Build.MODEL.equalsIgnoreCase("GT-N7005") && !Build.MODEL.equalsIgnoreCase("GT-P3113") && !Build.MODEL.equalsIgnoreCase("GT-S5360") && !Build.MODEL.equalsIgnoreCase("GT-S6102") && !Build.MODEL.equalsIgnoreCase("GT-S7278") && !Build.MODEL.equalsIgnoreCase("H30-T00") && !Build.MODEL.equalsIgnoreCase("H30-U10") && !Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") && !Build.MODEL.equalsIgnoreCase("HM 1SW") && !Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") && !Build.MODEL.equalsIgnoreCase("HS-T950") && !Build.MODEL.equalsIgnoreCase("HS-T959") && !Build.MODEL.equalsIgnoreCase("HS-X8T") && !Build.MODEL.equalsIgnoreCase("HTC 7088") && !Build.MODEL.equalsIgnoreCase("HTC 802d") && !Build.MODEL.equalsIgnoreCase("HTC 802t") && !Build.MODEL.equalsIgnoreCase("HTC 802w") && !Build.MODEL.equalsIgnoreCase("HTC D516t") && !Build.MODEL.equalsIgnoreCase("HTC D816w") && !Build.MODEL.equalsIgnoreCase("HTC One X+") && !Build.MODEL.equalsIgnoreCase("HTC One X") && !Build.MODEL.equalsIgnoreCase("HTC One") && !Build.MODEL.equalsIgnoreCase("HTC One_M8") && !Build.MODEL.equalsIgnoreCase("HTC S720t") && !Build.MODEL.equalsIgnoreCase("HUAWEI B199") && !Build.MODEL.equalsIgnoreCase("HUAWEI C8816") && !Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") && !Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") && !Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") && !Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") && !Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") && !Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") && !Build.MODEL.equalsIgnoreCase("HUAWEI T8300") && !Build.MODEL.equalsIgnoreCase("HUAWEI T8950") && !Build.MODEL.equalsIgnoreCase("HUAWEI U8661") && !Build.MODEL.equalsIgnoreCase("HUAWEI U8825D") && !Build.MODEL.equalsIgnoreCase("HUAWEI U9200") && !Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") && !Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") && !Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") && !Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") && !Build.MODEL.equalsIgnoreCase("HUAWEI-M835") && !Build.MODEL.equalsIgnoreCase("Huawei-U8665") && !Build.MODEL.equalsIgnoreCase("Jiayu G2") && !Build.MODEL.equalsIgnoreCase("K-Touch T619") && !Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") && !Build.MODEL.equalsIgnoreCase("K-Touch U9") && !Build.MODEL.equalsIgnoreCase("K-Touch W619") && !Build.MODEL.equalsIgnoreCase("KR-CONOR E188") && !Build.MODEL.equalsIgnoreCase("L50t") && !Build.MODEL.equalsIgnoreCase("LA2-T") && !Build.MODEL.equalsIgnoreCase("Lenovo A278t") && !Build.MODEL.equalsIgnoreCase("Lenovo A308t") && !Build.MODEL.equalsIgnoreCase("Lenovo A316i") && !Build.MODEL.equalsIgnoreCase("Lenovo A520") && !Build.MODEL.equalsIgnoreCase("Lenovo A590") && !Build.MODEL.equalsIgnoreCase("Lenovo A630t") && !Build.MODEL.equalsIgnoreCase("Lenovo A660") && !Build.MODEL.equalsIgnoreCase("Lenovo A668t") && !Build.MODEL.equalsIgnoreCase("Lenovo A690") && !Build.MODEL.equalsIgnoreCase("Lenovo A765e") && !Build.MODEL.equalsIgnoreCase("Lenovo A800") && !Build.MODEL.equalsIgnoreCase("Lenovo A820t") && !Build.MODEL.equalsIgnoreCase("Lenovo A828t") && !Build.MODEL.equalsIgnoreCase("Lenovo A850") && !Build.MODEL.equalsIgnoreCase("Lenovo A880") && !Build.MODEL.equalsIgnoreCase("Lenovo A889") && !Build.MODEL.equalsIgnoreCase("Lenovo B6000") && !Build.MODEL.equalsIgnoreCase("Lenovo K860") && !Build.MODEL.equalsIgnoreCase("Lenovo P70") && !Build.MODEL.equalsIgnoreCase("Lenovo P700i") && !Build.MODEL.equalsIgnoreCase("Lenovo P770") && !Build.MODEL.equalsIgnoreCase("Lenovo S820") && !Build.MODEL.equalsIgnoreCase("Lenovo S890") && !Build.MODEL.equalsIgnoreCase("Lenovo S930") && !Build.MODEL.equalsIgnoreCase("Lenovo S968t") && !Build.MODEL.equalsIgnoreCase("LG-E739") && !Build.MODEL.equalsIgnoreCase("LG-F160K") && !Build.MODEL.equalsIgnoreCase("LG-LS840") && !Build.MODEL.equalsIgnoreCase("LG-MS840") && !Build.MODEL.equalsIgnoreCase("LG-P925") && !Build.MODEL.equalsIgnoreCase("LG-P990") && !Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") && !Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") && !Build.MODEL.equalsIgnoreCase("LT28at") && !Build.MODEL.equalsIgnoreCase("LT30at") && !Build.MODEL.equalsIgnoreCase("M1") && !Build.MODEL.equalsIgnoreCase("M355") && !Build.MODEL.equalsIgnoreCase("M356") && !Build.MODEL.equalsIgnoreCase("MAX X7") && !Build.MODEL.equalsIgnoreCase("MB855") && !Build.MODEL.equalsIgnoreCase("ME600") && !Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") && !Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") && !Build.MODEL.equalsIgnoreCase("MI 2SC") && !Build.MODEL.equalsIgnoreCase("MI 4LTE") && !Build.MODEL.equalsIgnoreCase("MI 4W") && !Build.MODEL.equalsIgnoreCase("MI2SC") && !Build.MODEL.equalsIgnoreCase("MOTWX435KT") && !Build.MODEL.equalsIgnoreCase("Mswipe") && !Build.MODEL.equalsIgnoreCase("MT27i") && !Build.MODEL.equalsIgnoreCase("MT620") && !Build.MODEL.equalsIgnoreCase("Nexus 7") && !Build.MODEL.equalsIgnoreCase("Philips W8355") && !Build.MODEL.equalsIgnoreCase("Prism") && !Build.MODEL.equalsIgnoreCase("Prof700") && !Build.MODEL.equalsIgnoreCase("R811") && !Build.MODEL.equalsIgnoreCase("R813T") && !Build.MODEL.equalsIgnoreCase("R817") && !Build.MODEL.equalsIgnoreCase("R819T") && !Build.MODEL.equalsIgnoreCase("R821T") && !Build.MODEL.equalsIgnoreCase("R827T") && !Build.MODEL.equalsIgnoreCase("R831S") && !Build.MODEL.equalsIgnoreCase("S36h") && !Build.MODEL.equalsIgnoreCase("S39h") && !Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") && !Build.MODEL.equalsIgnoreCase("SCH-I200") && !Build.MODEL.equalsIgnoreCase("SGH-T769") && !Build.MODEL.equalsIgnoreCase("T8620") && !Build.MODEL.equalsIgnoreCase("T8951") && !Build.MODEL.equalsIgnoreCase("TCL J720") && !Build.MODEL.equalsIgnoreCase("TCL S700") && !Build.MODEL.equalsIgnoreCase("TD009") && !Build.MODEL.equalsIgnoreCase("U701") && !Build.MODEL.equalsIgnoreCase("U701T") && !Build.MODEL.equalsIgnoreCase("U8836D") && !Build.MODEL.equalsIgnoreCase("UMI_X1") && !Build.MODEL.equalsIgnoreCase("V62A") && !Build.MODEL.equalsIgnoreCase("vivo E3") && !Build.MODEL.equalsIgnoreCase("vivo S11t") && !Build.MODEL.equalsIgnoreCase("vivo S3") && !Build.MODEL.equalsIgnoreCase("vivo S7") && !Build.MODEL.equalsIgnoreCase("vivo S7i(t)") && !Build.MODEL.equalsIgnoreCase("vivo S7t") && !Build.MODEL.equalsIgnoreCase("vivo S9") && !Build.MODEL.equalsIgnoreCase("vivo V2") && !Build.MODEL.equalsIgnoreCase("vivo X1") && !Build.MODEL.equalsIgnoreCase("vivo X510t") && !Build.MODEL.equalsIgnoreCase("vivo Y13") && !Build.MODEL.equalsIgnoreCase("vivo Y15T") && !Build.MODEL.equalsIgnoreCase("vivo Y20T") && !Build.MODEL.equalsIgnoreCase("vivo Y3t") && !Build.MODEL.equalsIgnoreCase("VS840 4G") && !Build.MODEL.equalsIgnoreCase("VS920 4G") && !Build.MODEL.equalsIgnoreCase("W960") && !Build.MODEL.equalsIgnoreCase("X9007") && !Build.MODEL.equalsIgnoreCase("X909T") && !Build.MODEL.equalsIgnoreCase("XM50t") && !Build.MODEL.equalsIgnoreCase("XT390") && !Build.MODEL.equalsIgnoreCase("XT882") && !Build.MODEL.equalsIgnoreCase("Y3t") && !Build.MODEL.equalsIgnoreCase("Y511-U00") && !Build.MODEL.equalsIgnoreCase("ZTE N880G") && !Build.MODEL.equalsIgnoreCase("ZTE N9120") && !Build.MODEL.equalsIgnoreCase("ZTE N980") && !Build.MODEL.equalsIgnoreCase("ZTE Q201T") && !Build.MODEL.equalsIgnoreCase("ZTE Q503U") && !Build.MODEL.equalsIgnoreCase("ZTE Q505T") && !Build.MODEL.equalsIgnoreCase("ZTE U817") && !Build.MODEL.equalsIgnoreCase("ZTE U960E") && !Build.MODEL.equalsIgnoreCase("ZTE U960s2") && !Build.MODEL.equalsIgnoreCase("ZTE U960s3") && !Build.MODEL.equalsIgnoreCase("ZTE U988S") && !Build.MODEL.equalsIgnoreCase("ZTE-T U830") && !Build.MODEL.equalsIgnoreCase("ZTE-U969") && !Build.MODEL.equalsIgnoreCase("ZTE V988") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9008") && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-D837") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-D838") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-F350") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) ? true : false;
    }

    /**
     * Default frequency: 3000 for the listed models and 11025 for all others. The search itself
     * starts at 3000 and moves to 11025 only in its high-frequency pass, and restoreParameters can
     * still force 3000 by version.
     */
    private static double detectFreq() {
        return (Build.MODEL.equalsIgnoreCase("5860E") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("C6603") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") || Build.MODEL.equalsIgnoreCase("E5670") || Build.MODEL.equalsIgnoreCase("F-05E") || Build.MODEL.equalsIgnoreCase("GT-I8160") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HTC 7088") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HTC Z560e") || Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI U8815") || Build.MODEL.equalsIgnoreCase("HUAWEI U8825D") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835") || Build.MODEL.equalsIgnoreCase("Huawei-U8665") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("Lenovo A298t") || Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A710e") || Build.MODEL.equalsIgnoreCase("Lenovo A788t") || Build.MODEL.equalsIgnoreCase("Lenovo K800") || Build.MODEL.equalsIgnoreCase("Lenovo K860") || Build.MODEL.equalsIgnoreCase("Lenovo S899T") || Build.MODEL.equalsIgnoreCase("LG-F240L") || Build.MODEL.equalsIgnoreCase("LT18i") || Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MOTWX435KT") || Build.MODEL.equalsIgnoreCase("Mswipe") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("MT865") || Build.MODEL.equalsIgnoreCase("Prism") || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("TCLW989") || Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("vivo Y15T") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("ZTE N9120") || Build.MODEL.equalsIgnoreCase("ZTE U788+") || Build.MODEL.equalsIgnoreCase("ZTE U817") || Build.MODEL.equalsIgnoreCase("ZTE U880s") || Build.MODEL.equalsIgnoreCase("ZTE U970") || Build.MODEL.equalsIgnoreCase("ZTE V988") || Build.MODEL.equalsIgnoreCase("ZTE-T U812") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E330") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9008") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")) ? 3000.0d : 11025.0d;
    }

    /**
     * 1 for the listed models and 0 otherwise, the two values in channels.
     */
    private static int detectChannel() {
        if (Build.MODEL.equalsIgnoreCase("A500") || Build.MODEL.equalsIgnoreCase("ADR6410LVW") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A288t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("LG-P970") || Build.MODEL.equalsIgnoreCase("LT28at") || Build.MODEL.equalsIgnoreCase("LT30at") || Build.MODEL.equalsIgnoreCase("M030") || Build.MODEL.equalsIgnoreCase("M031") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("Milestone 2") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7100") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7102") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7108") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5100") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5110") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5113") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-02E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I605") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I915") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-N719") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R950") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I317") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N025") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T889") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E250") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L900")) {
            return 1;
        }
        return 0;
    }

    /**
     * Tiered lookup where the first matching tier wins, so a model in several lists takes the
     * earliest tier's value: 0, then 8, 6, 5, 4, 3, 2, then 1 (a tier that also matches one
     * manufacturer name), and finally 2 or 0 depending on defaultCycleEnabled. setStreamVolume2
     * subtracts the result from the maximum music volume.
     */
    private static int detectCycle() {
        if (Build.MODEL.equalsIgnoreCase("8720") || Build.MODEL.equalsIgnoreCase("Coolpad8720Q") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-P5210") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("MI 2A") || Build.MODEL.equalsIgnoreCase("MI 4W") || Build.MODEL.equalsIgnoreCase("MI-ONE Plus") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("X907") || Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9008")) {
            return 0;
        }
        if (Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356")) {
            return 8;
        }
        if (Build.MODEL.equalsIgnoreCase("EVO") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("Lenovo A680")) {
            return 6;
        }
        if (Build.MODEL.equalsIgnoreCase("HTC Z710t")) {
            return 5;
        }
        if (Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-N7005") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A668t") || Build.MODEL.equalsIgnoreCase("Lenovo A765e") || Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R819T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R831S") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y3t") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q503U") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE-U969")) {
            return 4;
        }
        if (Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ZTE Q705U")) {
            return 3;
        }
        if (Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("HTC 802d") || Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HTC6435LVW") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("ZTE U880s")) {
            return 2;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus") || Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("GT-S7568") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("Nexus S") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009")) {
            return 1;
        }
        if (!defaultCycleEnabled) {
            return 0;
        }
        return 2;
    }

    /**
     * True only for the six listed models; calibrate's search always sets legacy to false and
     * loadSettings loads it as false.
     */
    private static boolean detectLegacy() {
        return Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S5820") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950");
    }

    /**
     * Default volume: 100, 50 or 25 for the listed models and 16 otherwise, all four being entries
     * of volumes.
     */
    private static int detectVolume() {
        if (Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("Lenovo A828t")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("M9") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 50;
        }
        if (Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("M1")) {
            return 25;
        }
        return 16;
    }

    /**
     * First match wins: 100, then 50, then 25 (a tier that also matches a manufacturer string
     * containing one name after upper-casing), then 1, otherwise 16.
     */
    private static int detectGain() {
        if (Build.MODEL.equalsIgnoreCase("8150") || Build.MODEL.equalsIgnoreCase("P-07C") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("SCH-I400") || Build.MODEL.equalsIgnoreCase("SPH-M910")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("ASUS_T00J") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S7508") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("Lenovo A390t") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A798t") || Build.MODEL.equalsIgnoreCase("LG-F320L") || Build.MODEL.equalsIgnoreCase("M9") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("R819T") || Build.MODEL.equalsIgnoreCase("T-Mobile G2") || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 50;
        }
        if (Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).contains("SAMSUNG") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("LG-P769") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E330") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N750") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9008") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")) {
            return 25;
        }
        if (Build.MODEL.equalsIgnoreCase("HTC 7088")) {
            return 1;
        }
        return 16;
    }

    /**
     * 2000 for the first list, 4000 for the second and 7350 otherwise, giving codes 2, 0 and 16,
     * or 3, 1 and 17 with diff; the first list is checked first, so a model in both gets 2000.
     */
    private static int detectDuration() {
        if (Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("E5670") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9168I") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC 7088") || Build.MODEL.equalsIgnoreCase("HUAWEI B199") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI T8950") || Build.MODEL.equalsIgnoreCase("IM-A850K") || Build.MODEL.equalsIgnoreCase("IM-A910K") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("L50t") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-F240L") || Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SCH-P709") || Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U817") || Build.MODEL.equalsIgnoreCase("ZTE V988") || Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 2000;
        }
        if (Build.MODEL.equalsIgnoreCase("2013022") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("ADR6400L") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C") || Build.MODEL.equalsIgnoreCase("Coolpad 8297") || Build.MODEL.equalsIgnoreCase("Coolpad 9080W") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GN708T") || Build.MODEL.equalsIgnoreCase("GT-I8160") || Build.MODEL.equalsIgnoreCase("GT-I9082") || Build.MODEL.equalsIgnoreCase("GT-I9082i") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-S5360") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("GT-S7562i") || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC S720t") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G700-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01") || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI T8951") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835") || Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i") || Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A656") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A680") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A750") || Build.MODEL.equalsIgnoreCase("Lenovo A789") || Build.MODEL.equalsIgnoreCase("Lenovo A798T") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A850") || Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo P780") || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S880") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S898t") || Build.MODEL.equalsIgnoreCase("Lenovo S920") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-E739") || Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("LG-LS970") || Build.MODEL.equalsIgnoreCase("LG-P970") || Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MI 3") || Build.MODEL.equalsIgnoreCase("MI-One Plus") || Build.MODEL.equalsIgnoreCase("MI2SC") || Build.MODEL.equalsIgnoreCase("MR6012H1C2W1") || Build.MODEL.equalsIgnoreCase("Mswipe") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("Nexus One") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("Prof700") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("R811") || Build.MODEL.equalsIgnoreCase("R817") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("R823T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R831S") || Build.MODEL.equalsIgnoreCase("RAINBOW_T") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") || Build.MODEL.equalsIgnoreCase("SCH-I200") || Build.MODEL.equalsIgnoreCase("SGH-T769") || Build.MODEL.equalsIgnoreCase("SM-N900K") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("T9") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("V185") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S11t") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)") || Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y15T") || Build.MODEL.equalsIgnoreCase("vivo Y17T") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("vivo Y3t") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("XL39h") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE M901C") || Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q503U") || Build.MODEL.equalsIgnoreCase("ZTE Q705U") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900")) {
            return 4000;
        }
        return 7350;
    }

    /**
     * True only for the listed models; a true diff raises the duration code by one.
     */
    private static boolean detectDiff() {
        if (Build.MODEL.equalsIgnoreCase("Coolpad 8076D") || Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ZTE V988")) {
            return true;
        }
        return false;
    }

    /**
     * DiffNew4K for three listed models and NORMAL otherwise; the search reaches DiffNew2K or
     * DiffNew4K only through its offline reader trials and the duration stage.
     */
    private static ReaderType detectEncoding() {
        if (Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("ST25i")) {
            return ReaderType.DiffNew4K;
        }
        return ReaderType.NORMAL;
    }

    /**
     * 34 for the listed models and 0 otherwise, the same two paddings the offline reader trials
     * use.
     */
    private static int detectPadding() {
        if (Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9168I") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("XT390")) {
            return 34;
        }
        return 0;
    }

    /**
     * 6 for the listed models and 1 otherwise, the two values in streamTypes; this sets only the
     * stream type field, while setStreamVolume2 always adjusts stream 3.
     */
    private static int detectStreamType() {
        if (Build.MODEL.equalsIgnoreCase("ADR6410LVW") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C") || Build.MODEL.equalsIgnoreCase("Coolpad 8297") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-N7005") || Build.MODEL.equalsIgnoreCase("GT-P5210") || Build.MODEL.equalsIgnoreCase("GT-P5220") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("L50t") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A765e") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-D802") || Build.MODEL.equalsIgnoreCase("LG-E970") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("LT28at") || Build.MODEL.equalsIgnoreCase("LT30at") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("MI 4W") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R831S") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SCH-I739") || Build.MODEL.equalsIgnoreCase("SCH-I869") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y15T") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XL39h") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q503U") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9008") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) {
            return 6;
        }
        return 1;
    }
}
