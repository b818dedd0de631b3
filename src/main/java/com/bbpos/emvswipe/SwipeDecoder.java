/*
 * Turns a stream of 16-bit audio samples from a card swipe reader into line levels, one sample per
 * processSample call, and passes them to a SignalDecoder that holds the IDLE, PREAMBLE and DATA
 * state, the bit timing and the finished frame. Each sample goes into a 64-slot ring and is
 * filtered or peak-detected by a path chosen from the PhoneModel and lockFlags. It is then squared
 * into a full-scale high or low level, and a cursor ten samples behind the write position spots
 * the level changes. The spacing in samples between alternating changes drives the state machine:
 * a run of preamble-length spacings locks on, after which spacings are queued and matched against
 * timing patterns to yield bits for receiveBit. Except where pinned at ±300, the squaring
 * thresholds adapt from signal extremes cached at each change; callers feed samples until
 * processSample returns true, then call getOutput.
 */
package com.bbpos.emvswipe;

final class SwipeDecoder {
    /**
     * Holds the IDLE/PREAMBLE/DATA state, supplies the bit timing and bit rate used by every
     * template test, and receives the decoded levels through processBit.
     */
    private SignalDecoder signal;
    /**
     * Write slot in all the 64-slot sample rings; wraps from 63 to 0 after each sample.
     */
    private int bufferPosition = 0;
    /**
     * Read slot for edge detection, set ten slots behind bufferPosition by reset (0 - 10 wraps to
     * 54) and advanced in step with it, so every path's delayed writes and glitch fixes land in
     * newer slots before the cursor reaches them.
     */
    private int cursor;
    /**
     * Ring of incoming samples as doubles, addressed through bufferPosition and the lag fields.
     */
    private double[] rawSamples;
    /**
     * Ring of squared levels, 32767 for high and -32768 for low; slots start at 0 until a path
     * writes them.
     */
    private int[] workingSamples;
    /**
     * Counts every processed sample; gap lengths, spike spacing and peak spacing are all
     * differences of this counter.
     */
    private long sampleCounter;
    /**
     * Samples since the last timed edge; passing getSixBit() forces IDLE.
     */
    private int idleDecayTick;
    /**
     * Edge found between prevCursor and cursor on the current sample.
     */
    private EdgeType nextEdgeType;
    /**
     * Samples between the current edge and the previous timed edge; 99999 means no previous edge.
     */
    private int nextGap;
    private long lastTransitionStamp;
    /**
     * Direction of the last timed edge; NO_EDGE only until the first edge after reset, since it is
     * only ever assigned a rising or falling edge afterwards.
     */
    private EdgeType lastEdgeType;
    /**
     * Gap before nextGap; the two are tested as a pair for preamble and frame spacing.
     */
    private int lastGap;
    /**
     * Preamble-length gap pairs counted in PREAMBLE; at least 48 are needed before the window
     * average can unlock DATA.
     */
    private int lockBlockCount;
    /**
     * Level last passed to processBit: 0, 1, or 2 while no level has been set.
     */
    private byte bitValue;
    /**
     * Line level that receiveBit repeats for a 0 and flips for a 1; 2 until the first DATA entry
     * sets it to 1.
     */
    private byte bitLevel;
    /**
     * Filtered value at or above which a sample squares to 32767; starts at 300 and is recomputed
     * by updateThresholds.
     */
    private int highThreshold;
    /**
     * Filtered value at or below which a sample squares to -32768; the negative counterpart of
     * highThreshold.
     */
    private int lowThreshold;
    /**
     * Next write slot in bitCache0; callers run updateThresholds when it reaches 21.
     */
    private int bitCache0FreeIndex;
    /**
     * Next write slot in bitCache1; the threshold refresh does not look at it.
     */
    private int bitCache1FreeIndex;
    /**
     * Ring of 24 filtered maxima, one stored per falling edge, averaged into highThreshold.
     */
    private double[] bitCache0;
    /**
     * Ring of 24 filtered minima, one stored per rising edge, averaged into lowThreshold.
     */
    private double[] bitCache1;
    /**
     * Chooses which of the five signal paths in processSample runs.
     */
    private PhoneModel phoneModel;
    /**
     * Ring of filter outputs, also used as the feedback history of the recursive filters; in
     * pass-through mode it holds raw samples, so filtering resumes from those values.
     */
    private double[] filteredSamples;
    /**
     * Samples left during which the Motorola path ignores new spikes; set to 7 after each toggle.
     */
    private int spikeHoldoff;
    /**
     * Last 48 gaps seen in preamble pairs, with out-of-range ones stored as 9999, kept as a
     * sliding window with gapWindowSum.
     */
    private int[] gaps;
    private int gapWindowIndex;
    private int gapWindowSum;
    /**
     * gapWindowSum / 48, always over all 48 slots, so the average is low while the window fills:
     * 24 gaps of 10 average 5.
     */
    private double gapWindowRunningAverage;
    /**
     * sampleCounter at the last Motorola spike.
     */
    private long lastSpikeStamp;
    /**
     * lag1 to lag11 are the ring slots 1 to 11 samples older than bufferPosition; they are shifted
     * down one place at the end of each sample rather than recomputed.
     */
    private int lag1;
    private int lag2;
    private int lag3;
    private int lag4;
    private int lag5;
    private int lag6;
    private int lag7;
    private int lag8;
    /**
     * While above 0, keeps the NORMAL path filtering even in IDLE; set to 150 on entering PREAMBLE
     * and counted down only on filtered samples.
     */
    private int filterWarmup;
    /**
     * Nexus path ring of raw samples in which full-scale one- and two-sample glitches are flipped
     * before filtering.
     */
    private double[] clippedSamples;
    private int lag9;
    private int lag10;
    private int lag11;
    /**
     * Decremented on each DATA entry while positive; if it is already 0 on entry, lockState is
     * cleared.
     */
    private int lockBlockRemaining;
    /**
     * Value 2 with lockBlockRemaining above 0 lets PREAMBLE go to DATA without the 48-gap window
     * check; any nonzero value also keeps the NORMAL path filtering in IDLE.
     */
    private int lockState;
    /**
     * Bit flags: 1 forces raw pass-through in the NORMAL path unless 2 is set, 2 forces filtering,
     * 4 divides adaptive thresholds by 4 instead of 2, 8 pins thresholds at ±300, 16 disables
     * one-sample glitch removal, 32 selects the first NORMAL filter coefficient set.
     */
    private int lockFlags;
    /**
     * Slot just before cursor; the edge test compares the two.
     */
    private int prevCursor;
    /**
     * Ring of 20 gap lengths queued in DATA between deltaReadIndex and deltaWriteIndex.
     */
    private int[] bitDeltaBuffer;
    /**
     * Slot for the next DATA gap; advanced only after pattern matching.
     */
    private int deltaWriteIndex;
    /**
     * Oldest unconsumed gap; receiveBit advances it two slots for a 0 and one slot for a 1.
     */
    private int deltaReadIndex;
    /**
     * Diff paths: filtered value minus the value two (2K) or three (4K) samples earlier.
     */
    private int[] slopes;
    /**
     * Absolute slopes, compared to find local slope peaks.
     */
    private int[] slopeMagnitudes;
    /**
     * 1 where the slope magnitude at lag5 was marked as a peak, else 0.
     */
    private int[] peakMarks;
    /**
     * Signed slope at marked peaks, 0 elsewhere.
     */
    private int[] peakSlopes;
    /**
     * Pulses copied from peakSlopes and read 30 slots back to set the level; a later same-sign
     * peak can erase an earlier one.
     */
    private int[] pulses;
    /**
     * Samples left before another Diff peak can be marked.
     */
    private int peakHoldoff;
    /**
     * Signed value of the last kept pulse, reset to 0 once more than 30 samples pass without one.
     */
    private int lastPeakMode;
    /**
     * pulses slot of the last kept pulse, erased if a same-sign peak follows within 30 samples.
     */
    private int lastPeakEndIndex;
    private long lastPeakStamp;
    /**
     * sampleCounter minus lastPeakStamp, recomputed on each Diff sample before the new peak is
     * handled.
     */
    private long lastPeakDistance;
    /**
     * This and the three synced indices are the four consecutive bitDeltaBuffer slots starting at
     * deltaReadIndex, the gaps the DATA patterns inspect.
     */
    private int subsequentDataIndex;
    private int syncedIndex1;
    private int syncedIndex2;
    private int syncedIndex3;
    /**
     * Gaps queued before the current one, from deltaReadIndex up to deltaWriteIndex; patterns are
     * tried only when it is at least 5.
     */
    private int windowSize;
    protected static final byte[] SIGNATURE = {-126, -99, -116, 90};

