/*
 * Holds the shared audio-link settings for the swipe reader and searches for a combination the
 * reader answers to. runCalibration snapshots the twelve live settings, then steps through volume
 * offsets, channel modes, repeat counts, signal levels, sample rates and packet sizes. Each trial
 * is an awaitResponses call that blocks until signalResult delivers an outcome, and cancel can end
 * the search at its next check. A found combination is saved, formatted as comma-separated text,
 * padded and encrypted into resultData, and restoreSettings decrypts such text and reapplies it.
 * loadSettings picks saved or per-model default values from the pick methods without touching
 * audio, and all state is static.
 */
package com.valvonix.emv;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Audio calibration state and per-device defaults for the swipe reader.
 */
final class DeviceState {

	/**
	 * True while runCalibration is in progress; each return path of that method sets it back to
	 * false before reporting.
	 */
	protected static boolean running;
	/**
	 * Receives progress through setAmount and the outcome through notifyAutoConfigCompleted,
	 * notifyAutoConfigError or notifyError; startReading and sendRawData on it start each probe.
	 */
	protected static EmvSwipeController controller;
	/**
	 * Only reset is called on it here, each time a new set of settings is pushed out by
	 * applyState, restoreSettings or the default-first check in runCalibration.
	 */
	protected static CommandTransport toneGenerator;
	/**
	 * Audio input side: its ready flag is cleared before each probe and read afterwards, and
	 * recording is stopped, restarted, captured, drained and its decoder reset through it.
	 */
	protected static AudioController recordingSession;
	/**
	 * Read only by applyVolume to look up the AudioManager, so it must be set before any path that
	 * applies volume runs.
	 */
	protected static Context context;
	/**
	 * One byte derived from dualChannel and packetSize by updateModeCode and loadSettings: 0x00 to
	 * 0x03 for packet sizes 4000 and 2000, 0x10 or 0x11 for any other size.
	 */
	protected static byte modeCode;

	/**
	 * Outcome of the latest probe, written by signalResult just before it wakes the waiter and
	 * returned by both wait methods.
	 */
	private static boolean resultReady;
	/**
	 * Guarded by volumeLock: cleared before a probe starts and set by signalResult; the wait loops
	 * test it, so a signal that arrives before the wait begins is still seen.
	 */
	private static boolean signalled;
	/**
	 * Set by cancel and cleared at the start of runCalibration; runCalibration tests it after each
	 * blocking step and, when set, restores its snapshot and reports INTERRUPTED.
	 */
	private static boolean cancelled;
	/**
	 * Becomes true when a calibration finishes with new settings or restoreSettings succeeds;
	 * until then loadSettings ignores the saved copies and runCalibration skips its default-first
	 * check.
	 */
	private static boolean settingsApplied;
	/**
	 * Monitor for the hand-off between a thread blocked in waitForSignal or waitForSignalWithKey
	 * and signalResult, which wakes one waiter with notify.
	 */
	private static final Object volumeLock = new Object();

	/**
	 * Filled in the static block and sent as the probe payload by waitForSignalWithKey.
	 */
	protected static final byte[] byteSequence;
	
	/**
	 * The fields from here down to dualChannel are the twelve live settings; runCalibration
	 * changes them step by step, applyState and restoreSettings set all of them together.
	 */
	protected static double sampleRate;
	/**
	 * Set from pickVolumeOffset for defaults; the rate search tries the rateSteps values 0 and 1
	 * at a sample rate of 11025.
	 */
	protected static int rateIndex;
	/**
	 * Steps below the music stream maximum used by applyVolume; the volume and rate searches try
	 * 0, 2 and 4, and pickGainLevel supplies the default.
	 */
	protected static int volumeOffset;
	/**
	 * Set to 2000, 4000 or 7350 by the code here; updateModeCode and loadSettings treat any value
	 * other than 2000 or 4000 like 7350.
	 */
	protected static int packetSize;
	/**
	 * Either 0 or 34 wherever it is set by the search or by pickDataOffset.
	 */
	protected static int dataOffset;
	/**
	 * Taken from repeatCounts during the volume search, so 6 or 1; pickRepeatCount gives the same
	 * two values as defaults.
	 */
	protected static int repeatCount;
	/**
	 * Walked through primaryLevels in the level search; the baseline before the volume search is
	 * 100.
	 */
	protected static int primaryLevel;
	/**
	 * Walked through secondaryLevels in the level search; pickSecondaryLevel can also return 75, a
	 * value the search itself never sets.
	 */
	protected static int secondaryLevel;
	/**
	 * The packet-size stage pairs DiffNew4K with packet size 4000 and DiffNew2K with 2000,
	 * switching one to the other when it changes the size.
	 */
	protected static SignalMode dataMode;
	/**
	 * The baseline and the model defaults set it false; a true value enters only through
	 * restoreSettings and then travels through savedMuted or a snapshot.
	 */
	protected static boolean muted;
	/**
	 * Default from needsInversion; the search baseline sets it false and restoreSettings forces it
	 * false, since it is not part of the encoded text.
	 */
	protected static boolean invertFlag;
	/**
	 * Private unlike the other live settings; the volume search tries true only when
	 * isMotorolaFamily is set.
	 */
	private static boolean dualChannel;
	/**
	 * Copies of the last successful settings, written at the end of runCalibration and by
	 * restoreSettings, and read back by loadSettings(false).
	 */
	private static boolean savedMuted;
	private static double savedSampleRate;
	private static int savedRateIndex;
	private static int savedVolumeOffset;
	private static boolean savedInvertFlag;
	private static int savedPrimaryLevel;
	private static int savedSecondaryLevel;
	private static int savedPacketSize;
	private static boolean savedDualChannel;
	private static SignalMode savedDataMode;
	private static int savedDataOffset;
	private static int savedRepeatCount;
	/**
	 * Channel modes for the volume search: index 0 is single channel and runs on every device,
	 * index 1 is dual channel and runs only when isMotorolaFamily is set.
	 */
	private static final boolean[] modeFlags;
	/**
	 * Repeat counts tried in turn for each channel mode, 6 first and then 1; its length of 2 also
	 * feeds the progress step counts.
	 */
	private static final int[] repeatCounts;
	/**
	 * The third level phase indexes this table with secondaryLevels' bound, so it must be at least
	 * as long as secondaryLevels.
	 */
	private static final int[] primaryLevels;
	/**
	 * Four values tried in the first and third level phases; its length also sets where the third
	 * phase's progress starts.
	 */
	private static final int[] secondaryLevels;
	/**
	 * rateIndex values tried at each offset in the rate search: two probes per offset, six in
	 * total.
	 */
	private static final int[] rateSteps;

	/**
	 * Set by a wait method when recordingSession.ready turns true during a probe; it stops the
	 * volume loop from starting another offset pass but does not end the pass in progress.
	 */
	private static boolean aborted;
	/**
	 * Enables the offline re-decoding of captured audio in the volume search, which also
	 * quadruples that search's progress step count.
	 */
	private static boolean isSony;
	/**
	 * Manufacturer matches one of three names case-insensitively; enables the dual-channel pass
	 * and doubles the volume search's step count.
	 */
	private static boolean isMotorolaFamily;
	/**
	 * Combined byte by byte with TripleDesCrypto.defaultKey to form the first 8 key bytes;
	 * runCalibration and restoreSettings must combine it the same way or results cannot be read
	 * back.
	 */
	private static byte[] xorKey;

	static {
		// The search tables are fixed here; runCalibration derives its progress step counts from
		// their lengths, so changing a table also changes the progress scale.
		modeFlags = new boolean[] {
				false, true
		};
		rateSteps = new int[] {
				0, 1
		};
		primaryLevels = new int[] {
			16, 25, 50, 100
		};
		secondaryLevels = new int[] {
			1, 25, 50, 100
		};
		repeatCounts = new int[] {
			6, 1
		};
		xorKey = (new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0
		});

		// With settingsApplied false, the first loadSettings call falls back to the per-model
		// defaults and runCalibration goes straight to its opening probes.
		running = false;
		settingsApplied = false;
		
		// Evaluated once when the class loads; Build.MANUFACTURER is a fixed platform value.
		isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");
		isMotorolaFamily = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
		// 254 entries, where index i holds i + 1: the values 1 to 254, with no zero byte, and
		// values above 127 stored as negative Java bytes.
		byteSequence = new byte[254];
        for (int i = 0; i < byteSequence.length; i++) {
            byteSequence[i] = (byte) (i + 1);
        }
	}
	
	/**
	 * Runs the whole search on the calling thread and blocks it through many probes and sleeps, so
	 * signalResult must come from another thread or the first probe waits forever. Each return
	 * path makes one report: notifyAutoConfigCompleted(true, null) when the current settings
	 * already answer, notifyAutoConfigError with INTERRUPTED or PHONE_NOT_SUPPORTED after
	 * restoring the snapshot, or notifyAutoConfigCompleted(false, hex) with new settings.
	 */
	protected static void runCalibration() {

		// Math.ceil(2.5) is 3.0, cast to 3, which equals the number of offsets the loop visits (0,
		// 2, 4); with two repeat counts the single-channel pass has 3 * 2 = 6 probes.
		int volumeSteps = (int) Math.ceil(2.5) * repeatCounts.length;
		// Three level phases of four probes each give 4 * 3 = 12 steps.
		int levelSteps = primaryLevels.length * 3;

		// Adjust step count based on manufacturer
		if (isSony) {
			// Four progress steps per repeat count, one live probe plus three offline checks: (3 *
			// 2) << 2 = 24, because * binds tighter than <<.
			volumeSteps = (int) Math.ceil(2.5) * repeatCounts.length << 2;
		} else if (isMotorolaFamily) {
			// The dual-channel pass doubles the probes: 3 * 2 * 2 = 12.
			volumeSteps = (int) Math.ceil(2.5) * modeFlags.length * repeatCounts.length;
		}
		// Three offsets times two rate indices gives 6 probes in the rate search.
		int rateStepCount = (int) Math.ceil(2.5) * rateSteps.length;

		// Calculate total steps
		int totalSteps = volumeSteps + 2 + levelSteps + rateStepCount + 2;
		// With the default counts totalSteps is 6 + 2 + 12 + 6 + 2 = 28, or 46 when isSony and 34
		// when isMotorolaFamily; the first 2 covers the two opening probes and the last 2 the
		// packet-size stage.
		int progressCounter = 0;

		// 0.0 / totalSteps is 0, so progress starts at zero; later calls pass 100 *
		// progressCounter / totalSteps, which reaches 100 at the end.
		controller.setAmount(0.0 / totalSteps);

		// Cleared before the snapshot, so a cancel left from an earlier run does not stop this one
		// at its first check.
		cancelled = false;
		running = true;
		aborted = false;

		// Snapshot of all twelve live settings, handed back to applyState on every failure or
		// cancel so the device returns to its state before the call.
		boolean prevMuted = muted;
		double prevSampleRate = sampleRate;
		int prevRateIndex = rateIndex;
		int prevVolumeOffset = volumeOffset;
		boolean prevInvertFlag = invertFlag;
		int prevPrimaryLevel = primaryLevel;
		int prevSecondaryLevel = secondaryLevel;
		int prevPacketSize = packetSize;
		boolean prevDualChannel = dualChannel;
		SignalMode prevDataMode = dataMode;
		int prevDataOffset = dataOffset;
		int prevRepeatCount = repeatCount;

		// After an earlier success, the per-model defaults are pushed out first; the two checks
		// that follow run with whatever settings are in place, whether or not this block ran.
		if (settingsApplied) {
			muted = false;
			sampleRate = pickSampleRate();
			rateIndex = pickVolumeOffset();
			volumeOffset = pickGainLevel();
			invertFlag = needsInversion();
			primaryLevel = pickPrimaryLevel();
			secondaryLevel = pickSecondaryLevel();
			packetSize = pickPacketSize();
			dualChannel = needsDualChannel();
			dataMode = pickDataMode();
			dataOffset = pickDataOffset();
			repeatCount = pickRepeatCount();
			// Pushes the new values out: tone generator reset, stream volume, mode code, decoder
			// reset with a 200 ms pause, then a recording restart.
			toneGenerator.reset();
			applyVolume();
			updateModeCode();
			flushAndWait();
			finishSession();
		}

		// This cancel check repeats after each blocking step; each copy restores the snapshot,
		// clears running and reports INTERRUPTED.
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}

		// A positive check ends the search: resultData is cleared, true and a null result are
		// reported, and settingsApplied and the saved copies are left as they were.
		if (awaitResponses()) {
			running = false;
			resultData = "";
			controller.notifyAutoConfigCompleted(true, null);
			return;
		}

		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}

		progressCounter++;
		// Progress is 1 of totalSteps after the first check, e.g. 100 / 28 ≈ 3.6 with the default
		// counts.
		controller.setAmount(100.0 / totalSteps);

		if (awaitResponses()) {
			running = false;
			resultData = "";
			controller.notifyAutoConfigCompleted(true, null);
			return;
		}

		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}

		progressCounter++;
		controller.setAmount(200.0 / totalSteps);
		
		// Baseline for the search: sample rate 3000, full stream volume (offset 0), both levels
		// 100, packet size 2000, single channel, NORMAL mode with offset 0, repeat count 1.
		muted = false;
		sampleRate = 3000.0;
		rateIndex = 0;
		volumeOffset = 0;
		invertFlag = false;
		primaryLevel = 100;
		secondaryLevel = 100;
		packetSize = 2000;
		dualChannel = false;
		dataMode = SignalMode.NORMAL;
		dataOffset = 0;
		repeatCount = 1;
		toneGenerator.reset();
		// applyState writes these same values back and then pushes them out: volume, generator
		// reset, mode code, decoder reset and recording restart.
		applyState(muted, sampleRate, rateIndex, volumeOffset, invertFlag, primaryLevel, secondaryLevel, packetSize, dualChannel, dataMode, dataOffset, repeatCount);
		
		// Set only when a live probe answers; an offline frame check on its own never sets it.
		boolean detected = false;

		// a response at any setting ends the whole search
		volumeLoop:
		while (volumeOffset < 5 && !aborted) {
			// Each pass sets the stream to its maximum minus 0, 2 or 4; the loop ends when
			// volumeOffset reaches 6 or aborted is set.
			applyVolume();
			for (int modeIdx = 0; modeIdx < modeFlags.length; modeIdx++) {
				// Index 0 runs on every device; index 1 is skipped unless isMotorolaFamily is set.
				if (modeIdx != 1 || isMotorolaFamily) {
					dualChannel = modeFlags[modeIdx];
					// With packetSize still 2000 this yields 0x02 for single channel or 0x03 for
					// dual channel.
					updateModeCode();
					for (int repIdx = 0; repIdx < repeatCounts.length; repIdx++) {
						repeatCount = repeatCounts[repIdx];
						// Recording is stopped and, unless pendingAbort is set, restarted for
						// every repeat count, costing 200 to 400 ms each time.
						finishSession();

						if (cancelled) {
							running = false;
							applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
							controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
							return;
						}

						// Reset each round because a failed offline check in the previous round
						// may have left another mode or offset in place.
						dataMode = SignalMode.NORMAL;
						dataOffset = 0;

						flushAndWait();

						// Capture starts before the probe so the audio heard during it can be
						// taken afterwards; on success takeSamples is called only to drain the
						// buffer.
						recordingSession.beginCapture();
						if (awaitResponses()) {
							detected = true;
							recordingSession.takeSamples(); // flush buffer
							break volumeLoop;
						} else if (cancelled) {
							running = false;
							applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
							controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
							return;
						}

						// Audio captured during the failed probe; when isSony is set it is decoded
						// again under other modes without another live probe.
						short[] audioSamples = recordingSession.takeSamples();

						progressCounter++;
						// One step per probe; with the default counts the six probes bring
						// progress to 100 * 8 / 28 ≈ 28.6.
						controller.setAmount(100.0 * progressCounter / totalSteps);

						// Three mode and offset pairs are tried offline on the same samples:
						// NORMAL with 34, DiffNew2K with 0, DiffNew2K with 34; a pair whose frames
						// all pass verifyFrames is then tried live.
						if (isSony) {
							if (verifyFrames(new TonePacket(ToneType.SILENCE, packetSize, SignalMode.NORMAL, 34), audioSamples)) {
								// The live settings switch to the pair and the decoder is reset
								// before the live probe; if that probe fails the pair stays until
								// the next round resets it.
								dataMode = SignalMode.NORMAL;
								dataOffset = 34;
								flushAndWait();
								if (awaitResponses()) {
									detected = true;
									break volumeLoop;
								}
							}

							progressCounter++;
							controller.setAmount(100.0 * progressCounter / totalSteps);

							if (verifyFrames(new TonePacket(ToneType.SILENCE, packetSize, SignalMode.DiffNew2K, 0), audioSamples)) {
								dataMode = SignalMode.DiffNew2K;
								dataOffset = 0;
								flushAndWait();
								if (awaitResponses()) {
									detected = true;
									break volumeLoop;
								}
							}

							progressCounter++;
							controller.setAmount(100.0 * progressCounter / totalSteps);

							if (verifyFrames(new TonePacket(ToneType.SILENCE, packetSize, SignalMode.DiffNew2K, 34), audioSamples)) {
								dataMode = SignalMode.DiffNew2K;
								dataOffset = 34;
								flushAndWait();
								if (awaitResponses()) {
									detected = true;
									break volumeLoop;
								}
							}

							progressCounter++;
							controller.setAmount(100.0 * progressCounter / totalSteps);

							if (cancelled) {
								running = false;
								applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
								controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
								return;
							}
						}
					}
				}
			}
			// A step of 2 gives offsets 0, 2 and 4, and the loop exits at 6.
			volumeOffset += 2;
		}
		
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}
						
		// The one-second pause runs on both outcomes, before the failure report as well as before
		// the level search.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// No live probe answered at any offset: restore the snapshot and report
		// PHONE_NOT_SUPPORTED.
		if (!detected) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.PHONE_NOT_SUPPORTED);
			return;
		}
		
		// Progress is set absolutely at each phase start, so probes skipped by an early success
		// still land at the phase boundary: 8 of 28 here with the default counts.
		progressCounter = volumeSteps + 2;
		controller.setAmount(100.0 * progressCounter / totalSteps);

		boolean levelDetected = false;
		// First phase: primaryLevel fixed at 16 while secondaryLevel tries 1, 25, 50 and 100.
		primaryLevel = primaryLevels[0];
		
		for (int secLevelIdx = 0; secLevelIdx < secondaryLevels.length; secLevelIdx++) {
			
			secondaryLevel = secondaryLevels[secLevelIdx];
			if (cancelled) {
				running = false;
				applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
				controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
				return;
			}
			
			// Each probe runs with the fields just set; the first positive answer keeps that level
			// pair and skips the remaining phases.
			if (awaitResponses()) {
				levelDetected = true;
				break;
			}
			
			if (cancelled) {
				running = false;
				applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
				controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
				return;
			}
			
			progressCounter++;
			controller.setAmount(100.0 * progressCounter / totalSteps);
		}
		
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}
		
		if (!levelDetected) {
			// Second phase starts at volumeSteps + 2 + 4, 12 of 28 by default: secondaryLevel
			// fixed at 1 while primaryLevel tries 16, 25, 50 and 100.
			progressCounter = volumeSteps + 2 + secondaryLevels.length;
			controller.setAmount(100.0 * progressCounter / totalSteps);

			secondaryLevel = secondaryLevels[0];

			for (int pLevelIdx = 0; pLevelIdx < primaryLevels.length; pLevelIdx++) {
				primaryLevel = primaryLevels[pLevelIdx];
				if (cancelled) {
					running = false;
					applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
					controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
					return;
				}

				if (awaitResponses()) {
					levelDetected = true;
					break;
				}
			
				progressCounter++;
				controller.setAmount(100.0 * progressCounter / totalSteps);
			
				if (cancelled) {
					running = false;
					applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
					controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
					return;
				}
			}
		}
		
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}
		
		if (!levelDetected) {
			// Third phase starts at volumeSteps + 2 + (4 << 1), 16 of 28 by default, and walks
			// both tables together: (16,1), (25,25), (50,50), (100,100).
			progressCounter = volumeSteps + 2 + (primaryLevels.length << 1);
			controller.setAmount(100.0 * progressCounter / totalSteps);
			
			for (int levelIdx = 0; levelIdx < secondaryLevels.length; levelIdx++) {
				primaryLevel = primaryLevels[levelIdx];
				secondaryLevel = secondaryLevels[levelIdx];
				if (cancelled) {
					running = false;
					applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
					controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
					return;
				}

				if (awaitResponses()) {
					levelDetected = true;
					break;
				}

				progressCounter++;
				controller.setAmount(100.0 * progressCounter / totalSteps);
				
				if (cancelled) {
					running = false;
					applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
					controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
					return;
				}
			}
		}
		
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}

		// None of the twelve level pairs answered: restore the snapshot and report
		// PHONE_NOT_SUPPORTED, even though the volume search succeeded.
		if (!levelDetected) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.PHONE_NOT_SUPPORTED);
			return;
		}
		
		// The rate search runs only when terminalData compares at or above the
		// hexToBytes("070963") bytes; a null terminalData gives -1 from compareBytes, so the stage
		// is skipped.
		if (compareBytes(EmvSwipeController.terminalData, CryptoUtil.hexToBytes("070963")) >= 0) {
			// Progress jumps to the start of the rate steps: 8 + 12 = 20 of 28 with the default
			// counts.
			progressCounter = volumeSteps + 2 + levelSteps;
			controller.setAmount(100.0 * progressCounter / totalSteps);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			boolean rateDetected = false;
			// Tries sample rate 11025 at offsets 0, 2 and 4, with rateIndex 0 then 1 at each,
			// keeping the level pair found above.
			sampleRate = 11025.0;
			
			// The offset found by the volume search is kept so it can be put back if no rate probe
			// answers.
			int savedVolume = volumeOffset;
			volumeOffset = 0;
			
			rateLoop:
			while (volumeOffset < 5) {
				// This loop does not test aborted, so all three passes run unless a probe answers
				// or cancel is seen.
				applyVolume();
				for (int rIdx = 0; rIdx < rateSteps.length; rIdx++) {
					rateIndex = rateSteps[rIdx];
					if (awaitResponses()) {
						rateDetected = true;
						break rateLoop;
					} else if (cancelled) {
						running = false;
						applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
						controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
						return;
					}

					progressCounter++;
					controller.setAmount(100.0 * progressCounter / totalSteps);
				}
				volumeOffset += 2;
			}
			
			// Nothing answered at 11025: fall back to 3000, rateIndex 0 and the earlier offset,
			// and reapply the volume.
			if (!rateDetected) {
				rateIndex = 0;
				sampleRate = 3000.0;
				volumeOffset = savedVolume;
				applyVolume();
			}
		}
		
		// Packet-size stage: try 4000, moving DiffNew2K to DiffNew4K; NORMAL stays NORMAL.
		packetSize = 4000;
		if (dataMode == SignalMode.DiffNew2K) {
			dataMode = SignalMode.DiffNew4K;
		}
		updateModeCode();
		flushAndWait();
		
		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}
		
		// Progress is set to 26 of 28 with the default counts, whichever branches ran before.
		progressCounter = volumeSteps + 2 + levelSteps + rateStepCount;
		controller.setAmount(100.0 * progressCounter / totalSteps);

		// If 4000 answers and terminalData is at or above the threshold, 7350 with NORMAL is tried
		// next and kept only if it answers too; otherwise 4000 and the previous mode are restored.
		if (awaitResponses()) {
			progressCounter++;
			controller.setAmount(100.0 * progressCounter / totalSteps);
			if (compareBytes(EmvSwipeController.terminalData, CryptoUtil.hexToBytes("070963")) >= 0) {
				SignalMode previousMode = dataMode;
				dataMode = SignalMode.NORMAL;
				packetSize = 7350;
				flushAndWait();
				updateModeCode();

				if (cancelled) {
					running = false;
					applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
					controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
					return;
				}

				if (!awaitResponses()) {
					packetSize = 4000;
					dataMode = previousMode;
					updateModeCode();
					flushAndWait();
				}
			}
		} else {
			// 4000 did not answer: return to 2000, mapping DiffNew4K back to DiffNew2K so mode and
			// packet size stay paired.
			if (dataMode == SignalMode.DiffNew4K) {
				dataMode = SignalMode.DiffNew2K;
			}
			packetSize = 2000;
			updateModeCode();
			flushAndWait();

			if (cancelled) {
				running = false;
				applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
				controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
				return;
			}

			progressCounter++;
			controller.setAmount(100.0 * progressCounter / totalSteps);
		}

		if (cancelled) {
			running = false;
			applyState(prevMuted, prevSampleRate, prevRateIndex, prevVolumeOffset, prevInvertFlag, prevPrimaryLevel, prevSecondaryLevel, prevPacketSize, prevDualChannel, prevDataMode, prevDataOffset, prevRepeatCount);
			controller.notifyAutoConfigError(ConnectionStatus.INTERRUPTED);
			return;
		}

		// Forces progress to its full value, 28 of 28 or 100, whichever branch ran.
		controller.setAmount(100.0 * (volumeSteps + 2 + levelSteps + rateStepCount + 2) / totalSteps);
		
		// Eight bytes from java.util.Random lead the plaintext; restoreSettings discards them by
		// skipping the first 16 hex characters after decryption.
		byte[] randomPrefix = new byte[8];
		Random random = new Random();
		random.nextBytes(randomPrefix);
		
		// Fifteen fields, each followed by a comma: muted, volumeOffset, dualChannel, repeatCount,
		// primaryLevel, secondaryLevel, sampleRate, rateIndex, packetSize, dataMode, dataOffset,
		// then manufacturer, model, OS release and library version; restoreSettings reads the
		// first eleven by position.
		String resultString = "";
		resultString += muted ? "1," : "0,";
		resultString += volumeOffset + ",";
		resultString += (dualChannel ? "1," : "0,");
		resultString += repeatCount + ",";
		resultString += primaryLevel + ",";
		resultString += secondaryLevel + ",";
		// sampleRate is a double, so it appears as e.g. 3000.0 and is read back with
		// Double.parseDouble.
		resultString += sampleRate + ",";
		resultString += rateIndex + ",";
		resultString += packetSize + ",";
		// restoreSettings compares this field with the texts NORMAL, DiffNew2K and DiffNew4K and
		// takes NORMAL for anything else.
		resultString += dataMode + ",";
		resultString += dataOffset + ",";
		// These device fields come after the eleven that restoreSettings parses, so commas inside
		// them only add pieces past index 10.
		resultString += Build.MANUFACTURER + ",";
		resultString += Build.MODEL + ",";
		resultString += Build.VERSION.RELEASE + ",";
		resultString += "emvswipeapi-android-" + EmvSwipeController.getVersion() + ",";
		
		// The buffer holds the 8-byte prefix plus resultString.length() bytes, and that many bytes
		// are copied from getBytes() in the platform charset.
		byte[] tempBytes = new byte[randomPrefix.length + resultString.length()];
		System.arraycopy(randomPrefix, 0, tempBytes, 0, randomPrefix.length);
		System.arraycopy(resultString.getBytes(), 0, tempBytes, randomPrefix.length, resultString.length());

		// pad the hex text to whole 8-byte blocks
		String text = CryptoUtil.bytesToHex(tempBytes);
		// % and / share precedence and apply left to right, so this is 8 minus the bytes past the
		// last 8-byte block; e.g. 108 bytes give 216 hex characters, 216 % 16 = 8, 8 / 2 = 4,
		// padding 4, adding four "04" pairs to reach 112 bytes, while an exact multiple gets eight
		// "08" pairs.
		int padding = 8 - text.length() % 16 / 2;
		for (int i = 0; i < padding; i++) {
			// The pad value is written as two decimal digits, 01 to 08, which restoreSettings
			// parses from the last two characters.
			text += "0" + padding;
		}
		
		// 24-byte key in three 8-byte parts, each built by XOR: defaultKey with xorKey,
		// MiddleKeyPart with MiddleKeyMask, TailKeyPart with TailKeyMask; restoreSettings builds
		// the same bytes to decrypt.
		byte[] encryptionKey = new byte[24];
		encryptionKey[0] = (byte) (TripleDesCrypto.defaultKey[0] ^ xorKey[0]);
		encryptionKey[1] = (byte) (TripleDesCrypto.defaultKey[1] ^ xorKey[1]);
		encryptionKey[2] = (byte) (TripleDesCrypto.defaultKey[2] ^ xorKey[2]);
		encryptionKey[3] = (byte) (TripleDesCrypto.defaultKey[3] ^ xorKey[3]);
		encryptionKey[4] = (byte) (TripleDesCrypto.defaultKey[4] ^ xorKey[4]);
		encryptionKey[5] = (byte) (TripleDesCrypto.defaultKey[5] ^ xorKey[5]);
		encryptionKey[6] = (byte) (TripleDesCrypto.defaultKey[6] ^ xorKey[6]);
		encryptionKey[7] = (byte) (TripleDesCrypto.defaultKey[7] ^ xorKey[7]);
		encryptionKey[8] = (byte) (MiddleKeyPart.keyBytes[0] ^ MiddleKeyMask.maskBytes[0]);
		encryptionKey[9] = (byte) (MiddleKeyPart.keyBytes[1] ^ MiddleKeyMask.maskBytes[1]);
		encryptionKey[10] = (byte) (MiddleKeyPart.keyBytes[2] ^ MiddleKeyMask.maskBytes[2]);
		encryptionKey[11] = (byte) (MiddleKeyPart.keyBytes[3] ^ MiddleKeyMask.maskBytes[3]);
		encryptionKey[12] = (byte) (MiddleKeyPart.keyBytes[4] ^ MiddleKeyMask.maskBytes[4]);
		encryptionKey[13] = (byte) (MiddleKeyPart.keyBytes[5] ^ MiddleKeyMask.maskBytes[5]);
		encryptionKey[14] = (byte) (MiddleKeyPart.keyBytes[6] ^ MiddleKeyMask.maskBytes[6]);
		encryptionKey[15] = (byte) (MiddleKeyPart.keyBytes[7] ^ MiddleKeyMask.maskBytes[7]);
		encryptionKey[16] = (byte) (TailKeyPart.keyBytes[0] ^ TailKeyMask.maskBytes[0]);
		encryptionKey[17] = (byte) (TailKeyPart.keyBytes[1] ^ TailKeyMask.maskBytes[1]);
		encryptionKey[18] = (byte) (TailKeyPart.keyBytes[2] ^ TailKeyMask.maskBytes[2]);
		encryptionKey[19] = (byte) (TailKeyPart.keyBytes[3] ^ TailKeyMask.maskBytes[3]);
		encryptionKey[20] = (byte) (TailKeyPart.keyBytes[4] ^ TailKeyMask.maskBytes[4]);
		encryptionKey[21] = (byte) (TailKeyPart.keyBytes[5] ^ TailKeyMask.maskBytes[5]);
		encryptionKey[22] = (byte) (TailKeyPart.keyBytes[6] ^ TailKeyMask.maskBytes[6]);
		encryptionKey[23] = (byte) (TailKeyPart.keyBytes[7] ^ TailKeyMask.maskBytes[7]);
		
		// The padded hex and the hex form of the key go to TripleDesCrypto.encryptHex; the
		// returned hex is both stored in resultData and sent to the controller.
		String resultHex = TripleDesCrypto.encryptHex(text, CryptoUtil.bytesToHex(encryptionKey));
		
		// Within runCalibration the saved copies are written only here, so a failed or cancelled
		// search leaves the previous saved set for loadSettings.
		savedMuted = muted;
		savedSampleRate = sampleRate;
		savedRateIndex = rateIndex;
		savedVolumeOffset = volumeOffset;
		savedInvertFlag = invertFlag;
		savedPrimaryLevel = primaryLevel;
		savedSecondaryLevel = secondaryLevel;
		savedPacketSize = packetSize;
		savedDualChannel = dualChannel;
		savedDataMode = dataMode;
		savedDataOffset = dataOffset;
		savedRepeatCount = repeatCount;
		running = false;
		// Marks the saved copies valid for loadSettings(false) and turns on the default-first
		// check at the next runCalibration.
		settingsApplied = true;
		resultData = resultHex;
		// false as the first argument marks a new result, unlike the true sent when the existing
		// settings already answered.
		controller.notifyAutoConfigCompleted(false, resultHex);
	}

	/**
	 * Decodes captured samples offline: each sample goes to tonePacket, and each non-empty packet
	 * it completes that does not start with 'N' is kept. Returns false when none was kept or when
	 * any kept packet's last byte differs from Checksum.calculate over the bytes before it, true
	 * only when at least one packet was kept and all pass.
	 */
	private static boolean verifyFrames(TonePacket tonePacket, short[] audioSamples) {
		byte[] packetBytes;
		List<byte[]> packetList = new ArrayList<>();
		for (int i = 0; i < audioSamples.length; i++) {
			// getPacket is called only after addSample returns true, because && short-circuits.
			if (tonePacket.addSample(audioSamples[i]) && (packetBytes = tonePacket.getPacket()).length != 0) {
				if (packetBytes[0] != 'N') {
					packetList.add(packetBytes);
				}
			}
		}

		if (packetList.size() == 0) {
			return false;
		} else {
			for (int j = 0; j < packetList.size(); j++) {
				packetBytes = packetList.get(j);
				// The last byte is the checksum: a 5-byte packet has its first 4 bytes checksummed
				// and the result compared with packetBytes[4].
				byte[] trimmed = new byte[packetBytes.length - 1];
				System.arraycopy(packetBytes, 0, trimmed, 0, trimmed.length);
				if (Checksum.calculate(trimmed) != packetBytes[trimmed.length]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Sets the flag, then wakes any blocked probe with false, so awaitResponses returns false and
	 * runCalibration sees cancelled at its next check; if no probe is waiting, the next probe
	 * clears signalled again and the flag alone stops the search.
	 */
	protected static void cancel() {
		cancelled = true;
		signalResult(false);
	}

	/**
	 * Reverses the encoding at the end of runCalibration: decrypts with the same 24-byte key,
	 * drops the random prefix, strips the padding, splits on commas and parses the first eleven
	 * fields. Decryption or parse failures, a pad count above 8, or fewer than eleven fields
	 * report INPUT_INVALID through notifyError and return before any setting is changed.
	 */
	protected static void restoreSettings(String resultData) {
		byte[] decryptionKey = new byte[24];
		decryptionKey[0] = (byte) (TripleDesCrypto.defaultKey[0] ^ xorKey[0]);
		decryptionKey[1] = (byte) (TripleDesCrypto.defaultKey[1] ^ xorKey[1]);
		decryptionKey[2] = (byte) (TripleDesCrypto.defaultKey[2] ^ xorKey[2]);
		decryptionKey[3] = (byte) (TripleDesCrypto.defaultKey[3] ^ xorKey[3]);
		decryptionKey[4] = (byte) (TripleDesCrypto.defaultKey[4] ^ xorKey[4]);
		decryptionKey[5] = (byte) (TripleDesCrypto.defaultKey[5] ^ xorKey[5]);
		decryptionKey[6] = (byte) (TripleDesCrypto.defaultKey[6] ^ xorKey[6]);
		decryptionKey[7] = (byte) (TripleDesCrypto.defaultKey[7] ^ xorKey[7]);
		decryptionKey[8] = (byte) (MiddleKeyPart.keyBytes[0] ^ MiddleKeyMask.maskBytes[0]);
		decryptionKey[9] = (byte) (MiddleKeyPart.keyBytes[1] ^ MiddleKeyMask.maskBytes[1]);
		decryptionKey[10] = (byte) (MiddleKeyPart.keyBytes[2] ^ MiddleKeyMask.maskBytes[2]);
		decryptionKey[11] = (byte) (MiddleKeyPart.keyBytes[3] ^ MiddleKeyMask.maskBytes[3]);
		decryptionKey[12] = (byte) (MiddleKeyPart.keyBytes[4] ^ MiddleKeyMask.maskBytes[4]);
		decryptionKey[13] = (byte) (MiddleKeyPart.keyBytes[5] ^ MiddleKeyMask.maskBytes[5]);
		decryptionKey[14] = (byte) (MiddleKeyPart.keyBytes[6] ^ MiddleKeyMask.maskBytes[6]);
		decryptionKey[15] = (byte) (MiddleKeyPart.keyBytes[7] ^ MiddleKeyMask.maskBytes[7]);
		decryptionKey[16] = (byte) (TailKeyPart.keyBytes[0] ^ TailKeyMask.maskBytes[0]);
		decryptionKey[17] = (byte) (TailKeyPart.keyBytes[1] ^ TailKeyMask.maskBytes[1]);
		decryptionKey[18] = (byte) (TailKeyPart.keyBytes[2] ^ TailKeyMask.maskBytes[2]);
		decryptionKey[19] = (byte) (TailKeyPart.keyBytes[3] ^ TailKeyMask.maskBytes[3]);
		decryptionKey[20] = (byte) (TailKeyPart.keyBytes[4] ^ TailKeyMask.maskBytes[4]);
		decryptionKey[21] = (byte) (TailKeyPart.keyBytes[5] ^ TailKeyMask.maskBytes[5]);
		decryptionKey[22] = (byte) (TailKeyPart.keyBytes[6] ^ TailKeyMask.maskBytes[6]);
		decryptionKey[23] = (byte) (TailKeyPart.keyBytes[7] ^ TailKeyMask.maskBytes[7]);
		
		String decryptedText;
		try {
			String text = TripleDesCrypto.decryptHex(resultData, CryptoUtil.bytesToHex(decryptionKey));
			// substring(16) removes the 8 random prefix bytes, which are 16 characters in hex
			// form.
			text = text.substring(16);
			// The last two characters are the decimal pad count written by runCalibration, e.g.
			// "04"; a non-numeric ending throws and is caught below as INPUT_INVALID.
			int padCount = Integer.parseInt(text.substring(text.length() - 2, text.length()));
			if (padCount > 8) {
				controller.notifyError(DeviceError.INPUT_INVALID);
				return;
			}
			// padCount << 1 turns a byte count into hex characters: 4 pad bytes remove 8
			// characters.
			text = text.substring(0, text.length() - (padCount << 1));
			byte[] bytes = CryptoUtil.hexToBytes(text);
			// The bytes become text in the platform charset, mirroring the getBytes() call used
			// when encoding.
			decryptedText = new String(bytes);
		} catch (Exception ex) {
			controller.notifyError(DeviceError.INPUT_INVALID);
			return;
		}

		// Fields are taken by position; split drops the empty piece after the final comma, and the
		// device fields after index 10 are ignored.
		String[] results = decryptedText.split(",");
		if (results.length < 11) {
			controller.notifyError(DeviceError.INPUT_INVALID);
			return;
		}
		
		boolean rMuted;
		int rVolumeOffset;
		boolean rDualChannel;
		int rRepeatCount;
		int rPrimaryLevel;
		int rSecondaryLevel;
		double rSampleRate;
		int rRateIndex;
		int rPacketSize;
		SignalMode rDataMode;
		int rDataOffset;
		
		try {
			// muted and dualChannel accept only 0 or 1; any other number reports INPUT_INVALID.
			int mutedFlag = Integer.parseInt(results[0]);
			if (mutedFlag == 0) {
				rMuted = false;
			} else if (mutedFlag == 1) {
				rMuted = true;
			} else {
				controller.notifyError(DeviceError.INPUT_INVALID);
				return;
			}
			// A field that is not a number throws NumberFormatException, which the catch below
			// turns into INPUT_INVALID.
			rVolumeOffset = Integer.parseInt(results[1]);
			int dualFlag = Integer.parseInt(results[2]);
			if (dualFlag == 0) {
				rDualChannel = false;
			} else if (dualFlag == 1) {
				rDualChannel = true;
			} else {
				controller.notifyError(DeviceError.INPUT_INVALID);
				return;
			}
			rRepeatCount = Integer.parseInt(results[3]);
			rPrimaryLevel = Integer.parseInt(results[4]);
			rSecondaryLevel = Integer.parseInt(results[5]);
			rSampleRate = Double.parseDouble(results[6]);
			rRateIndex = Integer.parseInt(results[7]);
			rPacketSize = Integer.parseInt(results[8]);
			
			// An unknown mode name falls back to NORMAL instead of failing.
			if (results[9].equals("NORMAL")) {
				rDataMode = SignalMode.NORMAL;
			} else if (results[9].equals("DiffNew2K")) {
				rDataMode = SignalMode.DiffNew2K;
			} else if (results[9].equals("DiffNew4K")) {
				rDataMode = SignalMode.DiffNew4K;
			} else {
				rDataMode = SignalMode.NORMAL;
			}
			
			rDataOffset = Integer.parseInt(results[10]);
		} catch (Exception ex) {
			controller.notifyError(DeviceError.INPUT_INVALID);
			return;
		}
		
		// Assigned only after every field parsed, so bad input leaves both live and saved settings
		// untouched; invertFlag is not in the text and is forced false.
		savedMuted = rMuted;
		muted = rMuted;
		savedSampleRate = rSampleRate;
		sampleRate = rSampleRate;
		savedRateIndex = rRateIndex;
		rateIndex = rRateIndex;
		savedVolumeOffset = rVolumeOffset;
		volumeOffset = rVolumeOffset;
		savedInvertFlag = false;
		invertFlag = false;
		savedPrimaryLevel = rPrimaryLevel;
		primaryLevel = rPrimaryLevel;
		savedSecondaryLevel = rSecondaryLevel;
		secondaryLevel = rSecondaryLevel;
		savedPacketSize = rPacketSize;
		packetSize = rPacketSize;
		savedDualChannel = rDualChannel;
		dualChannel = rDualChannel;
		savedDataMode = rDataMode;
		dataMode = rDataMode;
		savedDataOffset = rDataOffset;
		dataOffset = rDataOffset;
		savedRepeatCount = rRepeatCount;
		repeatCount = rRepeatCount;
		
		// When externalMode is set only the fields change; nothing is pushed to the stream volume,
		// generator or recording.
		if (!EmvSwipeController.externalMode) {
			applyVolume();
			toneGenerator.reset();
			updateModeCode();
			flushAndWait();
			finishSession();
		}
		
		// Keeps the encrypted text exactly as given and marks the saved copies valid for
		// loadSettings.
		DeviceState.resultData = resultData;
		settingsApplied = true;
	}

	/**
	 * Writes all twelve live settings, then pushes them out in order: stream volume, tone
	 * generator reset, mode code, decoder reset with a 200 ms pause, and a recording restart. It
	 * blocks for 400 to 600 ms in sleeps and leaves the saved copies untouched.
	 */
	private static void applyState(boolean muted, double sampleRate, int rateIndex, int volumeOffset,
                                   boolean invertFlag, int primaryLevel, int secondaryLevel,
                                   int packetSize, boolean dualChannel, SignalMode dataMode,
                                   int dataOffset, int repeatCount) {

		DeviceState.muted = muted;
		DeviceState.sampleRate = sampleRate;
		DeviceState.rateIndex = rateIndex;
		DeviceState.volumeOffset = volumeOffset;
		DeviceState.invertFlag = invertFlag;
		DeviceState.primaryLevel = primaryLevel;
		DeviceState.secondaryLevel = secondaryLevel;
		DeviceState.packetSize = packetSize;
		DeviceState.dualChannel = dualChannel;
		DeviceState.dataMode = dataMode;
		DeviceState.dataOffset = dataOffset;
		DeviceState.repeatCount = repeatCount;

		applyVolume();
		toneGenerator.reset();
		updateModeCode();
		flushAndWait();
		finishSession();
	}

	/**
	 * One probe started by controller.startReading: clears the ready flag and signalled, then
	 * blocks on volumeLock until signalResult sets signalled. Returns false at once if
	 * startReading returns false, otherwise the resultReady value signalResult stored; an
	 * interrupt ends the wait early and returns whatever resultReady last held.
	 */
	private static boolean waitForSignal() {
		// Cleared before the read, so a true value afterwards means it was set during this probe,
		// which marks the search aborted.
		recordingSession.ready = false;
		synchronized (volumeLock) {
			// Cleared under the lock before the read starts, so a signal for this probe that
			// arrives before the wait begins leaves signalled true and the loop below skips the
			// wait.
			signalled = false;
		}
		if (!controller.startReading()) {
			return false;
		} else {
			synchronized (volumeLock) {
				try {
					// Looping on the flag covers spurious wakeups as well as a notify that came
					// before the wait.
					while (!signalled) {
						volumeLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (recordingSession.ready) aborted = true;

		return resultReady;
	}

    /**
     * Same hand-off as waitForSignal, except the probe is started by sending byteSequence through
     * controller.sendRawData.
     */
    private static boolean waitForSignalWithKey() {
        recordingSession.ready = false;
        synchronized (volumeLock) {
            signalled = false;
        }
        if (!controller.sendRawData(byteSequence)) {
            return false;
        } else {
            synchronized (volumeLock) {
                try {
                    while (!signalled) {
                        volumeLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (recordingSession.ready) aborted = true;

        return resultReady;
    }

	/**
	 * A setting counts as working only after a run of positive probes; the first negative probe
	 * returns false. With terminalData known, five probes run, using waitForSignal when
	 * terminalData compares below the hexToBytes("070C64") bytes and waitForSignalWithKey
	 * otherwise.
	 */
	private static boolean awaitResponses() {
		// Terminal data not known yet
		if (EmvSwipeController.terminalData == null) {
			if (waitForSignal()) {
				if (compareBytes(EmvSwipeController.terminalData, CryptoUtil.hexToBytes("070C64")) < 0) {
					for (int i = 0; i < 4; i++) {
						if (!waitForSignal()) {
							return false;
						}
					}
					return true;
				} else {
					for (int i = 0; i < 5; i++) {
						if (!waitForSignalWithKey()) {
							return false;
						}
					}
					return true;
				}
			}
			return false;
		}

		if (compareBytes(EmvSwipeController.terminalData, CryptoUtil.hexToBytes("070C64")) < 0) {
			for (int i = 0; i < 5; i++) {
				if (!waitForSignal()) {
					return false;
				}
			}
			return true;
		}
		for (int i = 0; i < 5; i++) {
			if (!waitForSignalWithKey()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ends the current wait: stores the result, then sets signalled and notifies under the lock;
	 * notify wakes one waiting thread, matching the single probe in flight.
	 */
	protected static void signalResult(boolean result) {
		resultReady = result;
		synchronized (volumeLock) {
			signalled = true;
			volumeLock.notify();
		}
	}

	/**
	 * Sets STREAM_MUSIC to its maximum minus volumeOffset, e.g. a maximum of 15 with offset 4
	 * gives 11; flags 0 shows no volume UI.
	 */
	private static void applyVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}

	/**
	 * Maps dualChannel and packetSize to modeCode: single channel gives 0x02 for 2000, 0x00 for
	 * 4000, 0x10 otherwise; dual channel gives 0x03, 0x01, 0x11. loadSettings repeats this table,
	 * so the two must change together.
	 */
	private static void updateModeCode() {
		if (dualChannel) {
			if (packetSize == 2000) {
				modeCode = 0x03;
			} else if (packetSize == 4000) {
				modeCode = 0x01;
			} else {
				modeCode = 0x11; // 2-channel, 7350 packet size
			}
		} else {
			if (packetSize == 2000) {
				modeCode = 0x02;
			} else if (packetSize == 4000) {
				modeCode = 0x00;
			} else {
				modeCode = 0x10; // 1-channel, 7350 packet size
			}
		}
	}

	/**
	 * Resets the decoder, then pauses 200 ms; an interrupt cuts the pause short and only prints a
	 * stack trace.
	 */
	private static void flushAndWait() {
		recordingSession.resetDecoder();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts recording: stop, pause 200 ms, then start and pause 200 ms more unless pendingAbort
	 * is set, in which case recording stays stopped.
	 */
	private static void finishSession() {
		recordingSession.stopRecording();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (!EmvSwipeController.pendingAbort) {
			recordingSession.startRecording();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prepares the live settings without touching audio: the saved copies when a prior success
	 * exists and useDefaults is false, the per-model pick values otherwise; then it limits them
	 * for older or unknown terminal data and sets modeCode.
	 */
	protected static void loadSettings(boolean useDefaults) {

		if (settingsApplied && !useDefaults) {
			muted = savedMuted;
			sampleRate = savedSampleRate;
			rateIndex = savedRateIndex;
			volumeOffset = savedVolumeOffset;
			invertFlag = savedInvertFlag;
			primaryLevel = savedPrimaryLevel;
			secondaryLevel = savedSecondaryLevel;
			packetSize = savedPacketSize;
			dualChannel = savedDualChannel;
			dataMode = savedDataMode;
			dataOffset = savedDataOffset;
			repeatCount = savedRepeatCount;
		} else {
			muted = false;
			sampleRate = pickSampleRate();
			rateIndex = pickVolumeOffset();
			volumeOffset = pickGainLevel();
			invertFlag = needsInversion();
			primaryLevel = pickPrimaryLevel();
			secondaryLevel = pickSecondaryLevel();
			packetSize = pickPacketSize();
			dualChannel = needsDualChannel();
			dataMode = pickDataMode();
			dataOffset = pickDataOffset();
			repeatCount = pickRepeatCount();
		}

		// When terminalData is null or below the hexToBytes("070963") bytes, the rate becomes 3000
		// and packet size 7350 drops to 4000, except on three listed models; e.g. saved 7350 at
		// 11025 becomes 4000 at 3000.
		if (compareBytes(EmvSwipeController.terminalData, CryptoUtil.hexToBytes("070963")) < 0 && !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720") && !Build.MODEL.equalsIgnoreCase("GN9000")) {
			sampleRate = 3000.0;
			if (packetSize > 4000) {
				packetSize = 4000;
			}
		}

		// Same mapping as updateModeCode, applied to the values just loaded.
		if (!dualChannel) {
			if (packetSize == 2000) {
				modeCode = 0x02;
			} else if (packetSize == 4000) {
				modeCode = 0x00;
			} else {
				modeCode = 0x10; // 7350
			}
		} else {
			if (packetSize == 2000) {
				modeCode = 0x03;
			} else if (packetSize == 4000) {
				modeCode = 0x01;
			} else {
				modeCode = 0x11; // 7350
			}
		}
	}

	/**
	 * Compares bytes as unsigned values and the first difference decides: 1, -1 or 0. A null first
	 * array gives -1, so missing terminal data counts as lower. The loop runs over buffer1's
	 * length, so buffer2 must be at least that long; e.g. {0x07, 0x0A} against {0x07, 0x09}
	 * returns 1, and 0x80 counts as 128, above 0x7F.
	 */
	private static int compareBytes(byte buffer1[], byte buffer2[])
	{
		if(buffer1 == null) return -1;

		for(int i = 0; i < buffer1.length; i++) {
			if((buffer1[i] & 255) > (buffer2[i] & 255))
				return 1;
			if((buffer1[i] & 255) < (buffer2[i] & 255)) return -1;
		}
		return 0;
	}

	/**
	 * Default sample rate: 3000 for the listed models (exact, case-insensitive), for the family
	 * flags named in the condition and for any model containing SC-01D in upper case; 11025
	 * otherwise. loadSettings may still force 3000 afterwards.
	 */
	private static double pickSampleRate() {

		// 3000 samples/sec device models
		if (Build.MODEL.equalsIgnoreCase("5860E") || Build.MODEL.equalsIgnoreCase("7260A")
				|| Build.MODEL.equalsIgnoreCase("C6603") || Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("Che1-CL20") || Build.MODEL.equalsIgnoreCase("Coolpad 7290")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L")
				|| Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("E5670")
				|| Build.MODEL.equalsIgnoreCase("F-05E") || Build.MODEL.equalsIgnoreCase("GN800")
				|| Build.MODEL.equalsIgnoreCase("GT-I8160") || Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("HTC6435LVW") || Build.MODEL.equalsIgnoreCase("HTC 5088")
				|| Build.MODEL.equalsIgnoreCase("HTC 603e") || Build.MODEL.equalsIgnoreCase("HTC 7088")
				|| Build.MODEL.equalsIgnoreCase("HTC M8St") || Build.MODEL.equalsIgnoreCase("HTC One S")
				|| Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC Z560e")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI U8815") || Build.MODEL.equalsIgnoreCase("HUAWEI U8825D")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835")
				|| Build.MODEL.equalsIgnoreCase("Huawei-U8665") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
				|| Build.MODEL.equalsIgnoreCase("K-Touch U81t") || Build.MODEL.equalsIgnoreCase("Lenovo A298t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A320t") || Build.MODEL.equalsIgnoreCase("Lenovo A360")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A710e") || Build.MODEL.equalsIgnoreCase("Lenovo A765e")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A788t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K30-T") || Build.MODEL.equalsIgnoreCase("Lenovo K800")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K860") || Build.MODEL.equalsIgnoreCase("Lenovo S850t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S880i") || Build.MODEL.equalsIgnoreCase("Lenovo S899T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("LG-F240L")
				|| Build.MODEL.equalsIgnoreCase("LT18i") || Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC")
				|| Build.MODEL.equalsIgnoreCase("MOTWX435KT") || Build.MODEL.equalsIgnoreCase("Mswipe")
				|| Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("MT865")
				|| Build.MODEL.equalsIgnoreCase("PAP3400DUO") || Build.MODEL.equalsIgnoreCase("Prism")
				|| Build.MODEL.equalsIgnoreCase("R819T") || Build.MODEL.equalsIgnoreCase("SCH-i889")
				|| Build.MODEL.equalsIgnoreCase("SGH-T679") || Build.MODEL.equalsIgnoreCase("SM-T111M")
				|| Build.MODEL.equalsIgnoreCase("SM-T331") || Build.MODEL.equalsIgnoreCase("T9200")
				|| Build.MODEL.equalsIgnoreCase("TC55") || Build.MODEL.equalsIgnoreCase("TCLW989")
				|| Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide") || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("U8510") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo S7t")
				|| Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("vivo Y15T") || Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ZTE Grand S") || Build.MODEL.equalsIgnoreCase("ZTE N9120")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U788+") || Build.MODEL.equalsIgnoreCase("ZTE U807")
				|| Build.MODEL.equalsIgnoreCase("ZTE U817") || Build.MODEL.equalsIgnoreCase("ZTE U880F1") || Build.MODEL.equalsIgnoreCase("ZTE U880s")
				|| Build.MODEL.equalsIgnoreCase("ZTE U970") || Build.MODEL.equalsIgnoreCase("ZTE V988") || Build.MODEL.equalsIgnoreCase("ZTE-T U812")

                || isSamsungGroup2

                || isGalaxyNote3 || isGalaxyNote4 || isXperiaZ1 || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D")) {

			return 3000.0;
		}

		// Default: 11025 samples/sec
		return 11025.0;
	}

	/**
	 * Its result is stored in rateIndex by loadSettings and runCalibration: 1 for the listed
	 * models and three family flags, 0 otherwise.
	 */
	private static int pickVolumeOffset() {
		if (Build.MODEL.equalsIgnoreCase("A500")
				|| Build.MODEL.equalsIgnoreCase("ADR6410LVW") || Build.MODEL.equalsIgnoreCase("Coolpad 5952")
				|| Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("F-05D")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("GT-S5360B") || Build.MODEL.equalsIgnoreCase("H30-C00")
				|| Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC M8t")
				|| Build.MODEL.equalsIgnoreCase("HTC_M8x") || Build.MODEL.equalsIgnoreCase("HTC One")
				|| Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
				|| Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("Lenovo A278t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A288t") || Build.MODEL.equalsIgnoreCase("Lenovo A360t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A590")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("Lenovo P70")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("LG-P970")
				|| Build.MODEL.equalsIgnoreCase("LT26i") || Build.MODEL.equalsIgnoreCase("LT28at")
				|| Build.MODEL.equalsIgnoreCase("LT30at") || Build.MODEL.equalsIgnoreCase("M030")
				|| Build.MODEL.equalsIgnoreCase("M031") || Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth")
				|| Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 4LTE")
				|| Build.MODEL.equalsIgnoreCase("Milestone 2") || Build.MODEL.equalsIgnoreCase("MT680")
				|| Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("S36h")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("VS840 4G")
				|| Build.MODEL.equalsIgnoreCase("VTAB1008") || Build.MODEL.equalsIgnoreCase("XM50t")
				|| Build.MODEL.equalsIgnoreCase("ZTE U985") || isGalaxyTab10 || isGalaxyTab2Ten || isGalaxyNote2) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Its result is stored in volumeOffset, so it sets how far below the stream maximum
	 * applyVolume goes. Branches are tried in order and the first match wins: 0, 8, 6, 5, 4, 3, 2,
	 * then 1 for a manufacturer match or a few models, then 2 while legacyMode is set, else 0; a
	 * model listed under 3 returns 3 even if its manufacturer would match the later check.
	 */
	private static int pickGainLevel() {
		if (Build.MODEL.equalsIgnoreCase("8720") || Build.MODEL.equalsIgnoreCase("Che1-CL20")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 5951") || Build.MODEL.equalsIgnoreCase("Coolpad 7290")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8690") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L")
				|| Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("GT-P5210")
				|| Build.MODEL.equalsIgnoreCase("GT-S6810L") || Build.MODEL.equalsIgnoreCase("HM 1SW")
				|| Build.MODEL.equalsIgnoreCase("HTC 603e") || Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("HTC T329t") || Build.MODEL.equalsIgnoreCase("HUAWEI C8817E")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G718") || Build.MODEL.equalsIgnoreCase("HUAWEI Y530")
				|| Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("K-Touch U81t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A320t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A800")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S880i") || Build.MODEL.equalsIgnoreCase("Lenovo S930")
				|| Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("m1 note")
				|| Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth") || Build.MODEL.equalsIgnoreCase("MI 1SC")
				|| Build.MODEL.equalsIgnoreCase("MI 2A") || Build.MODEL.equalsIgnoreCase("MI 4W")
				|| Build.MODEL.equalsIgnoreCase("MI-ONE Plus") || Build.MODEL.equalsIgnoreCase("Nexus 5")
				|| Build.MODEL.equalsIgnoreCase("SCH-i889") || Build.MODEL.equalsIgnoreCase("TC55")
				|| Build.MODEL.equalsIgnoreCase("Transformer TF101") || Build.MODEL.equalsIgnoreCase("U8510")
				|| Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("X907")
				|| Build.MODEL.equalsIgnoreCase("XM50h") || Build.MODEL.equalsIgnoreCase("ZTE N5S")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q503U")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE Q802T")
				|| Build.MODEL.equalsIgnoreCase("ZTE U807") || Build.MODEL.equalsIgnoreCase("ZTE U880F1")
				|| isGalaxyS5 || isGalaxyNote3 || isGalaxyNote4 || isXperiaZ1) {
			return 0;
		} else if (Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356")
				|| Build.MODEL.equalsIgnoreCase("XT702")) {
			return 8;
		} else if (Build.MODEL.equalsIgnoreCase("EVO") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("Lenovo A680")) {
			return 6;
		} else if (Build.MODEL.equalsIgnoreCase("HTC Z710t")) {
			return 5;
		} else if (Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720")
				|| Build.MODEL.equalsIgnoreCase("AMOI A920W") || Build.MODEL.equalsIgnoreCase("AMOI N890")
				|| Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("BIRD A11C")
				|| Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C8817D")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 5952")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 7296") || Build.MODEL.equalsIgnoreCase("Coolpad 7298A")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 8297W") || Build.MODEL.equalsIgnoreCase("Coolpad 8675")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 9976A")
				|| Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV C1")
				|| Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV D500")
				|| Build.MODEL.equalsIgnoreCase("DOOV S1") || Build.MODEL.equalsIgnoreCase("DOOV_D50")
				|| Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("G621-TL00M")
				|| Build.MODEL.equalsIgnoreCase("GN137") || Build.MODEL.equalsIgnoreCase("GN180")
				|| Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN700W")
				|| Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GN9000")
				|| Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9220")
				|| Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-C00")
				|| Build.MODEL.equalsIgnoreCase("H30-U10")
				|| Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SC")
				|| Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959")
				|| Build.MODEL.equalsIgnoreCase("HS-U970") || Build.MODEL.equalsIgnoreCase("HTC D516t")
				|| Build.MODEL.equalsIgnoreCase("HTC D610t") || Build.MODEL.equalsIgnoreCase("HTC D816t")
				|| Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC D820u")
				|| Build.MODEL.equalsIgnoreCase("HTC M8St") || Build.MODEL.equalsIgnoreCase("HTC M8t")
				|| Build.MODEL.equalsIgnoreCase("HTC_M8x") || Build.MODEL.equalsIgnoreCase("HTC One X")
				|| Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("HTC6435LVW")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816D")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00")
				|| Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("Jiayu G2")
				|| Build.MODEL.equalsIgnoreCase("JY_G2F") || Build.MODEL.equalsIgnoreCase("K-Touch U9")
				|| Build.MODEL.equalsIgnoreCase("K-Touch T619") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
				|| Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("K-Touch W95")
				|| Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("LA2-T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A360t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A560") || Build.MODEL.equalsIgnoreCase("Lenovo A628t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A668t") || Build.MODEL.equalsIgnoreCase("Lenovo A670t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A708t") || Build.MODEL.equalsIgnoreCase("Lenovo A788t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("Lenovo A850+")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889")
				|| Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K920") || Build.MODEL.equalsIgnoreCase("Lenovo P700")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S660")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S850t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo S890")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S898t+") || Build.MODEL.equalsIgnoreCase("Lenovo S938t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-F160K")
				|| Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
				|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e") || Build.MODEL.equalsIgnoreCase("M1")
				|| Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK")
				|| Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 2S")
				|| Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MX4")
				|| Build.MODEL.equalsIgnoreCase("N5117") || Build.MODEL.equalsIgnoreCase("N5207")
				|| Build.MODEL.equalsIgnoreCase("NX505J") || Build.MODEL.equalsIgnoreCase("Philips W8355")
				|| Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T")
				|| Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R829T")
				|| Build.MODEL.equalsIgnoreCase("R833T") || Build.MODEL.equalsIgnoreCase("R850")
				|| Build.MODEL.equalsIgnoreCase("SCH-P729") || Build.MODEL.equalsIgnoreCase("SM-G5108Q")
				|| Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951")
				|| Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL P301M")
				|| Build.MODEL.equalsIgnoreCase("TCL P728M") || Build.MODEL.equalsIgnoreCase("TCL S700")
				|| Build.MODEL.equalsIgnoreCase("TCL S720T") || Build.MODEL.equalsIgnoreCase("TCL S950")
				|| Build.MODEL.equalsIgnoreCase("TCL S960") || Build.MODEL.equalsIgnoreCase("TD009")
				|| Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1")
				|| Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7")
				|| Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9")
				|| Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1")
				|| Build.MODEL.equalsIgnoreCase("vivo X5L") || Build.MODEL.equalsIgnoreCase("vivo Y13")
				|| Build.MODEL.equalsIgnoreCase("vivo Y22") || Build.MODEL.equalsIgnoreCase("vivo Y27")
				|| Build.MODEL.equalsIgnoreCase("vivo Y3t")
				|| Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X909T")
				|| Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00")
				|| Build.MODEL.equalsIgnoreCase("ZTE G717C") || Build.MODEL.equalsIgnoreCase("ZTE N880G")
				|| Build.MODEL.equalsIgnoreCase("ZTE N881F") || Build.MODEL.equalsIgnoreCase("ZTE N980")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q501T")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q501U") || Build.MODEL.equalsIgnoreCase("ZTE U795")
				|| Build.MODEL.equalsIgnoreCase("ZTE U818") || Build.MODEL.equalsIgnoreCase("ZTE U879")
				|| Build.MODEL.equalsIgnoreCase("ZTE U960E")
				|| Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3")
				|| Build.MODEL.equalsIgnoreCase("ZTE U968") || Build.MODEL.equalsIgnoreCase("ZTE U988S")
				|| Build.MODEL.equalsIgnoreCase("ZTE V967S") || Build.MODEL.equalsIgnoreCase("ZTE-U969")

                || isXperiaZUltra) {
			return 4;
		} else if (Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT870")
				|| Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("V62A")
				|| Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q705U")) {
			return 3;
		} else if (Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9128")
				|| Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("HTC 802d")
				|| Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w")
				|| Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t")
				|| Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("SM-T111M")
				|| Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("ZTE U880s")) {
			return 2;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
				|| Build.MODEL.equalsIgnoreCase("GT-S7568") || Build.MODEL.equalsIgnoreCase("Lenovo P70")
				|| Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("Nexus S")
				|| Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("T9200")
				|| Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)")
				|| Build.MODEL.equalsIgnoreCase("XT1058") || isSamsungGroup2 || isGalaxyTab10) {
			return 1;
		} else if (legacyMode) {
			// legacyMode is initialised true, so models matched by no branch above get 2 while it
			// stays set.
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Default primaryLevel: 100, 50 or 25 for listed models and 16, the first entry of
	 * primaryLevels, for everything else.
	 */
	private static int pickPrimaryLevel() {
		if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
			return 100;
		} else if (Build.MODEL.equalsIgnoreCase("DROID3")) {
			return 100;
		} else if (Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("HTC 9060") || Build.MODEL.equalsIgnoreCase("HTC D610t")
				|| Build.MODEL.equalsIgnoreCase("HTC D816t") || Build.MODEL.equalsIgnoreCase("HTC D820u")
				|| Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("M9")
				|| Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
			return 50;
		} else if (Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("M1")
				|| Build.MODEL.equalsIgnoreCase("R833T") || Build.MODEL.equalsIgnoreCase("SM-G5108Q")) {
			return 25;
		} else {
			return 16;
		}
	}

	/**
	 * Default secondaryLevel: 100, 75, 50 or 25; 75 is not among the values the level search
	 * tries, so it appears only as a default.
	 */
	private static int pickSecondaryLevel() {
		if (Build.MODEL.equalsIgnoreCase("R819T")) {
			return 100;
		} else if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
			return 75;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("HTC One S")) {
			return 50;
		} else {
			return 25;
		}
	}

	/**
	 * The 2000 list is checked before the 4000 list; any other model gets 7350, which loadSettings
	 * lowers to 4000 when terminalData is missing or below the threshold, outside its three
	 * excepted models.
	 */
	private static int pickPacketSize() {
		if (Build.MODEL.equalsIgnoreCase("35G") || Build.MODEL.equalsIgnoreCase("C8817D")
				|| Build.MODEL.equalsIgnoreCase("Che1-CL20") || Build.MODEL.equalsIgnoreCase("Coolpad 5892")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 5952") || Build.MODEL.equalsIgnoreCase("Coolpad 8017")
				|| Build.MODEL.equalsIgnoreCase("E5670") || Build.MODEL.equalsIgnoreCase("G17")
				|| Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("G621-TL00M")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9168I")
				|| Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9208")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("H30-C00")
				|| Build.MODEL.equalsIgnoreCase("HM 1SC") || Build.MODEL.equalsIgnoreCase("HM 1SW")
				|| Build.MODEL.equalsIgnoreCase("HTC 5088") || Build.MODEL.equalsIgnoreCase("HTC 7088")
				|| Build.MODEL.equalsIgnoreCase("HTC D820u") || Build.MODEL.equalsIgnoreCase("HUAWEI B199")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816D")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI G718")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("IM-A850K") || Build.MODEL.equalsIgnoreCase("IM-A910K")
				|| Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A560")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo K30-T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K920") || Build.MODEL.equalsIgnoreCase("Lenovo P70")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo S930")
				|| Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-F200L")
				|| Build.MODEL.equalsIgnoreCase("LG-F240L") || Build.MODEL.equalsIgnoreCase("LG-LS840")
				|| Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("LG-P990")
				|| Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
				|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") || Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("N5207") || Build.MODEL.equalsIgnoreCase("NX505J")
				|| Build.MODEL.equalsIgnoreCase("R819T") || Build.MODEL.equalsIgnoreCase("S36h")
				|| Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SCH-i889")
				|| Build.MODEL.equalsIgnoreCase("SCH-P709") || Build.MODEL.equalsIgnoreCase("SCH-P729")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("SGH-T769")
				|| Build.MODEL.equalsIgnoreCase("TC55") || Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X510t")
				|| Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("vivo Y27")
				|| Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS920 4G")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("X909T")
				|| Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("XT702")
				|| Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				|| Build.MODEL.equalsIgnoreCase("ZTE Grand S") || Build.MODEL.equalsIgnoreCase("ZTE Q505T")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q802T") || Build.MODEL.equalsIgnoreCase("ZTE U817")
				|| Build.MODEL.equalsIgnoreCase("ZTE V988") || Build.MODEL.equalsIgnoreCase("ZTE-T U830")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U880")

                || isXperiaZ1 || isXperiaZ2 || isXperiaZUltra) {

			return 2000;

		} else if (Build.MODEL.equalsIgnoreCase("2013022") || Build.MODEL.equalsIgnoreCase("7260A")
                || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720")
				|| Build.MODEL.equalsIgnoreCase("AMOI A920W") || Build.MODEL.equalsIgnoreCase("AMOI N890")
				|| Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("ADR6400L")
				|| Build.MODEL.equalsIgnoreCase("ASUS_X002") || Build.MODEL.equalsIgnoreCase("AUX V950")
				|| Build.MODEL.equalsIgnoreCase("BIRD A11C") || Build.MODEL.equalsIgnoreCase("C605")
				|| Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("Coolpad 7235")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 7290") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 7296") || Build.MODEL.equalsIgnoreCase("Coolpad 7298A")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 8297") || Build.MODEL.equalsIgnoreCase("Coolpad 8297W")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 8675") || Build.MODEL.equalsIgnoreCase("Coolpad 8690")
				|| Build.MODEL.equalsIgnoreCase("Coolpad 9080W") || Build.MODEL.equalsIgnoreCase("Coolpad 9976A")
				|| Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV C1")
				|| Build.MODEL.equalsIgnoreCase("DOOV D360")	|| Build.MODEL.equalsIgnoreCase("DOOV D500")
				|| Build.MODEL.equalsIgnoreCase("DOOV S1") || Build.MODEL.equalsIgnoreCase("DOOV_D50")
				|| Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("GN137")
				|| Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305")
				|| Build.MODEL.equalsIgnoreCase("GN700W") || Build.MODEL.equalsIgnoreCase("GN705T")
				|| Build.MODEL.equalsIgnoreCase("GN708T") || Build.MODEL.equalsIgnoreCase("GN800")
				|| Build.MODEL.equalsIgnoreCase("GN9000") || Build.MODEL.equalsIgnoreCase("GT-I8160")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082") || Build.MODEL.equalsIgnoreCase("GT-I9082i")
				|| Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-N7005")
				|| Build.MODEL.equalsIgnoreCase("GT-S5360") || Build.MODEL.equalsIgnoreCase("GT-S5360B")
				|| Build.MODEL.equalsIgnoreCase("GT-S6810L") || Build.MODEL.equalsIgnoreCase("GT-S7278")
				|| Build.MODEL.equalsIgnoreCase("GT-S7562") || Build.MODEL.equalsIgnoreCase("GT-S7562i")
				|| Build.MODEL.equalsIgnoreCase("H30-T00")
				|| Build.MODEL.equalsIgnoreCase("H30-U10")
				|| Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM NOTE 1TD")
				|| Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959")
				|| Build.MODEL.equalsIgnoreCase("HS-U970") || Build.MODEL.equalsIgnoreCase("HTC 802d")
				|| Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("HTC S720t") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G700-T00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G750-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835")
				|| Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("IQ445")
				|| Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("JY_G2F")
				|| Build.MODEL.equalsIgnoreCase("K-Touch U81t") || Build.MODEL.equalsIgnoreCase("K-Touch U9")
				|| Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("LA2-T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A320t") || Build.MODEL.equalsIgnoreCase("Lenovo A360")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A360t") || Build.MODEL.equalsIgnoreCase("Lenovo A590")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A628t") || Build.MODEL.equalsIgnoreCase("Lenovo A630t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A656") || Build.MODEL.equalsIgnoreCase("Lenovo A660")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A670t") || Build.MODEL.equalsIgnoreCase("Lenovo A680")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A708t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A750") || Build.MODEL.equalsIgnoreCase("Lenovo A789")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A798T") || Build.MODEL.equalsIgnoreCase("Lenovo A800")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A830")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A850") || Build.MODEL.equalsIgnoreCase("Lenovo A850+")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889")
				|| Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K910") || Build.MODEL.equalsIgnoreCase("Lenovo P700")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("Lenovo P770")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P780") || Build.MODEL.equalsIgnoreCase("Lenovo S660")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("Lenovo S820")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S850t") || Build.MODEL.equalsIgnoreCase("Lenovo S880")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S880i") || Build.MODEL.equalsIgnoreCase("Lenovo S890")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S898t") || Build.MODEL.equalsIgnoreCase("Lenovo S898t+")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S920") || Build.MODEL.equalsIgnoreCase("Lenovo S938t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-D802")
				|| Build.MODEL.equalsIgnoreCase("LG-E739") || Build.MODEL.equalsIgnoreCase("LG-E975")
				|| Build.MODEL.equalsIgnoreCase("LG-LS970") || Build.MODEL.equalsIgnoreCase("LG-P970")
				|| Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("M1")
				|| Build.MODEL.equalsIgnoreCase("m1 note") || Build.MODEL.equalsIgnoreCase("MAX X7")
				|| Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 2")
				|| Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC")
				|| Build.MODEL.equalsIgnoreCase("MI 3") || Build.MODEL.equalsIgnoreCase("MI-One Plus")
				|| Build.MODEL.equalsIgnoreCase("MI2SC") || Build.MODEL.equalsIgnoreCase("MR6012H1C2W1")
				|| Build.MODEL.equalsIgnoreCase("Mswipe") || Build.MODEL.equalsIgnoreCase("MT27i")
				|| Build.MODEL.equalsIgnoreCase("MX4") || Build.MODEL.equalsIgnoreCase("N5117")
				|| Build.MODEL.equalsIgnoreCase("Nexus One") || Build.MODEL.equalsIgnoreCase("Philips W8355")
				|| Build.MODEL.equalsIgnoreCase("Prof700") || Build.MODEL.equalsIgnoreCase("R801")
				|| Build.MODEL.equalsIgnoreCase("R811") || Build.MODEL.equalsIgnoreCase("R817")
				|| Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T")
				|| Build.MODEL.equalsIgnoreCase("R823T") || Build.MODEL.equalsIgnoreCase("R827T")
				|| Build.MODEL.equalsIgnoreCase("R829T") || Build.MODEL.equalsIgnoreCase("R831S")
				|| Build.MODEL.equalsIgnoreCase("R833T") || Build.MODEL.equalsIgnoreCase("R850")
				|| Build.MODEL.equalsIgnoreCase("RAINBOW_T") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| Build.MODEL.equalsIgnoreCase("SCH-I200") || Build.MODEL.equalsIgnoreCase("SCH-I739")
				|| Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951")
				|| Build.MODEL.equalsIgnoreCase("T9") || Build.MODEL.equalsIgnoreCase("TCL J720")
				|| Build.MODEL.equalsIgnoreCase("TCL P301M") || Build.MODEL.equalsIgnoreCase("TCL P728M")
				|| Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TCL S720T")
				|| Build.MODEL.equalsIgnoreCase("TCL S950") || Build.MODEL.equalsIgnoreCase("TCL S960")
				|| Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("U701")
				|| Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("U705T")
				|| Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1")
				|| Build.MODEL.equalsIgnoreCase("V185")
				|| Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo E3")
				|| Build.MODEL.equalsIgnoreCase("vivo S11t")
				|| Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)")
				|| Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9")
				|| Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo X5L")
				|| Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y15T")
				|| Build.MODEL.equalsIgnoreCase("vivo Y17T") || Build.MODEL.equalsIgnoreCase("vivo Y20T")
				|| Build.MODEL.equalsIgnoreCase("vivo Y22") || Build.MODEL.equalsIgnoreCase("vivo Y3t")
				|| Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("W970")
				|| Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00")
				|| Build.MODEL.equalsIgnoreCase("ZTE G717C") || Build.MODEL.equalsIgnoreCase("ZTE M901C")
				|| Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.equalsIgnoreCase("ZTE N881F")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q501T")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q501U") || Build.MODEL.equalsIgnoreCase("ZTE Q503U")
				|| Build.MODEL.equalsIgnoreCase("ZTE Q705U") || Build.MODEL.equalsIgnoreCase("ZTE U795")
				|| Build.MODEL.equalsIgnoreCase("ZTE U807") || Build.MODEL.equalsIgnoreCase("ZTE U818")
				|| Build.MODEL.equalsIgnoreCase("ZTE U879") || Build.MODEL.equalsIgnoreCase("ZTE U880F1")
				|| Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s3")
				|| Build.MODEL.equalsIgnoreCase("ZTE U968") || Build.MODEL.equalsIgnoreCase("ZTE V967S")
				|| Build.MODEL.equalsIgnoreCase("ZTE-U969")

                || isSamsungGroup1 || isGalaxyTab10 || isGalaxyTab2Seven || isGalaxyNote3 || isGalaxyNote4) {

			return 4000;
		} else {
			return 7350;
		}
	}

	/**
	 * Default invertFlag: true only for six listed models, false otherwise.
	 */
	private static boolean needsInversion() {
		if (Build.MODEL.equalsIgnoreCase("GT-I8250")
				|| Build.MODEL.equalsIgnoreCase("GT-S5820")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("SPH-D600")
				|| Build.MODEL.equalsIgnoreCase("SPH-M830")
				|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Default dualChannel: true for the listed models, which then get modeCode 0x01, 0x03 or 0x11
	 * depending on packet size.
	 */
	private static boolean needsDualChannel() {
		if (Build.MODEL.equalsIgnoreCase("Coolpad 8076D") ||
				Build.MODEL.equalsIgnoreCase("DROID Pro") ||
				Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
				Build.MODEL.equalsIgnoreCase("DROID X2") ||
				Build.MODEL.equalsIgnoreCase("droid2") ||
				Build.MODEL.equalsIgnoreCase("DROIDX") ||
				Build.MODEL.equalsIgnoreCase("GT-I9050") ||
				Build.MODEL.equalsIgnoreCase("GT-I9200") ||
				Build.MODEL.equalsIgnoreCase("HTC T329t") ||
				Build.MODEL.equalsIgnoreCase("HTC T528w") ||
				Build.MODEL.equalsIgnoreCase("LG-F200L") ||
				Build.MODEL.equalsIgnoreCase("LG-P920") ||
				Build.MODEL.equalsIgnoreCase("MB525") ||
				Build.MODEL.equalsIgnoreCase("MB612") ||
				Build.MODEL.equalsIgnoreCase("MB855") ||
				Build.MODEL.equalsIgnoreCase("mb860") ||
				Build.MODEL.equalsIgnoreCase("ME525+") ||
				Build.MODEL.equalsIgnoreCase("ME600") ||
				Build.MODEL.equalsIgnoreCase("ME722") ||
				Build.MODEL.equalsIgnoreCase("MI 2SC") ||
				Build.MODEL.equalsIgnoreCase("milestone") ||
				Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
				Build.MODEL.equalsIgnoreCase("MT620") ||
				Build.MODEL.equalsIgnoreCase("MT680") ||
				Build.MODEL.equalsIgnoreCase("MT870") ||
				Build.MODEL.equalsIgnoreCase("Q10") ||
				Build.MODEL.equalsIgnoreCase("SGH-T769") ||
				Build.MODEL.equalsIgnoreCase("ST25i") ||
				Build.MODEL.equalsIgnoreCase("X909T") ||
				Build.MODEL.equalsIgnoreCase("XT1058") ||
				Build.MODEL.equalsIgnoreCase("XT702") ||
				Build.MODEL.equalsIgnoreCase("XT800") ||
				Build.MODEL.equalsIgnoreCase("XT882") ||
				Build.MODEL.equalsIgnoreCase("ZTE Grand S") ||
				Build.MODEL.equalsIgnoreCase("ZTE U880F1") ||
				Build.MODEL.equalsIgnoreCase("ZTE V988")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * DiffNew4K for three models, all of which are also in pickPacketSize's 4000 list, keeping the
	 * 4K mode paired with size 4000; NORMAL otherwise.
	 */
	private static SignalMode pickDataMode() {
		if (Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("MT27i")
				|| Build.MODEL.equalsIgnoreCase("ST25i")) {

			return SignalMode.DiffNew4K;
		} else {
			return SignalMode.NORMAL;
		}
	}

	/**
	 * 34 for the listed models and two family flags, 0 otherwise; these are the same two offsets
	 * the search tries.
	 */
	private static int pickDataOffset() {
		if (Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("GT-I9050")
				|| Build.MODEL.equalsIgnoreCase("GT-I9168I")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8300")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
				|| Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680")
				|| Build.MODEL.equalsIgnoreCase("vivo X510t")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("XT390")

                || isXperiaZ1 || isXperiaZUltra) {

			return 34;
		}

		return 0;
	}

	/**
	 * 6 for the listed models, the family flags and any model whose upper-case form starts with
	 * SM-G906; 1 otherwise, matching the two values in repeatCounts.
	 */
	private static int pickRepeatCount() {

		if (Build.MODEL.equalsIgnoreCase("35G") ||
				Build.MODEL.equalsIgnoreCase("ADR6410LVW") ||
				Build.MODEL.equalsIgnoreCase("AMOI N890") ||
				Build.MODEL.equalsIgnoreCase("AUX V950") ||
				Build.MODEL.equalsIgnoreCase("C8817D") ||
				Build.MODEL.equalsIgnoreCase("Che1-CL20") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 5892") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 5952") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 7295C") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 7296") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 7298A") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 8297") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 8297W") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 8675") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 8690") ||
				Build.MODEL.equalsIgnoreCase("Coolpad 9976A") ||
				Build.MODEL.equalsIgnoreCase("Coolpad8295M") ||
				Build.MODEL.equalsIgnoreCase("Coolpad8720Q") ||
				Build.MODEL.equalsIgnoreCase("DOOV C1") ||
				Build.MODEL.equalsIgnoreCase("DOOV D500") ||
				Build.MODEL.equalsIgnoreCase("DOOV S1") ||
				Build.MODEL.equalsIgnoreCase("DROID X2") ||
				Build.MODEL.equalsIgnoreCase("G17") ||
				Build.MODEL.equalsIgnoreCase("G621-TL00M") ||
				Build.MODEL.equalsIgnoreCase("GHONG W100") ||
				Build.MODEL.equalsIgnoreCase("GN137") ||
				Build.MODEL.equalsIgnoreCase("GN705T") ||
				Build.MODEL.equalsIgnoreCase("GN9000") ||
				Build.MODEL.equalsIgnoreCase("GT-I9050") ||
				Build.MODEL.equalsIgnoreCase("GT-I9128") ||
				Build.MODEL.equalsIgnoreCase("GT-I9200") ||
				Build.MODEL.equalsIgnoreCase("GT-I9220") ||
				Build.MODEL.equalsIgnoreCase("GT-N7005") ||
				Build.MODEL.equalsIgnoreCase("GT-P5210") ||
				Build.MODEL.equalsIgnoreCase("GT-P5220") ||
				Build.MODEL.equalsIgnoreCase("GT-S6810L") ||
				Build.MODEL.equalsIgnoreCase("GT-S7278") ||
				Build.MODEL.equalsIgnoreCase("H30-C00") ||
				Build.MODEL.equalsIgnoreCase("H30-T00") ||
				Build.MODEL.equalsIgnoreCase("H30-U10") ||
				Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") ||
				Build.MODEL.equalsIgnoreCase("HM 1SC") ||
				Build.MODEL.equalsIgnoreCase("HM 1SW") ||
				Build.MODEL.equalsIgnoreCase("HTC 5088") ||
				Build.MODEL.equalsIgnoreCase("HTC 802d") ||
				Build.MODEL.equalsIgnoreCase("HTC 9060") ||
				Build.MODEL.equalsIgnoreCase("HTC D516t") ||
				Build.MODEL.equalsIgnoreCase("HTC D610t") ||
				Build.MODEL.equalsIgnoreCase("HTC D816t") ||
				Build.MODEL.equalsIgnoreCase("HTC D816w") ||
				Build.MODEL.equalsIgnoreCase("HTC M8Sd") ||
				Build.MODEL.equalsIgnoreCase("HTC M8St") ||
				Build.MODEL.equalsIgnoreCase("HTC M8t") ||
				Build.MODEL.equalsIgnoreCase("HTC_M8x") ||
				Build.MODEL.equalsIgnoreCase("HTC One") ||
				Build.MODEL.equalsIgnoreCase("HTC One X+") ||
				Build.MODEL.equalsIgnoreCase("HTC One_M8") ||
				Build.MODEL.equalsIgnoreCase("HTC T329t") ||
				Build.MODEL.equalsIgnoreCase("HTC X920e") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI C8816") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI C8816D") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G718") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI U8661") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI U9200") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") ||
				Build.MODEL.equalsIgnoreCase("HS-T959") ||
				Build.MODEL.equalsIgnoreCase("HS-U970") ||
				Build.MODEL.equalsIgnoreCase("HS-X8T") ||
				Build.MODEL.equalsIgnoreCase("JY_G2F") ||
				Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") ||
				Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") ||
				Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				Build.MODEL.equalsIgnoreCase("K-Touch W95") ||
				Build.MODEL.equalsIgnoreCase("KR-CONOR E188") ||
				Build.MODEL.equalsIgnoreCase("LA2-T") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A278t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A308t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A316i") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A320t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A360t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A560") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A628t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A670t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A708t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A765e") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A788t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A820t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A828t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A830") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A850+") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A880") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A889") ||
				Build.MODEL.equalsIgnoreCase("Lenovo B6000") ||
				Build.MODEL.equalsIgnoreCase("Lenovo B6000-H") ||
				Build.MODEL.equalsIgnoreCase("Lenovo K30-T") ||
				Build.MODEL.equalsIgnoreCase("Lenovo K910") ||
				Build.MODEL.equalsIgnoreCase("Lenovo K920") ||
				Build.MODEL.equalsIgnoreCase("Lenovo P70") ||
				Build.MODEL.equalsIgnoreCase("Lenovo P700") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S660") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S820") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S860e") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S898t+") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S930") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S938t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S968t") ||
				Build.MODEL.equalsIgnoreCase("LG-D802") ||
				Build.MODEL.equalsIgnoreCase("LG-E970") ||
				Build.MODEL.equalsIgnoreCase("LG-F160K") ||
				Build.MODEL.equalsIgnoreCase("LG-F200L") ||
				Build.MODEL.equalsIgnoreCase("LG-P990") ||
				Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") ||
				Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e") ||
				Build.MODEL.equalsIgnoreCase("LT26i") ||
				Build.MODEL.equalsIgnoreCase("LT28at") ||
				Build.MODEL.equalsIgnoreCase("LT30at") ||
				Build.MODEL.equalsIgnoreCase("M1") ||
				Build.MODEL.equalsIgnoreCase("m1 note") ||
				Build.MODEL.equalsIgnoreCase("MB855") ||
				Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") ||
				Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") ||
				Build.MODEL.equalsIgnoreCase("MI 2SC") ||
				Build.MODEL.equalsIgnoreCase("MI 4LTE") ||
				Build.MODEL.equalsIgnoreCase("MI 4W") ||
				Build.MODEL.equalsIgnoreCase("MT27i") ||
				Build.MODEL.equalsIgnoreCase("MT620") ||
				Build.MODEL.equalsIgnoreCase("N5117") ||
				Build.MODEL.equalsIgnoreCase("NX505J") ||
				Build.MODEL.equalsIgnoreCase("R819T") ||
				Build.MODEL.equalsIgnoreCase("R827T") ||
				Build.MODEL.equalsIgnoreCase("R831S") ||
				Build.MODEL.equalsIgnoreCase("R833T") ||
				Build.MODEL.equalsIgnoreCase("R850") ||
				Build.MODEL.equalsIgnoreCase("S36h") ||
				Build.MODEL.equalsIgnoreCase("S39h") ||
				Build.MODEL.equalsIgnoreCase("SCH-I415") ||
				Build.MODEL.equalsIgnoreCase("SCH-I739") ||
				Build.MODEL.equalsIgnoreCase("SCH-I869") ||
				Build.MODEL.equalsIgnoreCase("SCH-i889") ||
				Build.MODEL.equalsIgnoreCase("SCH-P729") ||
				Build.MODEL.equalsIgnoreCase("SM-A5000") ||
				Build.MODEL.equalsIgnoreCase("SM-G5108Q") ||
				Build.MODEL.equalsIgnoreCase("SM-G7508Q") ||
				Build.MODEL.equalsIgnoreCase("T8620") ||
				Build.MODEL.equalsIgnoreCase("TC55") ||
				Build.MODEL.equalsIgnoreCase("TCL J720") ||
				Build.MODEL.equalsIgnoreCase("TCL P301M") ||
				Build.MODEL.equalsIgnoreCase("TCL P728M") ||
				Build.MODEL.equalsIgnoreCase("TCL S700") ||
				Build.MODEL.equalsIgnoreCase("TCL S720T") ||
				Build.MODEL.equalsIgnoreCase("TCL S950") ||
				Build.MODEL.equalsIgnoreCase("TCL S960") ||
				Build.MODEL.equalsIgnoreCase("U701") ||
				Build.MODEL.equalsIgnoreCase("U8510") ||
				Build.MODEL.equalsIgnoreCase("vivo E3") ||
				Build.MODEL.equalsIgnoreCase("vivo S7") ||
				Build.MODEL.equalsIgnoreCase("vivo S9") ||
				Build.MODEL.equalsIgnoreCase("vivo V2") ||
				Build.MODEL.equalsIgnoreCase("vivo X1") ||
				Build.MODEL.equalsIgnoreCase("vivo X3V") ||
				Build.MODEL.equalsIgnoreCase("vivo X5L") ||
				Build.MODEL.equalsIgnoreCase("vivo Y13") ||
				Build.MODEL.equalsIgnoreCase("vivo Y15T") ||
				Build.MODEL.equalsIgnoreCase("vivo Y20T") ||
				Build.MODEL.equalsIgnoreCase("vivo Y22") ||
				Build.MODEL.equalsIgnoreCase("vivo Y27") ||
				Build.MODEL.equalsIgnoreCase("VS840 4G") ||
				Build.MODEL.equalsIgnoreCase("VS920 4G") ||
				Build.MODEL.equalsIgnoreCase("VS930 4G") ||
				Build.MODEL.equalsIgnoreCase("X909T") ||
				Build.MODEL.equalsIgnoreCase("XM50h") ||
				Build.MODEL.equalsIgnoreCase("XM50t") ||
				Build.MODEL.equalsIgnoreCase("XT702")||
				Build.MODEL.equalsIgnoreCase("XT882") ||
				Build.MODEL.equalsIgnoreCase("Y3t") ||
				Build.MODEL.equalsIgnoreCase("Y511-U00") ||
				Build.MODEL.equalsIgnoreCase("ZTE G717C") ||
				Build.MODEL.equalsIgnoreCase("ZTE Grand S") ||
				Build.MODEL.equalsIgnoreCase("ZTE N880G") ||
				Build.MODEL.equalsIgnoreCase("ZTE N881F") ||
				Build.MODEL.equalsIgnoreCase("ZTE N980") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q201T") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q501T") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q501U") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q503U") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q505T") ||
				Build.MODEL.equalsIgnoreCase("ZTE Q802T") ||
				Build.MODEL.equalsIgnoreCase("ZTE U795") ||
				Build.MODEL.equalsIgnoreCase("ZTE U818") ||
				Build.MODEL.equalsIgnoreCase("ZTE U879") ||
				Build.MODEL.equalsIgnoreCase("ZTE U960s2") ||
				Build.MODEL.equalsIgnoreCase("ZTE U968") ||
				Build.MODEL.equalsIgnoreCase("ZTE U988S") ||
				Build.MODEL.equalsIgnoreCase("ZTE V967S") ||
				Build.MODEL.equalsIgnoreCase("ZTE-U969")

                || isSamsungGroup1 || isGalaxyS5 || isGalaxyTab2Ten || isGalaxyNote3 || isGalaxyNote4 || isXperiaZ1 || isXperiaZ2 || isXperiaZUltra
                || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) {

			return 6;
		} else {
			return 1;
		}
	}

	/**
	 * These fields are initialised in textual order after the first static block; the pick methods
	 * read them only when called, which is after class initialisation has finished.
	 */
	private static boolean legacyMode = true;
	/**
	 * Upper-cased with Locale.US so the result does not depend on the device locale; the family
	 * flags below test substrings of these two values.
	 */
	private static final String manufacturerUpper = Build.MANUFACTURER.toUpperCase(Locale.US);
	private static final String modelUpper = Build.MODEL.toUpperCase(Locale.US);
	/**
	 * Last encrypted settings text: replaced by a new calibration result or by restoreSettings,
	 * and set to empty when runCalibration finds the existing settings already answer.
	 */
	protected static String resultData = "";

	// Group 1: Samsung models
	private static boolean isSamsungGroup1 = manufacturerUpper.equalsIgnoreCase("Samsung") &&
			(modelUpper.contains("GT-I9300") || modelUpper.contains("GT-I9305") || modelUpper.contains("SHV-E210")
					|| modelUpper.contains("SGH-T999") || modelUpper.contains("SGH-I747") || modelUpper.contains("SCH-R530")
					|| modelUpper.contains("SCH-I535") || modelUpper.contains("SPH-L710") || modelUpper.contains("GT-I9308")
					|| modelUpper.contains("SCH-I939") || modelUpper.contains("SGH-N064") || modelUpper.contains("SC-06D")
					|| modelUpper.contains("SGH-N035") || modelUpper.contains("SC-03E") || modelUpper.contains("SCH-J021")
					|| modelUpper.contains("SCL21"));

	// Group 2: Samsung models
	private static boolean isSamsungGroup2 = manufacturerUpper.equalsIgnoreCase("Samsung") &&
			(modelUpper.contains("GT-I9500") || modelUpper.contains("GT-I9505") || modelUpper.contains("GT-I9506")
					|| modelUpper.contains("SHV-E300") || modelUpper.contains("SHV-E330") || modelUpper.contains("SGH-I337")
					|| modelUpper.contains("SGH-I537") || modelUpper.contains("SGH-M919") || modelUpper.contains("SCH-I545")
					|| modelUpper.contains("SPH-L720") || modelUpper.contains("SCH-R970") || modelUpper.contains("GT-I9502")
					|| modelUpper.contains("GT-I9508") || modelUpper.contains("SCH-I959") || modelUpper.contains("SGH-N045")
					|| modelUpper.contains("SC-04E"));

	// Other Samsung model families
	private static boolean isGalaxyS5 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G900");
	/**
	 * contains checks also match models with extra characters before or after, e.g. any model
	 * containing GT-P7510.
	 */
	private static boolean isGalaxyTab10 = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P7500")
			|| modelUpper.contains("GT-P7510") || modelUpper.contains("SCH-I905"));
	private static boolean isGalaxyTab2Seven = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P3100")
			|| modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));
	private static boolean isGalaxyTab2Ten = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P5100")
			|| modelUpper.contains("GT-P5110") || modelUpper.contains("GT-P5113") || modelUpper.contains("SCH-I915"));

	static {
		if (manufacturerUpper.equalsIgnoreCase("Samsung") && !modelUpper.contains("GT-N8000") && !modelUpper.contains("GT-N8010")) {
			modelUpper.contains("GT-N8020");
		}
	}

	private static boolean isGalaxyNote2 = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-N7100")
			|| modelUpper.contains("GT-N7102") || modelUpper.contains("GT-N7105") || modelUpper.contains("GT-N7108")
			|| modelUpper.contains("SCH-I605") || modelUpper.contains("SCH-R950") || modelUpper.contains("SGH-I317")
			|| modelUpper.contains("SGH-T889") || modelUpper.contains("SPH-L900") || modelUpper.contains("SCH-N719")
			|| modelUpper.contains("SGH-N025") || modelUpper.contains("SC-02E") || modelUpper.contains("SHV-E250"));
	/**
	 * Matches any model containing N900, with or without a prefix or suffix around it.
	 */
	private static boolean isGalaxyNote3 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("N900");
	private static boolean isGalaxyNote4 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N910");

	// Sony models
	private static boolean isXperiaZ1 = manufacturerUpper.equalsIgnoreCase("Sony")
			&& (modelUpper.contains("C6902") || modelUpper.contains("L39") || modelUpper.contains("C6906")
			|| modelUpper.contains("C6903") || modelUpper.contains("C6943") || modelUpper.contains("SO-01F"));

	private static boolean isXperiaZ2 = manufacturerUpper.equalsIgnoreCase("Sony")
			&& (modelUpper.contains("L50T") || modelUpper.contains("D6502") || modelUpper.contains("D6503")
			|| modelUpper.contains("D6543") || modelUpper.contains("SO-03F"));

	/**
	 * Compares whole model strings with equalsIgnoreCase, unlike the contains checks of the other
	 * flags, so a model with extra characters is not matched.
	 */
	private static boolean isXperiaZUltra = manufacturerUpper.equalsIgnoreCase("Sony")
			&& (modelUpper.equalsIgnoreCase("C6802") || modelUpper.equalsIgnoreCase("XL39h")
			|| modelUpper.equalsIgnoreCase("C6806") || modelUpper.equalsIgnoreCase("C6833")
			|| modelUpper.equalsIgnoreCase("C6843"));
}