    /**
     * Creates the SignalDecoder from the encoding and sample rate plus a fixed 44100, sizes the
     * threshold caches, the 48-gap window and the 20-slot gap queue, then resets all rings and
     * state.
     */
    public SwipeDecoder(FrameEncoding encodingMode, int sampleRate, int trackLength, PhoneModel phoneModel, SignalFilter[] filters, int lockFlags) {
        this.phoneModel = phoneModel;
        this.signal = new SignalDecoder(encodingMode, sampleRate, 44100, null);
        this.lockFlags = lockFlags;
        this.bitCache0 = new double[24];
        this.bitCache1 = new double[24];
        this.gaps = new int[48];
        this.bitDeltaBuffer = new int[20];
        reset();
    }

    /**
     * Puts every part back at its start: SignalDecoder reset, fresh zeroed rings, default ±300
     * thresholds with empty caches, an empty gap window, and lag indices rebuilt from
     * bufferPosition 0.
     */
    private void reset() {
        this.signal.reset();
        this.bufferPosition = 0;
        // cursor starts ten slots behind bufferPosition: from 0, (0 - 10) wraps to 54.
        this.cursor = lagIndex(this.cursor, 10, 64);
        this.sampleCounter = 0L;
        this.idleDecayTick = 0;
        this.nextEdgeType = EdgeType.NO_EDGE;
        this.nextGap = 99999;
        this.lastTransitionStamp = 0L;
        this.lastEdgeType = EdgeType.NO_EDGE;
        this.lastGap = 99999;
        this.lockBlockCount = 0;
        // Level 2 marks no level yet; receiveBit maps it to itself for a 1, and DATA entry sets
        // bitLevel to 1 before any bit is emitted.
        this.bitValue = 2;
        this.bitLevel = 2;
        this.rawSamples = new double[64];
        this.workingSamples = new int[64];
        this.filteredSamples = new double[64];
        this.clippedSamples = new double[64];
        this.slopes = new int[64];
        this.slopeMagnitudes = new int[64];
        this.peakMarks = new int[64];
        this.peakSlopes = new int[64];
        this.pulses = new int[64];
        // Motorola spike detection is held off for the first seven samples.
        this.spikeHoldoff = 7;
        this.lastSpikeStamp = 0L;
        resetThresholds(true);
        resetGapWindow();
        this.lag1 = lagIndex(this.bufferPosition, 1, 64);
        this.lag2 = lagIndex(this.bufferPosition, 2, 64);
        this.lag3 = lagIndex(this.bufferPosition, 3, 64);
        this.lag4 = lagIndex(this.bufferPosition, 4, 64);
        this.lag5 = lagIndex(this.bufferPosition, 5, 64);
        this.lag6 = lagIndex(this.bufferPosition, 6, 64);
        this.lag7 = lagIndex(this.bufferPosition, 7, 64);
        this.lag8 = lagIndex(this.bufferPosition, 8, 64);
        this.lag9 = lagIndex(this.bufferPosition, 9, 64);
        this.lag10 = lagIndex(this.bufferPosition, 10, 64);
        this.lag11 = lagIndex(this.bufferPosition, 11, 64);
        this.prevCursor = lagIndex(this.cursor, 1, 64);
        this.filterWarmup = 0;
        this.lockState = 0;
        this.lockBlockRemaining = 0;
        // Diff peaks are held off for the first eight samples.
        this.peakHoldoff = 8;
        this.lastPeakMode = 0;
        this.lastPeakEndIndex = 0;
        this.lastPeakStamp = 0L;
        this.lastPeakDistance = 0L;
        // Lookahead indices start at the read position and cover the next three slots of the
        // 20-slot queue.
        this.subsequentDataIndex = this.deltaReadIndex;
        this.syncedIndex1 = nextIndex(this.subsequentDataIndex, 20);
        this.syncedIndex2 = nextIndex(this.syncedIndex1, 20);
        this.syncedIndex3 = nextIndex(this.syncedIndex2, 20);
        this.windowSize = 0;
    }

    /**
     * Restores ±300 thresholds and restarts both cache write slots; with z the cached extremes are
     * dropped too, otherwise old values stay until overwritten and a later updateThresholds still
     * averages them.
     */
    private void resetThresholds(boolean z) {
        this.highThreshold = 300;
        this.lowThreshold = -300;
        this.bitCache0FreeIndex = 0;
        this.bitCache1FreeIndex = 0;
        if (z) {
            this.bitCache0 = new double[24];
            this.bitCache1 = new double[24];
        }
    }

    /**
     * Sets the thresholds to a fraction of the average cached maximum and minimum.
     */
    private void updateThresholds() {
        // Fixed ±300 for the Nexus path, LENGTH encoding, or flag 8; in the first two cases
        // recordPeak stores nothing either.
        if (this.phoneModel == PhoneModel.NexusOneWithOldSwiper || this.signal.getEncoding() == FrameEncoding.LENGTH || (this.lockFlags & 8) == 8) {
            this.highThreshold = 300;
            this.lowThreshold = -300;
            return;
        }
        this.highThreshold = 0;
        this.lowThreshold = 0;
        // Sums all 24 slots, each truncated to int, whether or not they were refilled since the
        // last reset.
        for (int i = 0; i < this.bitCache0.length; i++) {
            this.highThreshold += (int) this.bitCache0[i];
            this.lowThreshold += (int) this.bitCache1[i];
        }
        // Flag 4 gives a quarter of the average extreme, otherwise half: maxima averaging 2000
        // give 500 or 1000.
        if ((this.lockFlags & 4) == 4) {
            this.highThreshold = (this.highThreshold / 24) / 4;
            this.lowThreshold = (this.lowThreshold / 24) / 4;
        } else {
            this.highThreshold /= 24;
            this.lowThreshold /= 24;
            this.highThreshold /= 2;
            this.lowThreshold /= 2;
        }
    }

    /**
     * Clears the 48-slot gap window with its sum and average, so locking starts from an empty
     * history.
     */
    private void resetGapWindow() {
        this.gaps = new int[48];
        this.gapWindowIndex = 0;
        this.gapWindowSum = 0;
        this.gapWindowRunningAverage = 0.0d;
    }

    // Stores the extreme filtered value of the last bit period: minima on rising edges, maxima on falling edges.
    private void recordPeak() {
        // Skipped for the Nexus path and LENGTH encoding, whose thresholds stay fixed.
        if (this.phoneModel != PhoneModel.NexusOneWithOldSwiper && this.signal.getEncoding() != FrameEncoding.LENGTH) {
            if (this.nextEdgeType == EdgeType.RAISING) {
                int index = this.cursor;
                double min = 32767.0d;
                // Scans getSamplesPerBit() slots back from cursor, where the edge was seen,
                // wrapping from 0 to 63; with 20 samples per bit that is cursor and the 19 slots
                // before it.
                for (int i = 0; i < ((int) this.signal.getSamplesPerBit()); i++) {
                    if (this.filteredSamples[index] < min) {
                        min = this.filteredSamples[index];
                    }
                    index = index - 1 < 0 ? 63 : index - 1;
                }
                // The cache is a 24-slot ring, so each new minimum replaces the oldest.
                this.bitCache1[this.bitCache1FreeIndex] = min;
                this.bitCache1FreeIndex = nextIndex(this.bitCache1FreeIndex, this.bitCache1.length);
            } else if (this.nextEdgeType == EdgeType.FALLING) {
                int index = this.cursor;
                double max = -32768.0d;
                for (int i = 0; i < ((int) this.signal.getSamplesPerBit()); i++) {
                    if (this.filteredSamples[index] > max) {
                        max = this.filteredSamples[index];
                    }
                    if (index - 1 < 0) {
                        index = 63;
                    } else {
                        index--;
                    }
                }
                // Each new maximum replaces the oldest; bitCache0FreeIndex reaching 21 is what
                // triggers updateThresholds.
                this.bitCache0[this.bitCache0FreeIndex] = max;
                this.bitCache0FreeIndex = nextIndex(this.bitCache0FreeIndex, this.bitCache0.length);
            }
        }
    }

    /**
     * Handles one sample end to end: store, square by the selected path, detect and time edges,
     * step the state machine, then advance all ring positions.
     */
    final boolean processSample(short s) {
        // The new sample goes into slot bufferPosition; every path reaches older samples through
        // lag1 to lag11.
        this.rawSamples[this.bufferPosition] = s;
        // NORMAL path: an eighth-order recursive filter, nine weighted raw samples at lags 0 to 8
        // minus eight weighted past outputs, then squaring with hysteresis and glitch removal.
        if (this.phoneModel == PhoneModel.NORMAL) {
            // Flag 2 filters every sample; flag 32 picks the first coefficient set, otherwise a
            // bit rate below 6000 picks the second and any other rate the third.
            if ((this.lockFlags & 2) == 2) {
                if ((this.lockFlags & 32) == 32) {
                    this.filteredSamples[this.bufferPosition] = 1.2254131636585E-5d * this.rawSamples[this.bufferPosition] + 9.803305309268E-5d * this.rawSamples[this.lag1]
                            + 3.4311568582438E-4d * this.rawSamples[this.lag2] + 6.8623137164876E-4d * this.rawSamples[this.lag3]
                            + 8.5778921456095E-4d * this.rawSamples[this.lag4] + 6.8623137164876E-4d * this.rawSamples[this.lag5]
                            + 3.4311568582438E-4d * this.rawSamples[this.lag6] + 9.803305309268E-5d * this.rawSamples[this.lag7]
                            + 1.2254131636585E-5d * this.rawSamples[this.lag8]
                            - (-5.082691067292929d * this.filteredSamples[this.lag1] + 11.671939441545106d * this.filteredSamples[this.lag2]
                            - 15.716031988819847d * this.filteredSamples[this.lag3] + 13.515543856388458d * this.filteredSamples[this.lag4]
                            - 7.579335682826081d * this.filteredSamples[this.lag5] + 2.700585579498258d * this.filteredSamples[this.lag6]
                            - 0.557983022920296d * this.filteredSamples[this.lag7] + 0.051109942126294d * this.filteredSamples[this.lag8]);
                } else if (this.signal.getBitRate() < 6000) {
                    this.filteredSamples[this.bufferPosition] = 0.00122130219055d * this.rawSamples[this.bufferPosition] + 0.009770417524403d * this.rawSamples[this.lag1]
                            + 0.034196461335411d * this.rawSamples[this.lag2] + 0.068392922670821d * this.rawSamples[this.lag3]
                            + 0.085491153338527d * this.rawSamples[this.lag4] + 0.068392922670821d * this.rawSamples[this.lag5]
                            + 0.034196461335411d * this.rawSamples[this.lag6] + 0.009770417524403d * this.rawSamples[this.lag7]
                            + 0.00122130219055d * this.rawSamples[this.lag8]
                            - (-2.18280371723522d * this.filteredSamples[this.lag1] + 2.990304913083172d * this.filteredSamples[this.lag2]
                            - 2.530910169286827d * this.filteredSamples[this.lag3] + 1.500195796490402d * this.filteredSamples[this.lag4]
                            - 0.60090342497911d * this.filteredSamples[this.lag5] + 0.160374894400523d * this.filteredSamples[this.lag6]
                            - 0.02545031672786d * this.filteredSamples[this.lag7] + 0.001845385035817d * this.filteredSamples[this.lag8]);
                } else {
                    this.filteredSamples[this.bufferPosition] = 0.015790482894183d * this.rawSamples[this.bufferPosition] + 0.126323863153463d * this.rawSamples[this.lag1]
                            + 0.442133521037121d * this.rawSamples[this.lag2] + 0.884267042074242d * this.rawSamples[this.lag3]
                            + 1.105333802592802d * this.rawSamples[this.lag4] + 0.884267042074242d * this.rawSamples[this.lag5]
                            + 0.442133521037121d * this.rawSamples[this.lag6] + 0.126323863153463d * this.rawSamples[this.lag7]
                            + 0.015790482894183d * this.rawSamples[this.lag8]
                            - (0.703089537654633d * this.filteredSamples[this.lag1] + 1.260523059873258d * this.filteredSamples[this.lag2]
                            + 0.553059169732008d * this.filteredSamples[this.lag3] + 0.392799319753115d * this.filteredSamples[this.lag4]
                            + 0.09882634346948d * this.filteredSamples[this.lag5] + 0.030423827492119d * this.filteredSamples[this.lag6]
                            + 0.003366207326548d * this.filteredSamples[this.lag7] + 0.000276155609659d * this.filteredSamples[this.lag8]);
                }
            } else if (this.signal.getState() == DecoderState.IDLE && this.filterWarmup == 0 && this.lockState == 0 || (this.lockFlags & 1) == 1) {
                // idle and unlocked: pass the raw signal through unfiltered
                this.filteredSamples[this.bufferPosition] = this.rawSamples[this.bufferPosition];
            } else {
                if ((this.lockFlags & 32) == 32) {
                    this.filteredSamples[this.bufferPosition] = 1.2254131636585E-5d * this.rawSamples[this.bufferPosition] + 9.803305309268E-5d * this.rawSamples[this.lag1]
                            + 3.4311568582438E-4d * this.rawSamples[this.lag2] + 6.8623137164876E-4d * this.rawSamples[this.lag3]
                            + 8.5778921456095E-4d * this.rawSamples[this.lag4] + 6.8623137164876E-4d * this.rawSamples[this.lag5]
                            + 3.4311568582438E-4d * this.rawSamples[this.lag6] + 9.803305309268E-5d * this.rawSamples[this.lag7]
                            + 1.2254131636585E-5d * this.rawSamples[this.lag8]
                            - (-5.082691067292929d * this.filteredSamples[this.lag1] + 11.671939441545106d * this.filteredSamples[this.lag2]
                            - 15.716031988819847d * this.filteredSamples[this.lag3] + 13.515543856388458d * this.filteredSamples[this.lag4]
                            - 7.579335682826081d * this.filteredSamples[this.lag5] + 2.700585579498258d * this.filteredSamples[this.lag6]
                            - 0.557983022920296d * this.filteredSamples[this.lag7] + 0.051109942126294d * this.filteredSamples[this.lag8]);
                } else if (this.signal.getBitRate() < 6000) {
                    this.filteredSamples[this.bufferPosition] = 0.00122130219055d * this.rawSamples[this.bufferPosition] + 0.009770417524403d * this.rawSamples[this.lag1]
                            + 0.034196461335411d * this.rawSamples[this.lag2] + 0.068392922670821d * this.rawSamples[this.lag3]
                            + 0.085491153338527d * this.rawSamples[this.lag4] + 0.068392922670821d * this.rawSamples[this.lag5]
                            + 0.034196461335411d * this.rawSamples[this.lag6] + 0.009770417524403d * this.rawSamples[this.lag7]
                            + 0.00122130219055d * this.rawSamples[this.lag8]
                            - (-2.18280371723522d * this.filteredSamples[this.lag1] + 2.990304913083172d * this.filteredSamples[this.lag2]
                            - 2.530910169286827d * this.filteredSamples[this.lag3] + 1.500195796490402d * this.filteredSamples[this.lag4]
                            - 0.60090342497911d * this.filteredSamples[this.lag5] + 0.160374894400523d * this.filteredSamples[this.lag6]
                            - 0.02545031672786d * this.filteredSamples[this.lag7] + 0.001845385035817d * this.filteredSamples[this.lag8]);
                } else {
                    this.filteredSamples[this.bufferPosition] = 0.015790482894183d * this.rawSamples[this.bufferPosition] + 0.126323863153463d * this.rawSamples[this.lag1]
                            + 0.442133521037121d * this.rawSamples[this.lag2] + 0.884267042074242d * this.rawSamples[this.lag3]
                            + 1.105333802592802d * this.rawSamples[this.lag4] + 0.884267042074242d * this.rawSamples[this.lag5]
                            + 0.442133521037121d * this.rawSamples[this.lag6] + 0.126323863153463d * this.rawSamples[this.lag7]
                            + 0.015790482894183d * this.rawSamples[this.lag8]
                            - (0.703089537654633d * this.filteredSamples[this.lag1] + 1.260523059873258d * this.filteredSamples[this.lag2]
                            + 0.553059169732008d * this.filteredSamples[this.lag3] + 0.392799319753115d * this.filteredSamples[this.lag4]
                            + 0.09882634346948d * this.filteredSamples[this.lag5] + 0.030423827492119d * this.filteredSamples[this.lag6]
                            + 0.003366207326548d * this.filteredSamples[this.lag7] + 0.000276155609659d * this.filteredSamples[this.lag8]);
                }
                // filterWarmup counts down only here, so the 150 samples set on entering PREAMBLE
                // must pass through the filter before IDLE can return to raw samples.
                if (this.filterWarmup > 0) {
                    this.filterWarmup--;
                }
            }
            // Hysteresis: values between the thresholds repeat the previous level, so with
            // thresholds 1000 and -1000 a filtered 400 after a high sample stays 32767.
            if (this.filteredSamples[this.bufferPosition] >= this.highThreshold) {
                this.workingSamples[this.bufferPosition] = 32767;
            } else if (this.filteredSamples[this.bufferPosition] <= this.lowThreshold) {
                this.workingSamples[this.bufferPosition] = -32768;
            } else {
                this.workingSamples[this.bufferPosition] = this.workingSamples[this.lag1];
            }
            // remove single-sample glitches
            if (this.signal.getBitRate() < 6000 && (this.lockFlags & 16) != 16) {
                // A lone high between lows at lag2, lag1 and now is forced low, and the opposite
                // case high; these slots are still newer than cursor, so the edge test never sees
                // the glitch.
                if (this.workingSamples[this.lag2] <= -32768 && this.workingSamples[this.lag1] >= 32767 && this.workingSamples[this.bufferPosition] <= -32768) {
                    this.workingSamples[this.lag1] = -32768;
                } else if (this.workingSamples[this.lag2] >= 32767 && this.workingSamples[this.lag1] <= -32768 && this.workingSamples[this.bufferPosition] >= 32767) {
                    this.workingSamples[this.lag1] = 32767;
                }
            }
            // remove two-sample glitches
            if (this.signal.getBitRate() < 5000) {
                // Below 5000 bit rate, a two-sample run between opposite levels is flattened as
                // well, regardless of flag 16.
                if (this.workingSamples[this.lag3] <= -32768 && this.workingSamples[this.lag2] >= 32767 && this.workingSamples[this.lag1] >= 32767 && this.workingSamples[this.bufferPosition] <= -32768) {
                    this.workingSamples[this.lag1] = -32768;
                    this.workingSamples[this.lag2] = -32768;
                } else if (this.workingSamples[this.lag3] >= 32767 && this.workingSamples[this.lag2] <= -32768 && this.workingSamples[this.lag1] <= -32768 && this.workingSamples[this.bufferPosition] >= 32767) {
                    this.workingSamples[this.lag1] = 32767;
                    this.workingSamples[this.lag2] = 32767;
                }
            }
        } else if (this.phoneModel == PhoneModel.MOTOROLA) {
            // Motorola path: no filtering; the level at lag5 toggles at each strong local maximum
            // and otherwise copies lag6.
            this.filteredSamples[this.bufferPosition] = this.rawSamples[this.bufferPosition];
            // Spike search is paused while the holdoff after a toggle runs.
            if (this.spikeHoldoff == 0) {
                // a local maximum above 7000 toggles the output level
                if (this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag10] && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag9]
                        && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag8] && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag7]
                        && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag6] && this.filteredSamples[this.lag5] >= this.filteredSamples[this.bufferPosition]
                        && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag1] && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag2]
                        && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag3] && this.filteredSamples[this.lag5] >= this.filteredSamples[this.lag4]
                        && this.filteredSamples[this.lag5] >= 7000.0d
                        && (this.filteredSamples[this.lag5] > 0.0d || this.filteredSamples[lagIndex(this.bufferPosition, 4, 64)] > 0.0d)
                        && (this.sampleCounter - this.lastSpikeStamp <= 14L || this.sampleCounter - this.lastSpikeStamp >= 18L)) {
                    // Reached only when lag5 is at least as large as all ten neighbours at lags 0
                    // to 10, at least 7000, and 14 or fewer or 18 or more samples after the last
                    // spike. A high or still-zero level at lag6 then turns low, and a low level
                    // turns high.
                    if (this.workingSamples[lagIndex(this.bufferPosition, 6, 64)] >= 0) {
                        this.workingSamples[this.lag5] = -32768;
                    } else {
                        this.workingSamples[this.lag5] = 32767;
                    }
                    // Record the spike: block the next seven samples and stamp the time that the
                    // 15-to-17-sample exclusion is measured from.
                    this.spikeHoldoff = 7;
                    this.lastSpikeStamp = this.sampleCounter;
                } else {
                    // No spike: lag5 repeats lag6, so the level changes only on spikes.
                    this.workingSamples[this.lag5] = this.workingSamples[lagIndex(this.bufferPosition, 6, 64)];
                }
            } else {
                this.workingSamples[this.lag5] = this.workingSamples[lagIndex(this.bufferPosition, 6, 64)];
                // Counts the holdoff down while lag5 keeps copying lag6.
                if (this.spikeHoldoff > 0) {
                    this.spikeHoldoff--;
                }
            }
        } else if (this.phoneModel == PhoneModel.NexusOneWithOldSwiper) {
            // Nexus path: fixes full-scale glitches in the raw signal, filters with the second
            // coefficient set three samples late, then squares and fixes glitches again on the
            // delayed slots.
            this.clippedSamples[this.bufferPosition] = this.rawSamples[this.bufferPosition];
            // The same one-sample glitch rule as the NORMAL path, applied to raw samples clipped
            // at full scale.
            if (this.clippedSamples[this.lag2] <= -32768.0d && this.clippedSamples[this.lag1] >= 32767.0d && this.clippedSamples[this.bufferPosition] <= -32768.0d) {
                this.clippedSamples[this.lag1] = -32768.0d;
            } else if (this.clippedSamples[this.lag2] >= 32767.0d && this.clippedSamples[this.lag1] <= -32768.0d && this.clippedSamples[this.bufferPosition] >= 32767.0d) {
                this.clippedSamples[this.lag1] = 32767.0d;
            }
            if (this.clippedSamples[this.lag3] <= -32768.0d && this.clippedSamples[this.lag2] >= 32767.0d && this.clippedSamples[this.lag1] >= 32767.0d && this.clippedSamples[this.bufferPosition] <= -32768.0d) {
                this.clippedSamples[this.lag1] = -32768.0d;
                this.clippedSamples[this.lag2] = -32768.0d;
            } else if (this.clippedSamples[this.lag3] >= 32767.0d && this.clippedSamples[this.lag2] <= -32768.0d && this.clippedSamples[this.lag1] <= -32768.0d && this.clippedSamples[this.bufferPosition] >= 32767.0d) {
                this.clippedSamples[this.lag1] = 32767.0d;
                this.clippedSamples[this.lag2] = 32767.0d;
            }
            // The output is computed for lag3 from clipped slots lag3 to lag11, so a slot gets its
            // glitch fixes at lag1 and lag2 before it enters the filter; the filtered history
            // starts at lag4.
            this.filteredSamples[this.lag3] = 0.00122130219055d * this.clippedSamples[this.lag3] + 0.009770417524403d * this.clippedSamples[this.lag4]
                    + 0.034196461335411d * this.clippedSamples[this.lag5] + 0.068392922670821d * this.clippedSamples[this.lag6]
                    + 0.085491153338527d * this.clippedSamples[this.lag7] + 0.068392922670821d * this.clippedSamples[this.lag8]
                    + 0.034196461335411d * this.clippedSamples[this.lag9] + 0.009770417524403d * this.clippedSamples[this.lag10]
                    + 0.00122130219055d * this.clippedSamples[this.lag11]
                    - (-2.18280371723522d * this.filteredSamples[this.lag4] + 2.990304913083172d * this.filteredSamples[this.lag5]
                    - 2.530910169286827d * this.filteredSamples[this.lag6] + 1.500195796490402d * this.filteredSamples[this.lag7]
                    - 0.60090342497911d * this.filteredSamples[this.lag8] + 0.160374894400523d * this.filteredSamples[this.lag9]
                    - 0.02545031672786d * this.filteredSamples[this.lag10] + 0.001845385035817d * this.filteredSamples[this.lag11]);
            // Thresholds stay at ±300 here, since updateThresholds pins them for this model.
            if (this.filteredSamples[this.lag3] >= this.highThreshold) {
                this.workingSamples[this.lag3] = 32767;
            } else if (this.filteredSamples[this.lag3] <= this.lowThreshold) {
                this.workingSamples[this.lag3] = -32768;
            } else {
                this.workingSamples[this.lag3] = this.workingSamples[this.lag4];
            }
            // Glitch fixes on the squared level, moved to lag3 through lag6 to follow the delayed
            // write.
            if (this.workingSamples[this.lag5] <= -32768 && this.workingSamples[this.lag4] >= 32767 && this.workingSamples[this.lag3] <= -32768) {
                this.workingSamples[this.lag4] = -32768;
            } else if (this.workingSamples[this.lag5] >= 32767 && this.workingSamples[this.lag4] <= -32768 && this.workingSamples[this.lag3] >= 32767) {
                this.workingSamples[this.lag4] = 32767;
            }
            if (this.workingSamples[this.lag6] <= -32768 && this.workingSamples[this.lag5] >= 32767 && this.workingSamples[this.lag4] >= 32767 && this.workingSamples[this.lag3] <= -32768) {
                this.workingSamples[this.lag4] = -32768;
                this.workingSamples[this.lag5] = -32768;
            } else if (this.workingSamples[this.lag6] >= 32767 && this.workingSamples[this.lag5] <= -32768 && this.workingSamples[this.lag4] <= -32768 && this.workingSamples[this.lag3] >= 32767) {
                this.workingSamples[this.lag4] = 32767;
                this.workingSamples[this.lag5] = 32767;
            }
        } else if (this.phoneModel == PhoneModel.DiffNew2K) {
            // DiffNew2K path: filters, takes a two-sample slope, marks slope-magnitude peaks at
            // lag5, and turns kept peaks into level changes 25 samples later.
            this.filteredSamples[this.bufferPosition] = 5.6153572214E-5d * this.rawSamples[this.bufferPosition] + 4.4922857771E-4d * this.rawSamples[this.lag1]
                    + 0.001572300021984d * this.rawSamples[this.lag2] + 0.003144600043967d * this.rawSamples[this.lag3]
                    + 0.003930750054959d * this.rawSamples[this.lag4] + 0.003144600043967d * this.rawSamples[this.lag5]
                    + 0.001572300021984d * this.rawSamples[this.lag6] + 4.4922857771E-4d * this.rawSamples[this.lag7]
                    + 5.6153572214E-5d * this.rawSamples[this.lag8]
                    - (-4.355808286466951d * this.filteredSamples[this.lag1] + 8.818291617321238d * this.filteredSamples[this.lag2]
                    - 10.652441899879769d * this.filteredSamples[this.lag3] + 8.326165573036315d * this.filteredSamples[this.lag4]
                    - 4.286901445233071d * this.filteredSamples[this.lag5] + 1.414001912920507d * this.filteredSamples[this.lag6]
                    - 0.272318832763285d * this.filteredSamples[this.lag7] + 0.023386675551722d * this.filteredSamples[this.lag8]);
            // Slope is the current filtered value minus the value two samples earlier, truncated
            // to int.
            this.slopes[this.bufferPosition] = (int) (this.filteredSamples[this.bufferPosition] - this.filteredSamples[this.lag2]);
            this.slopeMagnitudes[this.bufferPosition] = Math.abs(this.slopes[this.bufferPosition]);
            this.peakMarks[this.lag5] = 0;
            // A peak needs a magnitude of at least 100 and no smaller than the neighbours at lags
            // 0 to 2 and 8 to 10.
            if (this.peakHoldoff == 0 && this.slopeMagnitudes[this.lag5] >= 100
                    && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag8] >= 0 && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag9] >= 0
                    && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag10] >= 0 && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag2] >= 0
                    && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag1] >= 0 && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.bufferPosition] >= 0) {
                this.peakMarks[this.lag5] = 1;
                // The holdoff is decremented on this same sample, so the next peak can be marked
                // no sooner than 8 samples later.
                this.peakHoldoff = 8;
            }
            if (this.peakHoldoff > 0) {
                this.peakHoldoff--;
            }
            // Signed slope only at marked peaks; zero elsewhere.
            this.peakSlopes[this.lag5] = this.peakMarks[this.lag5] * this.slopes[this.lag5];
            // Clears the slot read as lag30 on the previous sample, so each pulse is read once and
            // the slot is empty when it comes round to lag5 again.
            this.pulses[lagIndex(this.bufferPosition, 31, 64)] = 0;
            this.lastPeakDistance = this.sampleCounter - this.lastPeakStamp;
            if (this.peakSlopes[this.lag5] > 0) {
                this.pulses[this.lag5] = this.peakSlopes[this.lag5];
                // two peaks of the same sign close together: keep only the newer one
                if (this.lastPeakMode > 0 && this.lastPeakDistance <= 30L) {
                    this.pulses[this.lastPeakEndIndex] = 0;
                }
                // Remember this pulse's sign, slot and time for comparison with the next peak.
                this.lastPeakMode = this.pulses[this.lag5];
                this.lastPeakEndIndex = this.lag5;
                this.lastPeakStamp = this.sampleCounter;
            } else if (this.peakSlopes[this.lag5] < 0) {
                this.pulses[this.lag5] = this.peakSlopes[this.lag5];
                if (this.lastPeakMode < 0 && this.lastPeakDistance <= 30L) {
                    this.pulses[this.lastPeakEndIndex] = 0;
                }
                this.lastPeakMode = this.pulses[this.lag5];
                this.lastPeakEndIndex = this.lag5;
                this.lastPeakStamp = this.sampleCounter;
            }
            // After more than 30 quiet samples the next peak is never paired with the old one.
            if (this.lastPeakDistance > 30L) {
                this.lastPeakMode = 0;
            }
            // The level follows pulses 30 slots back, 25 samples after a pulse is written at lag5;
            // a same-sign peak arriving within those 25 samples erases the earlier pulse before it
            // is read, so only the later one switches the level.
            if (this.pulses[lagIndex(this.bufferPosition, 30, 64)] > 0) {
                this.workingSamples[this.bufferPosition] = 32767;
            } else if (this.pulses[lagIndex(this.bufferPosition, 30, 64)] < 0) {
                this.workingSamples[this.bufferPosition] = -32768;
            } else {
                this.workingSamples[this.bufferPosition] = this.workingSamples[this.lag1];
            }
        } else if (this.phoneModel == PhoneModel.DiffNew4K) {
            // DiffNew4K path: the same scheme with its own coefficients, a three-sample slope,
            // neighbours at lags 2, 3, 7 and 8 and a holdoff of 4.
            this.filteredSamples[this.bufferPosition] = 1.89134728832E-4d * this.rawSamples[this.bufferPosition] + 0.00151307783066d * this.rawSamples[this.lag1]
                    + 0.005295772407309d * this.rawSamples[this.lag2] + 0.010591544814617d * this.rawSamples[this.lag3]
                    + 0.013239431018271d * this.rawSamples[this.lag4] + 0.010591544814617d * this.rawSamples[this.lag5]
                    + 0.005295772407309d * this.rawSamples[this.lag6] + 0.00151307783066d * this.rawSamples[this.lag7]
                    + 1.89134728832E-4d * this.rawSamples[this.lag8]
                    - (-3.630227895916819d * this.filteredSamples[this.lag1] + 6.428098786417692d * this.filteredSamples[this.lag2]
                    - 6.942983628806667d * this.filteredSamples[this.lag3] + 4.932067023910494d * this.filteredSamples[this.lag4]
                    - 2.335152309910459d * this.filteredSamples[this.lag5] + 0.715004275771348d * this.filteredSamples[this.lag6]
                    - 0.128800362342363d * this.filteredSamples[this.lag7] + 0.01041260145788d * this.filteredSamples[this.lag8]);
            this.slopes[this.bufferPosition] = (int) (this.filteredSamples[this.bufferPosition] - this.filteredSamples[this.lag3]);
            this.slopeMagnitudes[this.bufferPosition] = Math.abs(this.slopes[this.bufferPosition]);
            this.peakMarks[this.lag5] = 0;
            if (this.peakHoldoff == 0 && this.slopeMagnitudes[this.lag5] >= 100
                    && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag7] >= 0 && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag8] >= 0
                    && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag3] >= 0 && this.slopeMagnitudes[this.lag5] - this.slopeMagnitudes[this.lag2] >= 0) {
                this.peakMarks[this.lag5] = 1;
                // The next 4K peak can be marked no sooner than 4 samples later.
                this.peakHoldoff = 4;
            }
            if (this.peakHoldoff > 0) {
                this.peakHoldoff--;
            }
            this.peakSlopes[this.lag5] = this.peakMarks[this.lag5] * this.slopes[this.lag5];
            this.pulses[lagIndex(this.bufferPosition, 31, 64)] = 0;
            this.lastPeakDistance = this.sampleCounter - this.lastPeakStamp;
            if (this.peakSlopes[this.lag5] > 0) {
                this.pulses[this.lag5] = this.peakSlopes[this.lag5];
                if (this.lastPeakMode > 0 && this.lastPeakDistance <= 30L) {
                    this.pulses[this.lastPeakEndIndex] = 0;
                }
                this.lastPeakMode = this.pulses[this.lag5];
                this.lastPeakEndIndex = this.lag5;
                this.lastPeakStamp = this.sampleCounter;
            } else if (this.peakSlopes[this.lag5] < 0) {
                this.pulses[this.lag5] = this.peakSlopes[this.lag5];
                if (this.lastPeakMode < 0 && this.lastPeakDistance <= 30L) {
                    this.pulses[this.lastPeakEndIndex] = 0;
                }
                this.lastPeakMode = this.pulses[this.lag5];
                this.lastPeakEndIndex = this.lag5;
                this.lastPeakStamp = this.sampleCounter;
            }
            if (this.lastPeakDistance > 30L) {
                this.lastPeakMode = 0;
            }
            if (this.pulses[lagIndex(this.bufferPosition, 30, 64)] > 0) {
                this.workingSamples[this.bufferPosition] = 32767;
            } else if (this.pulses[lagIndex(this.bufferPosition, 30, 64)] < 0) {
                this.workingSamples[this.bufferPosition] = -32768;
            } else {
                this.workingSamples[this.bufferPosition] = this.workingSamples[this.lag1];
            }
        }
        // Edge test on the delayed cursor: low to high is RAISING, high to low is FALLING; equal
        // levels, including the zeros before any squaring, give NO_EDGE.
        if (this.workingSamples[this.cursor] > this.workingSamples[this.prevCursor]) {
            this.nextEdgeType = EdgeType.RAISING;
        } else if (this.workingSamples[this.cursor] < this.workingSamples[this.prevCursor]) {
            this.nextEdgeType = EdgeType.FALLING;
        } else {
            this.nextEdgeType = EdgeType.NO_EDGE;
        }
        // Only an edge opposite to the last timed one is timed; its gap is the samples since that
        // edge, and any such edge restarts the idle countdown.
        if ((this.nextEdgeType == EdgeType.RAISING && this.lastEdgeType == EdgeType.FALLING) || (this.nextEdgeType == EdgeType.FALLING && this.lastEdgeType == EdgeType.RAISING)) {
            this.nextGap = (int) (this.sampleCounter - this.lastTransitionStamp);
            this.idleDecayTick = 0;
            if (this.signal.getState() == DecoderState.IDLE) {
                // IDLE to PREAMBLE needs each of the last two gaps to fit isFrameTemplate and
                // their sum to fit isPreambleTemplate. Caches and the gap window then start empty,
                // and filterWarmup keeps the NORMAL path filtering for 150 filtered samples unless
                // flag 1 is set.
                if (isPreambleTemplate(this.nextGap + this.lastGap) && isFrameTemplate(this.nextGap) && isFrameTemplate(this.lastGap)) {
                    this.signal.setState(DecoderState.PREAMBLE);
                    this.lockBlockCount = 0;
                    resetThresholds(true);
                    resetGapWindow();
                    this.filterWarmup = 150;
                } else {
                    // Not a preamble shape: stay IDLE and restart the cache write slots, keeping
                    // the cached values.
                    this.signal.setState(DecoderState.IDLE);
                    resetThresholds(false);
                }
            } else if (this.signal.getState() == DecoderState.PREAMBLE) {
                double pairGap = this.nextGap + this.lastGap;
                // Lock to DATA when the pair spans getOneAndThreeQuartersBit() to
                // getTwoAndQuarterBit(), the newer gap fits isPreambleTemplate and the older one
                // isFrameTemplate. It also needs either 48 counted preamble pairs with the window
                // average between getFourTenthsBit() and getSixTenthsBit(), or the lockState
                // shortcut.
                if (pairGap >= this.signal.getOneAndThreeQuartersBit() && pairGap <= this.signal.getTwoAndQuarterBit() && isPreambleTemplate(this.nextGap) && isFrameTemplate(this.lastGap) && ((this.lockBlockCount >= 48 && this.gapWindowRunningAverage >= this.signal.getFourTenthsBit() && this.gapWindowRunningAverage <= this.signal.getSixTenthsBit()) || (this.lockState == 2 && this.lockBlockRemaining > 0))) {
                    // The line level starts at 1 for receiveBit, thresholds are recomputed from
                    // the extremes cached during PREAMBLE, and the gap queue is emptied.
                    this.bitLevel = 1;
                    this.signal.setState(DecoderState.DATA);
                    updateThresholds();
                    for (int i = 0; i < this.bitDeltaBuffer.length; i++) {
                        this.bitDeltaBuffer[i] = 0;
                    }
                    this.deltaWriteIndex = 0;
                    this.deltaReadIndex = 0;
                    // lockState 1 becomes 2, but is then cleared to 0 whenever lockBlockRemaining
                    // is already 0 on entry.
                    if (this.lockState == 1) {
                        this.lockState = 2;
                    }
                    if (this.lockBlockRemaining > 0) {
                        this.lockBlockRemaining--;
                    } else {
                        this.lockState = 0;
                    }
                } else if (isPreambleTemplate(this.nextGap + this.lastGap)) {
                    // A preamble-length pair while not yet locked: count it, cache this edge's
                    // extreme, and refresh the thresholds once 21 maxima are cached.
                    this.lockBlockCount++;
                    EdgeType edgeType = this.nextEdgeType;
                    recordPeak();
                    if (this.bitCache0FreeIndex == 21) {
                        updateThresholds();
                    }
                    int gap = this.nextGap;
                    // Gaps from 0.35 to 0.65 of a bit are accepted, widened to reach at least 2
                    // samples either side of a full bit. With 20 samples per bit that is 7 to 22,
                    // since 13 is raised to 22; anything else is stored as 9999.
                    int lowerBound = (int) ((this.signal.getSamplesPerBit() * 0.7d) / 2.0d);
                    int upperBound = (int) ((this.signal.getSamplesPerBit() * 1.3d) / 2.0d);
                    int bitLength = (int) this.signal.getSamplesPerBit();
                    if (lowerBound > bitLength - 2) {
                        lowerBound = bitLength - 2;
                    }
                    if (upperBound < bitLength + 2) {
                        upperBound = bitLength + 2;
                    }
                    if (gap < lowerBound || gap > upperBound) {
                        gap = 9999;
                    }
                    // running average over the last 48 gaps
                    this.gapWindowSum -= this.gaps[this.gapWindowIndex];
                    // A single 9999 entry raises the average by about 208 (9999 / 48) until 48
                    // more gaps push it out of the window.
                    this.gapWindowSum += gap;
                    this.gaps[this.gapWindowIndex] = gap;
                    this.gapWindowRunningAverage = this.gapWindowSum / 48.0d;
                    this.gapWindowIndex = nextIndex(this.gapWindowIndex, 48);
                } else {
                    // Neither a lock pattern nor a preamble pair: back to IDLE.
                    this.signal.setState(DecoderState.IDLE);
                    resetThresholds(false);
                }
            } else if (this.signal.getState() == DecoderState.DATA) {
                // DATA: queue the gap, then try the patterns on the four oldest queued gaps.
                this.bitDeltaBuffer[this.deltaWriteIndex] = this.nextGap;
                this.subsequentDataIndex = this.deltaReadIndex;
                this.syncedIndex1 = nextIndex(this.subsequentDataIndex, this.bitDeltaBuffer.length);
                this.syncedIndex2 = nextIndex(this.syncedIndex1, this.bitDeltaBuffer.length);
                this.syncedIndex3 = nextIndex(this.syncedIndex2, this.bitDeltaBuffer.length);
                // windowSize leaves out the gap just written: read 18 and write 2 give 2 + 20 - 18
                // = 4, so nothing is decoded yet.
                if (this.deltaWriteIndex < this.deltaReadIndex) {
                    this.windowSize = (this.deltaWriteIndex + this.bitDeltaBuffer.length) - this.deltaReadIndex;
                } else {
                    this.windowSize = this.deltaWriteIndex - this.deltaReadIndex;
                }
                // Patterns are tried in order and the first match wins. receiveBit(0) consumes two
                // gaps and receiveBit(1) one, so the branches advance the read index by four,
                // three, three, two, two, one, one, three and two gaps.
                if (this.windowSize >= 5) {
                    if (isLengthFrameTemplate(this.bitDeltaBuffer[this.subsequentDataIndex] + this.bitDeltaBuffer[this.syncedIndex1] + this.bitDeltaBuffer[this.syncedIndex2] + this.bitDeltaBuffer[this.syncedIndex3])) {
                        receiveBit(0);
                        receiveBit(0);
                    } else if (isLengthFrameTemplate(this.bitDeltaBuffer[this.subsequentDataIndex] + this.bitDeltaBuffer[this.syncedIndex1] + this.bitDeltaBuffer[this.syncedIndex2]) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.subsequentDataIndex], 0.2d, 0.8d) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex1], 0.2d, 0.8d) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex2], 0.7d, 1.3d)) {
                        receiveBit(0);
                        receiveBit(1);
                    } else if (isLengthFrameTemplate(this.bitDeltaBuffer[this.subsequentDataIndex] + this.bitDeltaBuffer[this.syncedIndex1] + this.bitDeltaBuffer[this.syncedIndex2]) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.subsequentDataIndex], 0.7d, 1.3d) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex1], 0.2d, 0.8d) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex2], 0.2d, 0.8d)) {
                        receiveBit(1);
                        receiveBit(0);
                    } else if (isLengthFrameTemplate(this.bitDeltaBuffer[this.subsequentDataIndex] + this.bitDeltaBuffer[this.syncedIndex1]) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.subsequentDataIndex], 0.7d, 1.3d) && isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex1], 0.7d, 1.3d)) {
                        receiveBit(1);
                        receiveBit(1);
                    } else if (isPreambleTemplate(this.bitDeltaBuffer[this.subsequentDataIndex] + this.bitDeltaBuffer[this.syncedIndex1])) {
                        receiveBit(0);
                    } else if (isPreambleTemplate(this.bitDeltaBuffer[this.subsequentDataIndex])) {
                        receiveBit(1);
                    } else if (isSamplesPerBitTemplate(this.bitDeltaBuffer[this.subsequentDataIndex], 0.75d, 2.0d)) {
                        receiveBit(1);
                    } else if (isPreambleTemplate(this.bitDeltaBuffer[this.syncedIndex1] + this.bitDeltaBuffer[this.syncedIndex2])) {
                        receiveBit(1);
                        receiveBit(0);
                    } else if (isSamplesPerBitTemplate(this.bitDeltaBuffer[this.syncedIndex1], 0.75d, 2.0d)) {
                        receiveBit(1);
                        receiveBit(1);
                    } else {
                        // No pattern fits: leave DATA for IDLE; the queued gaps are cleared on the
                        // next DATA entry.
                        this.signal.setState(DecoderState.IDLE);
                        resetThresholds(false);
                    }
                }
                // The write slot advances only after matching; this edge's extreme is cached for
                // the thresholds as in PREAMBLE.
                this.deltaWriteIndex = nextIndex(this.deltaWriteIndex, this.bitDeltaBuffer.length);
                EdgeType edgeType2 = this.nextEdgeType;
                recordPeak();
                if (this.bitCache0FreeIndex == 21) {
                    updateThresholds();
                }
            }
            // Every timed edge becomes the reference for the next gap, whatever state handled it.
            this.lastTransitionStamp = this.sampleCounter;
            this.lastEdgeType = this.nextEdgeType;
            this.lastGap = this.nextGap;
        } else if (this.nextEdgeType != EdgeType.NO_EDGE && this.lastEdgeType == EdgeType.NO_EDGE) {
            // First edge after reset: start timing from here with no previous gap, and hold IDLE.
            this.lastTransitionStamp = this.sampleCounter;
            this.lastEdgeType = this.nextEdgeType;
            this.lastGap = 99999;
            this.signal.setState(DecoderState.IDLE);
            resetThresholds(false);
        }
        // No transition for longer than getSixBit() (six bits) samples also drops to IDLE.
        this.idleDecayTick++;
        if (this.idleDecayTick > this.signal.getSixBit()) {
            // Restarting the tick means a silent line forces IDLE again every getSixBit() + 1
            // samples, each time restarting the cache write slots.
            this.idleDecayTick = 0;
            this.signal.setState(DecoderState.IDLE);
            resetThresholds(false);
        }
        // Shift the lag indices so each one points one sample older relative to the new
        // bufferPosition; lag1 takes the slot just written.
        this.lag11 = this.lag10;
        this.lag10 = this.lag9;
        this.lag9 = this.lag8;
        this.lag8 = this.lag7;
        this.lag7 = this.lag6;
        this.lag6 = this.lag5;
        this.lag5 = this.lag4;
        this.lag4 = this.lag3;
        this.lag3 = this.lag2;
        this.lag2 = this.lag1;
        this.lag1 = this.bufferPosition;
        if (this.bufferPosition < 63) {
            this.bufferPosition++;
        } else {
            this.bufferPosition = 0;
        }
        // prevCursor takes the old cursor and cursor steps on, keeping the ten-sample lag.
        this.prevCursor = this.cursor;
        this.cursor++;
        if (this.cursor >= 64) {
            this.cursor = 0;
        }
        // The counter advances after all timing uses, so gaps measured on this sample used its
        // value before the increment.
        this.sampleCounter++;
        // True when SignalDecoder reports a finished frame; callers then collect it with
        // getOutput.
        return this.signal.isFrameReady();
    }

    /**
     * Returns the frame SignalDecoder assembled from the levels passed to processBit.
     */
    final byte[] getOutput() {
        return this.signal.extractPacket();
    }

    /**
     * Steps an index around a ring of size slots: 19 in a 20-slot ring becomes 0.
     */
    private static int nextIndex(int index, int size) {
        int next = index + 1;
        return next >= size ? 0 : next;
    }

    /**
     * Index lag slots behind index in a 64-slot ring, whatever size is passed; the double modulo
     * keeps it non-negative: lagIndex(2, 5, 64) = (-3 % 64 + 64) % 64 = 61.
     */
    private static int lagIndex(int index, int lag, int size) {
        return (((index - lag) % 64) + 64) % 64;
    }

    /**
     * True when value lies between minFactor and maxFactor bit lengths, both ends inclusive: 0.7
     * to 1.3 with 20 samples per bit accepts 14 to 26.
     */
    private boolean isSamplesPerBitTemplate(double value, double minFactor, double maxFactor) {
        return value >= this.signal.getSamplesPerBit() * minFactor && value <= this.signal.getSamplesPerBit() * maxFactor;
    }

    /**
     * Inclusive range from getOneAndQuarterBit() to getOneAndThreeQuartersBit(); a value exactly
     * at getOneAndQuarterBit() also passes isFrameTemplate.
     */
    private boolean isPreambleTemplate(double d) {
        return d >= this.signal.getOneAndQuarterBit() && d <= this.signal.getOneAndThreeQuartersBit();
    }

    /**
     * Inclusive range from getQuarterBit() to getOneAndQuarterBit().
     */
    private boolean isFrameTemplate(double d) {
        return d >= this.signal.getQuarterBit() && d <= this.signal.getOneAndQuarterBit();
    }

    /**
     * Inclusive range from getTwoAndQuarterBit() to getSixBit(), applied in DATA to sums of two to
     * four gaps.
     */
    private boolean isLengthFrameTemplate(double d) {
        return d >= this.signal.getTwoAndQuarterBit() && d <= this.signal.getSixBit();
    }

    /**
     * Turns a decoded bit into a line level for SignalDecoder: a 0 repeats bitLevel and consumes
     * two queued gaps, a 1 flips it and consumes one.
     */
    private void receiveBit(int bit) {
        if (bit == 0) {
            this.bitValue = this.bitLevel;
            this.signal.processBit(this.bitValue);
            this.deltaReadIndex = nextIndex(this.deltaReadIndex, this.bitDeltaBuffer.length);
            this.deltaReadIndex = nextIndex(this.deltaReadIndex, this.bitDeltaBuffer.length);
            return;
        }
        if (bit == 1) {
            byte level = this.bitLevel;
            // Flips between 0 and 1, while level 2 stays 2; from level 1, bits 1, 0, 1 emit 0, 0,
            // 1.
            this.bitValue = level == 0 ? (byte) 1 : level == 1 ? (byte) 0 : (byte) 2;
            this.signal.processBit(this.bitValue);
            this.bitLevel = this.bitValue;
            this.deltaReadIndex = nextIndex(this.deltaReadIndex, this.bitDeltaBuffer.length);
        }
    }
}
