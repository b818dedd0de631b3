package unnamed;

final class SwipeDecoder {
    private static final double FILTER_B1 = 0.00122130219055d;
    private static final double FILTER_B2 = 0.009770417524403d;
    private static final double FILTER_B3 = 0.034196461335411d;
    private static final double FILTER_B4 = 0.068392922670821d;
    private static final double FILTER_B5 = 0.085491153338527d;
    private static final double FILTER_B6 = 0.068392922670821d;
    private static final double FILTER_B7 = 0.034196461335411d;
    private static final double FILTER_B8 = 0.009770417524403d;
    private static final double FILTER_B9 = 0.00122130219055d;
    private static final double FILTER_A2 = -2.18280371723522d;
    private static final double FILTER_A3 = 2.990304913083172d;
    private static final double FILTER_A4 = -2.530910169286827d;
    private static final double FILTER_A5 = 1.500195796490402d;
    private static final double FILTER_A6 = -0.60090342497911d;
    private static final double FILTER_A7 = 0.160374894400523d;
    private static final double FILTER_A8 = -0.02545031672786d;
    private static final double FILTER_A9 = 0.001845385035817d;
    private static final double FILTER_HIGH_RATE_B1 = 0.015790482894183d;
    private static final double FILTER_HIGH_RATE_B2 = 0.126323863153463d;
    private static final double FILTER_HIGH_RATE_B3 = 0.442133521037121d;
    private static final double FILTER_HIGH_RATE_B4 = 0.884267042074242d;
    private static final double FILTER_HIGH_RATE_B5 = 1.105333802592802d;
    private static final double FILTER_HIGH_RATE_B6 = 0.884267042074242d;
    private static final double FILTER_HIGH_RATE_B7 = 0.442133521037121d;
    private static final double FILTER_HIGH_RATE_B8 = 0.126323863153463d;
    private static final double FILTER_HIGH_RATE_B9 = 0.015790482894183d;
    private static final double FILTER_HIGH_RATE_A2 = 0.703089537654633d;
    private static final double FILTER_HIGH_RATE_A3 = 1.260523059873258d;
    private static final double FILTER_HIGH_RATE_A4 = 0.553059169732008d;
    private static final double FILTER_HIGH_RATE_A5 = 0.392799319753115d;
    private static final double FILTER_HIGH_RATE_A6 = 0.09882634346948d;
    private static final double FILTER_HIGH_RATE_A7 = 0.030423827492119d;
    private static final double FILTER_HIGH_RATE_A8 = 0.003366207326548d;
    private static final double FILTER_HIGH_RATE_A9 = 0.000276155609659d;
    private static final double FILTER_NEW2K_B1 = 5.6153572214e-005d;
    private static final double FILTER_NEW2K_B2 = 0.00044922857771d;
    private static final double FILTER_NEW2K_B3 = 0.001572300021984d;
    private static final double FILTER_NEW2K_B4 = 0.003144600043967d;
    private static final double FILTER_NEW2K_B5 = 0.003930750054959d;
    private static final double FILTER_NEW2K_B6 = 0.003144600043967d;
    private static final double FILTER_NEW2K_B7 = 0.001572300021984d;
    private static final double FILTER_NEW2K_B8 = 0.00044922857771d;
    private static final double FILTER_NEW2K_B9 = 5.6153572214e-005d;
    private static final double FILTER_NEW2K_A2 = -4.355808286466951d;
    private static final double FILTER_NEW2K_A3 = 8.818291617321238d;
    private static final double FILTER_NEW2K_A4 = -10.652441899879769d;
    private static final double FILTER_NEW2K_A5 = 8.326165573036315d;
    private static final double FILTER_NEW2K_A6 = -4.286901445233071d;
    private static final double FILTER_NEW2K_A7 = 1.414001912920507d;
    private static final double FILTER_NEW2K_A8 = -0.272318832763285d;
    private static final double FILTER_NEW2K_A9 = 0.023386675551722d;
    private static final double FILTER_NEW4K_B1 = 0.000189134728832d;
    private static final double FILTER_NEW4K_B2 = 0.00151307783066d;
    private static final double FILTER_NEW4K_B3 = 0.005295772407309d;
    private static final double FILTER_NEW4K_B4 = 0.010591544814617d;
    private static final double FILTER_NEW4K_B5 = 0.013239431018271d;
    private static final double FILTER_NEW4K_B6 = 0.010591544814617d;
    private static final double FILTER_NEW4K_B7 = 0.005295772407309d;
    private static final double FILTER_NEW4K_B8 = 0.00151307783066d;
    private static final double FILTER_NEW4K_B9 = 0.000189134728832d;
    private static final double FILTER_NEW4K_A2 = -3.630227895916819d;
    private static final double FILTER_NEW4K_A3 = 6.428098786417692d;
    private static final double FILTER_NEW4K_A4 = -6.942983628806667d;
    private static final double FILTER_NEW4K_A5 = 4.932067023910494d;
    private static final double FILTER_NEW4K_A6 = -2.335152309910459d;
    private static final double FILTER_NEW4K_A7 = 0.715004275771348d;
    private static final double FILTER_NEW4K_A8 = -0.128800362342363d;
    private static final double FILTER_NEW4K_A9 = 0.01041260145788d;
    private static final double FILTER_7K_B1 = 1.2254131636585e-005d;
    private static final double FILTER_7K_B2 = 9.803305309268e-005d;
    private static final double FILTER_7K_B3 = 0.00034311568582438d;
    private static final double FILTER_7K_B4 = 0.00068623137164876d;
    private static final double FILTER_7K_B5 = 0.00085778921456095d;
    private static final double FILTER_7K_B6 = 0.00068623137164876d;
    private static final double FILTER_7K_B7 = 0.00034311568582438d;
    private static final double FILTER_7K_B8 = 9.803305309268e-005d;
    private static final double FILTER_7K_B9 = 1.2254131636585e-005d;
    private static final double FILTER_7K_A2 = -5.082691067292929d;
    private static final double FILTER_7K_A3 = 11.671939441545106d;
    private static final double FILTER_7K_A4 = -15.716031988819847d;
    private static final double FILTER_7K_A5 = 13.515543856388458d;
    private static final double FILTER_7K_A6 = -7.579335682826081d;
    private static final double FILTER_7K_A7 = 2.700585579498258d;
    private static final double FILTER_7K_A8 = -0.557983022920296d;
    private static final double FILTER_7K_A9 = 0.051109942126294d;

    static {
        byte[] emvPreamble = { (byte) 0x82, (byte) 0x9d, (byte) 0x8c, (byte) 0x5a };
    }

    private static final int DATA_BUF_SIZE = 20;

    private static final int SAMPLES_BUFFER_SIZE = 64;
    private static final int PRESETTLE_SAMPLES = 150;

    private static final int PEAK_LEVELS = 12;
    private static final int THRESHOLD_LIMIT = 300;

    private static final int PREAMBLE_MARGIN = 2;
    private static final double PREAMBLE_WINDOW_LOWER = 0.7d;
    private static final double PREAMBLE_WINDOW_UPPER = 1.3d;
    private static final double BIT_MIN_LOWER = 0.2d;
    private static final double BIT_MIN_UPPER = 0.8d;
    private static final double BIT_MAX_LOWER = 0.7d;
    private static final double BIT_MAX_UPPER = 1.3d;
    private static final double BIT_MAX2_LOWER = 0.75d;
    private static final double BIT_MAX2_UPPER = 2.0d;

    private static final int MOTOROLA_LENGTH = 7000;

    private static final int NEW2K_LO_THRESHOLD = 100;
    private static final int NEW2K_HOLD = 8;
    private static final int NEW4K_LO_THRESHOLD = 100;
    private static final int NEW4K_HOLD = 4;

    private final DecoderModel model;
    private final int sampleRate;
    private final int flags;

    public SwipeDecoder(ScanMode ms, int samplerate, DecoderModel model, int flags) {
        this.model = model;
        timing = new PulseTimer(ms, samplerate);
        this.sampleRate = samplerate;
        this.flags = flags;
        // Each array is a 24-entry ring of recent peak amplitudes that sets the adaptive
        // thresholds.
        fallingEdges = new double[PEAK_LEVELS * 2];
        risingEdges = new double[PEAK_LEVELS * 2];
        // Holds the last 48 preamble half-period intervals used for the running average.
        preambleTimeWindow = new int[PEAK_LEVELS * 4];
        dataIndexes = new int[DATA_BUF_SIZE];

        reset();
    }

    /**
     * Reset the pulse timer and the whole decoder state.
     */
    private void reset() {
        timing.reset();
        // The edge detector runs a fixed distance behind the sample index
        peakIndex = MOD(peakIndex - 10, SAMPLES_BUFFER_SIZE);
        resetDecoder();
    }

    /**
     * Reset all decoder buffers, counters and thresholds.
     */
    private void resetDecoder() {
        signalIndex = 0;
        sampleCount = 0;
        timeoutCounter = 0;
        edge = Edge.NO_EDGE;
        time = 99999;
        lastEdgeCount = 0;
        lastEdge = Edge.NO_EDGE;
        lastTime = 99999;
        bit = 2;
        lastBit = 2;
        preambleCount = 0;
        // All ring buffers are reallocated, so their contents and every filter's history restart
        // at zero.
        samples = new double[SAMPLES_BUFFER_SIZE];
        levels = new int[SAMPLES_BUFFER_SIZE];
        filteredSamples = new double[SAMPLES_BUFFER_SIZE];
        newSamples = new double[SAMPLES_BUFFER_SIZE];
        diffs = new int[SAMPLES_BUFFER_SIZE];
        absDiffs = new int[SAMPLES_BUFFER_SIZE];
        peaks = new int[SAMPLES_BUFFER_SIZE];
        signedPeaks = new int[SAMPLES_BUFFER_SIZE];
        pulses = new int[SAMPLES_BUFFER_SIZE];
        // A starting value of 7 suppresses Motorola peak detection for the first 7 samples.
        holdPulseLevel = 7;
        lastSync = 0;
        resetThresholds(true);
        resetWindow();
        // The history indexes must be exactly 1..11 behind signalIndex. The filters and peak
        // windows assume this spacing, and addSample keeps it by shifting them once per sample.
        sampleIndexPrev = MOD(signalIndex - 1, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev2 = MOD(signalIndex - 2, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev3 = MOD(signalIndex - 3, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev4 = MOD(signalIndex - 4, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev5 = MOD(signalIndex - 5, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev6 = MOD(signalIndex - 6, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev7 = MOD(signalIndex - 7, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev8 = MOD(signalIndex - 8, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev9 = MOD(signalIndex - 9, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev10 = MOD(signalIndex - 10, SAMPLES_BUFFER_SIZE);
        sampleIndexPrev11 = MOD(signalIndex - 11, SAMPLES_BUFFER_SIZE);
        peakIndexPrev = MOD(peakIndex - 1, SAMPLES_BUFFER_SIZE);
        presettleCount = 0;
        // A starting value of 8 suppresses Diff peak detection for the first 8 samples, or until
        // the hold runs down.
        pulseHoldCount = 8;
        lastPulseDirection = 0;
        lastNonZeroPulseLocation = 0;
        lastPulseLength = 0;
        pulseLengthCount = 0;
        // Precomputes four consecutive ring positions starting at dataBufferTail, wrapping at
        // DATA_BUF_SIZE. With a tail of 18 the positions are 18, 19, 0 and 1.
        dataBufferTail1 = dataBufferTail;
        dataBufferTail2 = dataBufferTail1;
        dataBufferTail2++;
        if (dataBufferTail2 >= DATA_BUF_SIZE) {
            dataBufferTail2 = 0;
        }
        dataBufferTail3 = dataBufferTail2;
        dataBufferTail3++;
        if (dataBufferTail3 >= DATA_BUF_SIZE) {
            dataBufferTail3 = 0;
        }
        dataBufferTail4 = dataBufferTail3;
        dataBufferTail4++;
        if (dataBufferTail4 >= DATA_BUF_SIZE) {
            dataBufferTail4 = 0;
        }
        tempSize = 0;
    }

    private void resetThresholds(boolean clearHistory) {
        THRESHOLD_HIGH = THRESHOLD_LIMIT;
        THRESHOLD_LOW = -THRESHOLD_LIMIT;

        fallingEdgeIndex = 0;
        risingEdgeIndex = 0;
        if (clearHistory) {
            for (int i = 0; i < PEAK_LEVELS * 2; ++i) {
                fallingEdges[i] = 0;
                risingEdges[i] = 0;
            }
        }
    }

    private void updateThresholds() {
        // These models and modes never record peaks (updatePeaks returns early), so an adaptive
        // average would be built from empty history. They keep the fixed ±THRESHOLD_LIMIT instead.
        boolean useLimit = (model == DecoderModel.NexusOneWithOldSwiper || timing.getScanMode() == ScanMode.LENGTH ||
                (flags & 0x0008) == 0x0008);
        if (useLimit) {
            THRESHOLD_HIGH = THRESHOLD_LIMIT;
            THRESHOLD_LOW = -THRESHOLD_LIMIT;
        } else {
            THRESHOLD_HIGH = 0;
            THRESHOLD_LOW = 0;
            for (int i = 0; i < PEAK_LEVELS * 2; ++i) {
                THRESHOLD_HIGH += (int) fallingEdges[i];
                THRESHOLD_LOW += (int) risingEdges[i];
            }
            if ((flags & 0x0004) == 0x0004) {
                // Each threshold is a fraction of the average of the 24 stored peaks. With all
                // falling peaks at 2000 the sum is 48000, the average is 2000, and the threshold
                // becomes 1000, or 500 with flag 0x0004. Integer division truncates toward zero,
                // and THRESHOLD_LOW stays negative because it averages minima.
                THRESHOLD_HIGH = THRESHOLD_HIGH / (PEAK_LEVELS * 2) / 4;
                THRESHOLD_LOW = THRESHOLD_LOW / (PEAK_LEVELS * 2) / 4;
            } else {
                THRESHOLD_HIGH = THRESHOLD_HIGH / (PEAK_LEVELS * 2) / 2;
                THRESHOLD_LOW = THRESHOLD_LOW / (PEAK_LEVELS * 2) / 2;
            }
        }
    }

    /**
     * Reset the preamble interval averaging window.
     */
    private void resetWindow() {
        for (int i = 0; i < PEAK_LEVELS * 4; ++i) {
            preambleTimeWindow[i] = 0;
        }
        preambleTimeWindowIndex = 0;
        preambleTimeWindowSum = 0;
        preambleWindowAverage = 0;
    }

    private void updatePeaks() {
        if (model == DecoderModel.NexusOneWithOldSwiper ||
                timing.getScanMode() == ScanMode.LENGTH) {
            return;
        }

        if (edge == Edge.RAISING) {
            // Scans backward over one pulse width from the sample the edge detector is looking at.
            // The scan wraps from 0 to 63, the last slot of the 64-entry ring. If the pulse width
            // is below 1, nothing is scanned and the initial 32767 is stored.
            int i = peakIndex;
            double min = 32767;
            for (int j = 0; j < (int) timing.getPulseWidth(); ++j) {
                if (filteredSamples[i] < min) {
                    min = filteredSamples[i];
                }
                i--;
                if (i < 0) {
                    i = 63;
                }
            }

            // Rising edges record the minimum of the preceding low stretch, and falling edges
            // record the maximum of the preceding high stretch. Each history is a 24-entry ring
            // that updateThresholds averages.
            risingEdges[risingEdgeIndex] = min;
            risingEdgeIndex++;
            if (risingEdgeIndex >= PEAK_LEVELS * 2) {
                risingEdgeIndex = 0;
            }
        } else if (edge == Edge.FALLING) {
            int i = peakIndex;
            double max = -32768;
            for (int j = 0; j < (int) timing.getPulseWidth(); ++j) {
                if (filteredSamples[i] > max) {
                    max = filteredSamples[i];
                }
                i--;
                if (i < 0) {
                    i = 63;
                }
            }

            fallingEdges[fallingEdgeIndex] = max;
            fallingEdgeIndex++;
            if (fallingEdgeIndex >= PEAK_LEVELS * 2) {
                fallingEdgeIndex = 0;
            }
        }
    }

    /**
     * Add one sample and run the decoder on it.
     *
     * @param s new sample
     * @return whether the decoded data is ready
     */
    final boolean addSample(short s) {
        samples[signalIndex] = s;
        if (model == DecoderModel.NORMAL) {
            if ((flags & 0x0002) == 0x0002) {
                if ((flags & 0x0020) == 0x0020) {
                    // This is an 8th-order IIR filter. B1..B9 weight the current and previous
                    // eight raw samples, and A2..A9 weight the previous eight outputs. It depends
                    // on the sampleIndexPrev indexes still pointing at the previous samples, so
                    // the index shift must stay at the end of this method.
                    filteredSamples[signalIndex] = (
                            FILTER_7K_B1 * samples[signalIndex]
                                    + FILTER_7K_B2 * samples[sampleIndexPrev]
                                    + FILTER_7K_B3 * samples[sampleIndexPrev2]
                                    + FILTER_7K_B4 * samples[sampleIndexPrev3]
                                    + FILTER_7K_B5 * samples[sampleIndexPrev4]
                                    + FILTER_7K_B6 * samples[sampleIndexPrev5]
                                    + FILTER_7K_B7 * samples[sampleIndexPrev6]
                                    + FILTER_7K_B8 * samples[sampleIndexPrev7]
                                    + FILTER_7K_B9 * samples[sampleIndexPrev8]
                                    - (
                                    FILTER_7K_A2 * filteredSamples[sampleIndexPrev]
                                            + FILTER_7K_A3 * filteredSamples[sampleIndexPrev2]
                                            + FILTER_7K_A4 * filteredSamples[sampleIndexPrev3]
                                            + FILTER_7K_A5 * filteredSamples[sampleIndexPrev4]
                                            + FILTER_7K_A6 * filteredSamples[sampleIndexPrev5]
                                            + FILTER_7K_A7 * filteredSamples[sampleIndexPrev6]
                                            + FILTER_7K_A8 * filteredSamples[sampleIndexPrev7]
                                            + FILTER_7K_A9 * filteredSamples[sampleIndexPrev8]
                            )
                    );
                } else {
                    // The coefficient set depends on the sample rate. Rates below 6000 use the
                    // FILTER_ set and higher rates use FILTER_HIGH_RATE_, unless flag 0x0020
                    // selects the 7K set.
                    if (this.sampleRate < 6000) {
                        filteredSamples[signalIndex] = (
                                FILTER_B1 * samples[signalIndex]
                                        + FILTER_B2 * samples[sampleIndexPrev]
                                        + FILTER_B3 * samples[sampleIndexPrev2]
                                        + FILTER_B4 * samples[sampleIndexPrev3]
                                        + FILTER_B5 * samples[sampleIndexPrev4]
                                        + FILTER_B6 * samples[sampleIndexPrev5]
                                        + FILTER_B7 * samples[sampleIndexPrev6]
                                        + FILTER_B8 * samples[sampleIndexPrev7]
                                        + FILTER_B9 * samples[sampleIndexPrev8]
                                        - (
                                        FILTER_A2 * filteredSamples[sampleIndexPrev]
                                                + FILTER_A3 * filteredSamples[sampleIndexPrev2]
                                                + FILTER_A4 * filteredSamples[sampleIndexPrev3]
                                                + FILTER_A5 * filteredSamples[sampleIndexPrev4]
                                                + FILTER_A6 * filteredSamples[sampleIndexPrev5]
                                                + FILTER_A7 * filteredSamples[sampleIndexPrev6]
                                                + FILTER_A8 * filteredSamples[sampleIndexPrev7]
                                                + FILTER_A9 * filteredSamples[sampleIndexPrev8]
                                )
                        );
                    } else {
                        filteredSamples[signalIndex] = (
                                FILTER_HIGH_RATE_B1 * samples[signalIndex]
                                        + FILTER_HIGH_RATE_B2 * samples[sampleIndexPrev]
                                        + FILTER_HIGH_RATE_B3 * samples[sampleIndexPrev2]
                                        + FILTER_HIGH_RATE_B4 * samples[sampleIndexPrev3]
                                        + FILTER_HIGH_RATE_B5 * samples[sampleIndexPrev4]
                                        + FILTER_HIGH_RATE_B6 * samples[sampleIndexPrev5]
                                        + FILTER_HIGH_RATE_B7 * samples[sampleIndexPrev6]
                                        + FILTER_HIGH_RATE_B8 * samples[sampleIndexPrev7]
                                        + FILTER_HIGH_RATE_B9 * samples[sampleIndexPrev8]
                                        - (FILTER_HIGH_RATE_A2 * filteredSamples[sampleIndexPrev]
                                        + FILTER_HIGH_RATE_A3 * filteredSamples[sampleIndexPrev2]
                                        + FILTER_HIGH_RATE_A4 * filteredSamples[sampleIndexPrev3]
                                        + FILTER_HIGH_RATE_A5 * filteredSamples[sampleIndexPrev4]
                                        + FILTER_HIGH_RATE_A6 * filteredSamples[sampleIndexPrev5]
                                        + FILTER_HIGH_RATE_A7 * filteredSamples[sampleIndexPrev6]
                                        + FILTER_HIGH_RATE_A8 * filteredSamples[sampleIndexPrev7]
                                        + FILTER_HIGH_RATE_A9 * filteredSamples[sampleIndexPrev8]));
                    }
                }
            } else {
                // Flag 0x0001 forces raw samples. In IDLE, raw samples pass through until a
                // preamble arms presettleCount. From then on the filter keeps running for
                // PRESETTLE_SAMPLES samples, even if the state falls back to IDLE, so the filter
                // history can settle.
                if ((timing.getState() == DecoderState.IDLE && presettleCount == 0) || (flags & 0x0001) == 0x0001) {
                    filteredSamples[signalIndex] = samples[signalIndex];
                } else {
                    if ((flags & 0x0020) == 0x0020) {
                        filteredSamples[signalIndex] = (
                                FILTER_7K_B1 * samples[signalIndex]
                                        + FILTER_7K_B2 * samples[sampleIndexPrev]
                                        + FILTER_7K_B3 * samples[sampleIndexPrev2]
                                        + FILTER_7K_B4 * samples[sampleIndexPrev3]
                                        + FILTER_7K_B5 * samples[sampleIndexPrev4]
                                        + FILTER_7K_B6 * samples[sampleIndexPrev5]
                                        + FILTER_7K_B7 * samples[sampleIndexPrev6]
                                        + FILTER_7K_B8 * samples[sampleIndexPrev7]
                                        + FILTER_7K_B9 * samples[sampleIndexPrev8]
                                        - (
                                        FILTER_7K_A2 * filteredSamples[sampleIndexPrev]
                                                + FILTER_7K_A3 * filteredSamples[sampleIndexPrev2]
                                                + FILTER_7K_A4 * filteredSamples[sampleIndexPrev3]
                                                + FILTER_7K_A5 * filteredSamples[sampleIndexPrev4]
                                                + FILTER_7K_A6 * filteredSamples[sampleIndexPrev5]
                                                + FILTER_7K_A7 * filteredSamples[sampleIndexPrev6]
                                                + FILTER_7K_A8 * filteredSamples[sampleIndexPrev7]
                                                + FILTER_7K_A9 * filteredSamples[sampleIndexPrev8]
                                )
                        );
                    } else {
                        if (this.sampleRate < 6000) {
                            filteredSamples[signalIndex] = (
                                    FILTER_B1 * samples[signalIndex]
                                            + FILTER_B2 * samples[sampleIndexPrev]
                                            + FILTER_B3 * samples[sampleIndexPrev2]
                                            + FILTER_B4 * samples[sampleIndexPrev3]
                                            + FILTER_B5 * samples[sampleIndexPrev4]
                                            + FILTER_B6 * samples[sampleIndexPrev5]
                                            + FILTER_B7 * samples[sampleIndexPrev6]
                                            + FILTER_B8 * samples[sampleIndexPrev7]
                                            + FILTER_B9 * samples[sampleIndexPrev8]
                                            - (
                                            FILTER_A2 * filteredSamples[sampleIndexPrev]
                                                    + FILTER_A3 * filteredSamples[sampleIndexPrev2]
                                                    + FILTER_A4 * filteredSamples[sampleIndexPrev3]
                                                    + FILTER_A5 * filteredSamples[sampleIndexPrev4]
                                                    + FILTER_A6 * filteredSamples[sampleIndexPrev5]
                                                    + FILTER_A7 * filteredSamples[sampleIndexPrev6]
                                                    + FILTER_A8 * filteredSamples[sampleIndexPrev7]
                                                    + FILTER_A9 * filteredSamples[sampleIndexPrev8]
                                    )
                            );
                        } else {
                            filteredSamples[signalIndex] = (
                                    FILTER_HIGH_RATE_B1 * samples[signalIndex]
                                            + FILTER_HIGH_RATE_B2 * samples[sampleIndexPrev]
                                            + FILTER_HIGH_RATE_B3 * samples[sampleIndexPrev2]
                                            + FILTER_HIGH_RATE_B4 * samples[sampleIndexPrev3]
                                            + FILTER_HIGH_RATE_B5 * samples[sampleIndexPrev4]
                                            + FILTER_HIGH_RATE_B6 * samples[sampleIndexPrev5]
                                            + FILTER_HIGH_RATE_B7 * samples[sampleIndexPrev6]
                                            + FILTER_HIGH_RATE_B8 * samples[sampleIndexPrev7]
                                            + FILTER_HIGH_RATE_B9 * samples[sampleIndexPrev8]
                                            - (FILTER_HIGH_RATE_A2 * filteredSamples[sampleIndexPrev]
                                            + FILTER_HIGH_RATE_A3 * filteredSamples[sampleIndexPrev2]
                                            + FILTER_HIGH_RATE_A4 * filteredSamples[sampleIndexPrev3]
                                            + FILTER_HIGH_RATE_A5 * filteredSamples[sampleIndexPrev4]
                                            + FILTER_HIGH_RATE_A6 * filteredSamples[sampleIndexPrev5]
                                            + FILTER_HIGH_RATE_A7 * filteredSamples[sampleIndexPrev6]
                                            + FILTER_HIGH_RATE_A8 * filteredSamples[sampleIndexPrev7]
                                            + FILTER_HIGH_RATE_A9 * filteredSamples[sampleIndexPrev8]));
                        }
                    }

                    if (presettleCount > 0) {
                        presettleCount--;
                    }
                }
            }

            // Hysteresis: a sample sets the level only when it crosses a threshold, and values in
            // between keep the previous level. A low threshold of 0 equal to the high threshold
            // means every sample sets a level.
            if (filteredSamples[signalIndex] >= THRESHOLD_HIGH) {
                levels[signalIndex] = 32767;
            } else if (filteredSamples[signalIndex] <= THRESHOLD_LOW) {
                levels[signalIndex] = -32768;
            } else {
                levels[signalIndex] = levels[sampleIndexPrev];
            }

            // Removes a one-sample spike, such as low-high-low becoming low-low-low, at rates
            // below 6000. Flag 0x0010 turns this off.
            if (sampleRate < 6000 && (flags & 0x0010) != 0x0010) {
                if (levels[sampleIndexPrev2] <= -32768
                        && levels[sampleIndexPrev] >= 32767
                        && levels[signalIndex] <= -32768) {
                    levels[sampleIndexPrev] = -32768;
                } else if (levels[sampleIndexPrev2] >= 32767
                        && levels[sampleIndexPrev] <= -32768
                        && levels[signalIndex] >= 32767) {
                    levels[sampleIndexPrev] = 32767;
                }
            }

            // At rates below 5000, a two-sample spike is also flattened, so low-high-high-low
            // becomes all low.
            if (sampleRate < 5000) {
                if (levels[sampleIndexPrev3] <= -32768
                        && levels[sampleIndexPrev2] >= 32767
                        && levels[sampleIndexPrev] >= 32767
                        && levels[signalIndex] <= -32768) {
                    levels[sampleIndexPrev] = -32768;
                    levels[sampleIndexPrev2] = -32768;
                } else if (levels[sampleIndexPrev3] >= 32767
                        && levels[sampleIndexPrev2] <= -32768
                        && levels[sampleIndexPrev] <= -32768
                        && levels[signalIndex] >= 32767) {
                    levels[sampleIndexPrev] = 32767;
                    levels[sampleIndexPrev2] = 32767;
                }
            }
        } else if (model == DecoderModel.MOTOROLA) {
            filteredSamples[signalIndex] = samples[signalIndex];
            if (holdPulseLevel == 0) {
                // A peak is a sample at sampleIndexPrev5 that is the largest in the 11-sample
                // window from sampleIndexPrev10 up to the current sample and is at least
                // MOTOROLA_LENGTH. Because the peak sits five samples back, levels here trail the
                // input by five samples.
                if (filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev9]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev10]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev8]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev7]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev6]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[signalIndex]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev2]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev3]
                        && filteredSamples[sampleIndexPrev5] >= filteredSamples[sampleIndexPrev4]
                        && filteredSamples[sampleIndexPrev5] >= MOTOROLA_LENGTH) {
                    if (filteredSamples[sampleIndexPrev5] > 0 || filteredSamples[sampleIndexPrev4] > 0) {
                        // A peak 15 to 17 samples after the last toggle does not toggle the level
                        // again. Only peaks outside that gap flip it.
                        if (sampleCount - lastSync > 14 && sampleCount - lastSync < 18) {
                            levels[sampleIndexPrev5] = levels[sampleIndexPrev6];
                        } else {
                            // Toggle the level on a peak
                            if (levels[sampleIndexPrev6] >= 0) {
                                levels[sampleIndexPrev5] = -32768;
                            } else {
                                levels[sampleIndexPrev5] = 32767;
                            }
                            // After a toggle, the next 7 samples only copy the level forward and
                            // are not tested for peaks.
                            holdPulseLevel = 7;
                            lastSync = sampleCount;
                        }
                    } else {
                        levels[sampleIndexPrev5] = levels[sampleIndexPrev6];
                    }
                } else {
                    levels[sampleIndexPrev5] = levels[sampleIndexPrev6];
                }
            } else {
                levels[sampleIndexPrev5] = levels[sampleIndexPrev6];
                if (holdPulseLevel > 0) {
                    holdPulseLevel--;
                }
            }
        } else if (model == DecoderModel.NexusOneWithOldSwiper) {
            // Raw samples are de-glitched in newSamples first. Because that rewrites
            // sampleIndexPrev and sampleIndexPrev2, filtering and levels work three samples back,
            // reading only from sampleIndexPrev3 and older, which this step no longer changes.
            newSamples[signalIndex] = samples[signalIndex];
            if (newSamples[sampleIndexPrev2] <= -32768
                    && newSamples[sampleIndexPrev] >= 32767
                    && newSamples[signalIndex] <= -32768) {
                newSamples[sampleIndexPrev] = -32768;
            } else if (newSamples[sampleIndexPrev2] >= 32767
                    && newSamples[sampleIndexPrev] <= -32768
                    && newSamples[signalIndex] >= 32767) {
                newSamples[sampleIndexPrev] = 32767;
            }
            if (newSamples[sampleIndexPrev3] <= -32768
                    && newSamples[sampleIndexPrev2] >= 32767
                    && newSamples[sampleIndexPrev] >= 32767
                    && newSamples[signalIndex] <= -32768) {
                newSamples[sampleIndexPrev] = -32768;
                newSamples[sampleIndexPrev2] = -32768;
            } else if (newSamples[sampleIndexPrev3] >= 32767
                    && newSamples[sampleIndexPrev2] <= -32768
                    && newSamples[sampleIndexPrev] <= -32768
                    && newSamples[signalIndex] >= 32767) {
                newSamples[sampleIndexPrev] = 32767;
                newSamples[sampleIndexPrev2] = 32767;
            }

            filteredSamples[sampleIndexPrev3] = FILTER_B1 * newSamples[sampleIndexPrev3]
                    + FILTER_B2 * newSamples[sampleIndexPrev4]
                    + FILTER_B3 * newSamples[sampleIndexPrev5]
                    + FILTER_B4 * newSamples[sampleIndexPrev6]
                    + FILTER_B5 * newSamples[sampleIndexPrev7]
                    + FILTER_B6 * newSamples[sampleIndexPrev8]
                    + FILTER_B7 * newSamples[sampleIndexPrev9]
                    + FILTER_B8 * newSamples[sampleIndexPrev10]
                    + FILTER_B9 * newSamples[sampleIndexPrev11]
                    - (FILTER_A2 * filteredSamples[sampleIndexPrev4]
                    + FILTER_A3 * filteredSamples[sampleIndexPrev5]
                    + FILTER_A4 * filteredSamples[sampleIndexPrev6]
                    + FILTER_A5 * filteredSamples[sampleIndexPrev7]
                    + FILTER_A6 * filteredSamples[sampleIndexPrev8]
                    + FILTER_A7 * filteredSamples[sampleIndexPrev9]
                    + FILTER_A8 * filteredSamples[sampleIndexPrev10]
                    + FILTER_A9 * filteredSamples[sampleIndexPrev11]);

            if (filteredSamples[sampleIndexPrev3] >= THRESHOLD_HIGH) {
                levels[sampleIndexPrev3] = 32767;
            } else if (filteredSamples[sampleIndexPrev3] <= THRESHOLD_LOW) {
                levels[sampleIndexPrev3] = -32768;
            } else {
                levels[sampleIndexPrev3] = levels[sampleIndexPrev4];
            }

            // Applies the same one- and two-sample spike removal to levels, shifted three samples
            // back to match the delayed filter output.
            if (levels[sampleIndexPrev5] <= -32768
                    && levels[sampleIndexPrev4] >= 32767
                    && levels[sampleIndexPrev3] <= -32768) {
                levels[sampleIndexPrev4] = -32768;
            } else if (levels[sampleIndexPrev5] >= 32767
                    && levels[sampleIndexPrev4] <= -32768
                    && levels[sampleIndexPrev3] >= 32767) {
                levels[sampleIndexPrev4] = 32767;
            }
            if (levels[sampleIndexPrev6] <= -32768
                    && levels[sampleIndexPrev5] >= 32767
                    && levels[sampleIndexPrev4] >= 32767
                    && levels[sampleIndexPrev3] <= -32768) {
                levels[sampleIndexPrev4] = -32768;
                levels[sampleIndexPrev5] = -32768;
            } else if (levels[sampleIndexPrev6] >= 32767
                    && levels[sampleIndexPrev5] <= -32768
                    && levels[sampleIndexPrev4] <= -32768
                    && levels[sampleIndexPrev3] >= 32767) {
                levels[sampleIndexPrev4] = 32767;
                levels[sampleIndexPrev5] = 32767;
            }
        } else if (model == DecoderModel.DiffNew2K) {
            filteredSamples[signalIndex] = (
                    FILTER_NEW2K_B1 * samples[signalIndex]
                            + FILTER_NEW2K_B2 * samples[sampleIndexPrev]
                            + FILTER_NEW2K_B3 * samples[sampleIndexPrev2]
                            + FILTER_NEW2K_B4 * samples[sampleIndexPrev3]
                            + FILTER_NEW2K_B5 * samples[sampleIndexPrev4]
                            + FILTER_NEW2K_B6 * samples[sampleIndexPrev5]
                            + FILTER_NEW2K_B7 * samples[sampleIndexPrev6]
                            + FILTER_NEW2K_B8 * samples[sampleIndexPrev7]
                            + FILTER_NEW2K_B9 * samples[sampleIndexPrev8]
                            - (FILTER_NEW2K_A2 * filteredSamples[sampleIndexPrev]
                            + FILTER_NEW2K_A3 * filteredSamples[sampleIndexPrev2]
                            + FILTER_NEW2K_A4 * filteredSamples[sampleIndexPrev3]
                            + FILTER_NEW2K_A5 * filteredSamples[sampleIndexPrev4]
                            + FILTER_NEW2K_A6 * filteredSamples[sampleIndexPrev5]
                            + FILTER_NEW2K_A7 * filteredSamples[sampleIndexPrev6]
                            + FILTER_NEW2K_A8 * filteredSamples[sampleIndexPrev7]
                            + FILTER_NEW2K_A9 * filteredSamples[sampleIndexPrev8]));

            // The change over two samples, clipped to an int. The absolute value of this change
            // drives peak picking.
            diffs[signalIndex] = (int) (filteredSamples[signalIndex] - filteredSamples[sampleIndexPrev2]);

            absDiffs[signalIndex] = Math.abs(diffs[signalIndex]);

            peaks[sampleIndexPrev5] = 0;
            if (pulseHoldCount == 0) {
                // A peak is a sample at sampleIndexPrev5 whose absolute change is at least
                // NEW2K_LO_THRESHOLD and is no smaller than its neighbours at offsets 5 to 10.
                // After a hit, NEW2K_HOLD samples are skipped.
                if ((absDiffs[sampleIndexPrev5] >= NEW2K_LO_THRESHOLD
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev8] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev9] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev10] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev2] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[signalIndex] >= 0)) {
                    peaks[sampleIndexPrev5] = 1;
                    pulseHoldCount = NEW2K_HOLD;
                }
            }

            if (pulseHoldCount > 0) {
                pulseHoldCount--;
            }

            // The peak keeps the sign of its difference, which gives the direction of the pulse.
            signedPeaks[sampleIndexPrev5] = peaks[sampleIndexPrev5] * diffs[sampleIndexPrev5];
            // Slot signalIndex-31 is cleared just before the 64-entry ring reuses it. Together
            // with the read at signalIndex-30, this keeps stale pulses from a previous pass out of
            // levels.
            pulses[MOD(signalIndex - 31, SAMPLES_BUFFER_SIZE)] = 0;

            pulseLengthCount = sampleCount - lastPulseLength;
            // When two peaks of the same sign arrive within PEAK_LEVELS*2+6 = 30 samples, the
            // earlier one is erased so only the later one stands. This has an effect only while
            // the earlier one has not yet reached the read position, which is 25 samples behind
            // where it was written.
            if (signedPeaks[sampleIndexPrev5] > 0) {
                pulses[sampleIndexPrev5] = signedPeaks[sampleIndexPrev5];
                if (lastPulseDirection > 0 && pulseLengthCount <= PEAK_LEVELS * 2 + 6) {
                    pulses[lastNonZeroPulseLocation] = 0;
                }
                lastPulseDirection = pulses[sampleIndexPrev5];
                lastNonZeroPulseLocation = sampleIndexPrev5;
                lastPulseLength = sampleCount;
            } else if (signedPeaks[sampleIndexPrev5] < 0) {
                pulses[sampleIndexPrev5] = signedPeaks[sampleIndexPrev5];
                if (lastPulseDirection < 0 && pulseLengthCount <= PEAK_LEVELS * 2 + 6) {
                    pulses[lastNonZeroPulseLocation] = 0;
                }
                lastPulseDirection = pulses[sampleIndexPrev5];
                lastNonZeroPulseLocation = sampleIndexPrev5;
                lastPulseLength = sampleCount;
            }
            // After more than 30 quiet samples, direction memory is dropped, so the next peak of
            // either sign is never treated as a repeat.
            if (pulseLengthCount > PEAK_LEVELS * 2 + 6) {
                lastPulseDirection = 0;
            }

            // Levels follow pulses 30 samples late. This gives the same-sign cancellation above
            // time to act before a pulse turns into a level change.
            if (pulses[MOD(signalIndex - 30, SAMPLES_BUFFER_SIZE)] > 0) {
                levels[signalIndex] = 32767;
            } else if (pulses[MOD(signalIndex - 30, SAMPLES_BUFFER_SIZE)] < 0) {
                levels[signalIndex] = -32768;
            } else {
                levels[signalIndex] = levels[sampleIndexPrev];
            }
        } else if (model == DecoderModel.DiffNew4K) {
            filteredSamples[signalIndex] = (
                    FILTER_NEW4K_B1 * samples[signalIndex]
                            + FILTER_NEW4K_B2 * samples[sampleIndexPrev]
                            + FILTER_NEW4K_B3 * samples[sampleIndexPrev2]
                            + FILTER_NEW4K_B4 * samples[sampleIndexPrev3]
                            + FILTER_NEW4K_B5 * samples[sampleIndexPrev4]
                            + FILTER_NEW4K_B6 * samples[sampleIndexPrev5]
                            + FILTER_NEW4K_B7 * samples[sampleIndexPrev6]
                            + FILTER_NEW4K_B8 * samples[sampleIndexPrev7]
                            + FILTER_NEW4K_B9 * samples[sampleIndexPrev8]
                            - (FILTER_NEW4K_A2 * filteredSamples[sampleIndexPrev]
                            + FILTER_NEW4K_A3 * filteredSamples[sampleIndexPrev2]
                            + FILTER_NEW4K_A4 * filteredSamples[sampleIndexPrev3]
                            + FILTER_NEW4K_A5 * filteredSamples[sampleIndexPrev4]
                            + FILTER_NEW4K_A6 * filteredSamples[sampleIndexPrev5]
                            + FILTER_NEW4K_A7 * filteredSamples[sampleIndexPrev6]
                            + FILTER_NEW4K_A8 * filteredSamples[sampleIndexPrev7]
                            + FILTER_NEW4K_A9 * filteredSamples[sampleIndexPrev8]));

            // Same scheme as DiffNew2K, but the difference spans three samples and the peak window
            // checks offsets 2, 3, 7 and 8 with a hold of NEW4K_HOLD.
            diffs[signalIndex] = (int) (filteredSamples[signalIndex] - filteredSamples[sampleIndexPrev3]);

            absDiffs[signalIndex] = Math.abs(diffs[signalIndex]);

            peaks[sampleIndexPrev5] = 0;
            if (pulseHoldCount == 0) {
                if ((absDiffs[sampleIndexPrev5] >= NEW4K_LO_THRESHOLD
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev7] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev8] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev3] >= 0
                        && absDiffs[sampleIndexPrev5] - absDiffs[sampleIndexPrev2] >= 0)) {
                    peaks[sampleIndexPrev5] = 1;
                    pulseHoldCount = NEW4K_HOLD;
                }
            }

            if (pulseHoldCount > 0) {
                pulseHoldCount--;
            }

            signedPeaks[sampleIndexPrev5] = peaks[sampleIndexPrev5] * diffs[sampleIndexPrev5];
            pulses[MOD(signalIndex - 31, SAMPLES_BUFFER_SIZE)] = 0;

            pulseLengthCount = sampleCount - lastPulseLength;
            if (signedPeaks[sampleIndexPrev5] > 0) {
                pulses[sampleIndexPrev5] = signedPeaks[sampleIndexPrev5];
                if (lastPulseDirection > 0 && pulseLengthCount <= PEAK_LEVELS * 2 + 6) {
                    pulses[lastNonZeroPulseLocation] = 0;
                }
                lastPulseDirection = pulses[sampleIndexPrev5];
                lastNonZeroPulseLocation = sampleIndexPrev5;
                lastPulseLength = sampleCount;
            } else if (signedPeaks[sampleIndexPrev5] < 0) {
                pulses[sampleIndexPrev5] = signedPeaks[sampleIndexPrev5];
                if (lastPulseDirection < 0 && pulseLengthCount <= PEAK_LEVELS * 2 + 6) {
                    pulses[lastNonZeroPulseLocation] = 0;
                }
                lastPulseDirection = pulses[sampleIndexPrev5];
                lastNonZeroPulseLocation = sampleIndexPrev5;
                lastPulseLength = sampleCount;
            }
            if (pulseLengthCount > PEAK_LEVELS * 2 + 6) {
                lastPulseDirection = 0;
            }

            if (pulses[MOD(signalIndex - 30, SAMPLES_BUFFER_SIZE)] > 0) {
                levels[signalIndex] = 32767;
            } else if (pulses[MOD(signalIndex - 30, SAMPLES_BUFFER_SIZE)] < 0) {
                levels[signalIndex] = -32768;
            } else {
                levels[signalIndex] = levels[sampleIndexPrev];
            }
        }

        // Detect edge
        if (levels[peakIndex] > levels[peakIndexPrev]) {
            edge = Edge.RAISING;
        } else if (levels[peakIndex] < levels[peakIndexPrev]) {
            edge = Edge.FALLING;
        } else {
            edge = Edge.NO_EDGE;
        }

        // Only alternating edges measure an interval. time is the number of samples since the
        // previous edge, cast from the long counter.
        if ((edge == Edge.RAISING && lastEdge == Edge.FALLING)
                || (edge == Edge.FALLING && lastEdge == Edge.RAISING)
                ) {
            time = (int) (sampleCount - lastEdgeCount);
            timeoutCounter = 0;
            if (timing.getState() == DecoderState.IDLE) {
                // Entry into the preamble needs two consecutive short intervals whose sum is a
                // long one, which is one full period made of two half periods. Thresholds and the
                // window are cleared for the new preamble.
                if (isLongPulse(time + lastTime) && isShortPulse(time) && isShortPulse(lastTime)) {
                    timing.setState(DecoderState.PREAMBLE);
                    preambleCount = 0;
                    resetThresholds(true);
                    resetWindow();
                    presettleCount = PRESETTLE_SAMPLES;
                } else {
                    resetThresholds(false);
                }
            } else if (timing.getState() == DecoderState.PREAMBLE) {
                // bitLossSync holds when the last two intervals together are longer than a long
                // pulse but no longer than the spacing minimum.
                boolean bitLossSync = ((time + lastTime >= timing.getLongMax()) && (time + lastTime <= timing.getSpaceMin()));
                // Leaving the preamble needs at least 48 counted intervals, which also guarantees
                // the 48-slot window is full so its average is not diluted by empty zeros. The
                // average must also lie within the timing's data range.
                if (bitLossSync
                        && isLongPulse(time)
                        && isShortPulse(lastTime)
                        && preambleCount >= PEAK_LEVELS * 4
                        && preambleWindowAverage >= timing.getDataMin()
                        && preambleWindowAverage <= timing.getDataMax()) {
                    // lastBit starts at 1, so the first emitted one decodes as 0. With lastBit at
                    // 2, emitBit would only ever produce 2.
                    lastBit = 1;
                    timing.setState(DecoderState.DATA);
                    updateThresholds();
                    for (int i = 0; i < DATA_BUF_SIZE; ++i) {
                        dataIndexes[i] = 0;
                    }
                    dataBufferHead = 0;
                    dataBufferTail = 0;
                } else if (isLongPulse(time + lastTime)) {
                    preambleCount++;

                    updatePeaks();
                    // fallingEdgeIndex cycles through 0..23, so thresholds are recomputed once
                    // each time the falling-peak ring reaches 21 filled slots after a wrap, not on
                    // every edge.
                    if (fallingEdgeIndex == PEAK_LEVELS + 9) {
                        updateThresholds();
                    }

                    // Intervals outside the expected half-bit range count as outliers
                    int tempTime = time;
                    // Accepted half-periods run from 0.35 to 0.65 of the pulse width, widened so
                    // the range covers at least width±2. For a width of 20 this gives 7 and 13,
                    // and max is raised to 22, so the range is [7, 22].
                    int min = (int) (timing.getPulseWidth() * PREAMBLE_WINDOW_LOWER / 2);
                    int max = (int) (timing.getPulseWidth() * PREAMBLE_WINDOW_UPPER / 2);
                    int width = (int) timing.getPulseWidth();
                    if (min > width - PREAMBLE_MARGIN) {
                        min = width - PREAMBLE_MARGIN;
                    }
                    if (max < width + PREAMBLE_MARGIN) {
                        max = width + PREAMBLE_MARGIN;
                    }
                    if ((tempTime < min) || (tempTime > max)) {
                        // An outlier is stored as 9999 so that it drives the window average out of
                        // the data range for the next 48 intervals, blocking the move to DATA.
                        tempTime = 9999;
                    }

                    // This is a running sum over a 48-slot ring. The oldest value is subtracted
                    // before the newest is added, and the average always divides by 48.
                    preambleTimeWindowSum -= preambleTimeWindow[preambleTimeWindowIndex];
                    preambleTimeWindowSum += tempTime;
                    preambleTimeWindow[preambleTimeWindowIndex] = tempTime;
                    preambleWindowAverage = (double) preambleTimeWindowSum / (double) (PEAK_LEVELS * 4);
                    preambleTimeWindowIndex++;
                    if (preambleTimeWindowIndex >= PEAK_LEVELS * 4) {
                        preambleTimeWindowIndex = 0;
                    }
                } else {
                    // Any pair of intervals that does not form a full period drops the preamble
                    // back to IDLE.
                    timing.setState(DecoderState.IDLE);
                    resetThresholds(false);
                }
            } else if (timing.getState() == DecoderState.DATA) {
                // Each interval is written at the head of a 20-slot ring. Decoding reads the four
                // oldest pending intervals through dataBufferTail1..4.
                dataIndexes[dataBufferHead] = time;
                dataBufferTail1 = dataBufferTail;
                dataBufferTail2 = dataBufferTail1;
                dataBufferTail2++;
                if (dataBufferTail2 >= DATA_BUF_SIZE) {
                    dataBufferTail2 = 0;
                }
                dataBufferTail3 = dataBufferTail2;
                dataBufferTail3++;
                if (dataBufferTail3 >= DATA_BUF_SIZE) {
                    dataBufferTail3 = 0;
                }
                dataBufferTail4 = dataBufferTail3;
                dataBufferTail4++;
                if (dataBufferTail4 >= DATA_BUF_SIZE) {
                    dataBufferTail4 = 0;
                }

                if (dataBufferHead < dataBufferTail) {
                    // Pending count is (head - tail) modulo 20, taken before the head advances, so
                    // the interval just written is not counted yet.
                    tempSize = dataBufferHead + DATA_BUF_SIZE - dataBufferTail;
                } else {
                    tempSize = dataBufferHead - dataBufferTail;
                }

                // Decoding waits for at least 5 pending intervals so that all four tails read real
                // data.
                if (tempSize >= 5) {
                    // Each pattern consumes as many intervals as it tests: a 0 consumes two and a
                    // 1 consumes one. So 0,0 consumes four, 0,1 and 1,0 consume three, and 1,1
                    // consumes two. Changing a pattern's test without matching its emitted bits
                    // would misalign the tail.
                    if (isSpacing(dataIndexes[dataBufferTail1] + dataIndexes[dataBufferTail2] + dataIndexes[dataBufferTail3] + dataIndexes[dataBufferTail4])) {
                        emitBit(0);
                        emitBit(0);
                    } else if (isSpacing(dataIndexes[dataBufferTail1] + dataIndexes[dataBufferTail2] + dataIndexes[dataBufferTail3])
                            && isWithinScaled(dataIndexes[dataBufferTail1], BIT_MIN_LOWER, BIT_MIN_UPPER)
                            && isWithinScaled(dataIndexes[dataBufferTail2], BIT_MIN_LOWER, BIT_MIN_UPPER)
                            && isWithinScaled(dataIndexes[dataBufferTail3], BIT_MAX_LOWER, BIT_MAX_UPPER))
                    {
                        emitBit(0);
                        emitBit(1);
                    } else if (isSpacing(dataIndexes[dataBufferTail1] + dataIndexes[dataBufferTail2] + dataIndexes[dataBufferTail3])
                            && isWithinScaled(dataIndexes[dataBufferTail1], BIT_MAX_LOWER, BIT_MAX_UPPER)
                            && isWithinScaled(dataIndexes[dataBufferTail2], BIT_MIN_LOWER, BIT_MIN_UPPER)
                            && isWithinScaled(dataIndexes[dataBufferTail3], BIT_MIN_LOWER, BIT_MIN_UPPER))
                    {
                        emitBit(1);
                        emitBit(0);
                    } else if (isSpacing(dataIndexes[dataBufferTail1] + dataIndexes[dataBufferTail2])
                            && isWithinScaled(dataIndexes[dataBufferTail1], BIT_MAX_LOWER, BIT_MAX_UPPER)
                            && isWithinScaled(dataIndexes[dataBufferTail2], BIT_MAX_LOWER, BIT_MAX_UPPER))
                    {
                        emitBit(1);
                        emitBit(1);
                    } else if (isLongPulse(dataIndexes[dataBufferTail1] + dataIndexes[dataBufferTail2])) {
                        emitBit(0);
                    } else if (isLongPulse(dataIndexes[dataBufferTail1])) {
                        emitBit(1);
                    } else if (isWithinScaled(dataIndexes[dataBufferTail1], BIT_MAX2_LOWER, BIT_MAX2_UPPER)) {
                        emitBit(1);
                    } else if (isLongPulse(dataIndexes[dataBufferTail2] + dataIndexes[dataBufferTail3])) {
                        emitBit(1);
                        emitBit(0);
                    } else if (isWithinScaled(dataIndexes[dataBufferTail2], BIT_MAX2_LOWER, BIT_MAX2_UPPER)) {
                        emitBit(1);
                        emitBit(1);
                    } else {
                        timing.setState(DecoderState.IDLE);
                        resetThresholds(false);
                    }
                }

                dataBufferHead++;
                if (dataBufferHead >= DATA_BUF_SIZE) {
                    dataBufferHead = 0;
                }

                updatePeaks();
                if (fallingEdgeIndex == PEAK_LEVELS + 9) {
                    updateThresholds();
                }
            }
            lastEdgeCount = sampleCount;
            lastEdge = edge;
            lastTime = time;
        } else if (edge != Edge.NO_EDGE && lastEdge == Edge.NO_EDGE) {
            lastEdgeCount = sampleCount;
            lastEdge = edge;
            lastTime = 99999;
            timing.setState(DecoderState.IDLE);
            resetThresholds(false);
        }

        timeoutCounter++;
        // The counter is cleared on every alternating edge. If no such edge arrives within
        // timeoutLimit samples, the decoder returns to IDLE.
        if (timeoutCounter > timing.timeoutLimit) {
            timeoutCounter = 0;
            timing.setState(DecoderState.IDLE);
            resetThresholds(false);
        }
        // Update array index
        sampleIndexPrev11 = sampleIndexPrev10;
        sampleIndexPrev10 = sampleIndexPrev9;
        sampleIndexPrev9 = sampleIndexPrev8;
        sampleIndexPrev8 = sampleIndexPrev7;
        sampleIndexPrev7 = sampleIndexPrev6;
        sampleIndexPrev6 = sampleIndexPrev5;
        sampleIndexPrev5 = sampleIndexPrev4;
        sampleIndexPrev4 = sampleIndexPrev3;
        sampleIndexPrev3 = sampleIndexPrev2;
        sampleIndexPrev2 = sampleIndexPrev;
        sampleIndexPrev = signalIndex;
        if (signalIndex < SAMPLES_BUFFER_SIZE - 1) {
            signalIndex++;
        } else {
            signalIndex = 0;
        }

        peakIndexPrev = peakIndex;
        peakIndex++;
        if (peakIndex >= SAMPLES_BUFFER_SIZE) {
            peakIndex = 0;
        }

        sampleCount++;
        return timing.ready;
    }

    /**
     * Mathematical mod function.
     * Java's built-in % is not exactly mod, especially for negative values.
     */
    private static int MOD(int value, int modulus) {
        // Always returns a value in [0, modulus) for a positive modulus, e.g. MOD(-3, 64) = 61
        // where -3 % 64 would give -3. Every backward ring index in this class relies on this.
        return ((value % modulus) + modulus) % modulus;
    }

    /**
     * Get the decoded data as a byte array.
     */
    final byte[] getDecodedBytes() {
        return timing.getBytes();
    }

    /**
     * Is the decoding complete?
     */
    final boolean isComplete() {
        return timing.complete;
    }

    /**
     * The bounds are fractions of the current pulse width. With a width of 20, BIT_MIN gives [4,
     * 16] and BIT_MAX gives [14, 26].
     */
    private boolean isWithinScaled(double value, double min, double max) {
        if (value >= timing.getPulseWidth() * min && value <= timing.getPulseWidth() * max) {
            return true;
        }
        return false;
    }

    private boolean isLongPulse(double time) {
        // Long accepts [shortMax, longMax], so a value exactly equal to shortMax is both short and
        // long.
        if (time >= timing.getShortMax() && time <= timing.getLongMax()) {
            return true;
        }
        return false;
    }

    private boolean isShortPulse(double time) {
        if (time >= timing.getShortMin() && time <= timing.getShortMax()) {
            return true;
        }
        return false;
    }

    private boolean isSpacing(double time) {
        if (time >= timing.getSpaceMin() && time <= timing.getSpaceMax()) {
            return true;
        }
        return false;
    }

    /**
     * A 0 means no mid-bit transition: it repeats lastBit without changing it and consumes two
     * intervals. A 1 means a transition: it toggles lastBit 0↔1 and consumes one interval, while a
     * lastBit of 2 stays 2.
     */
    private void emitBit(int value) {
        if (value == 0) {
            bit = lastBit;
            timing.addBit(bit);
            // A zero consumes two intervals
            dataBufferTail++;
            if (dataBufferTail >= DATA_BUF_SIZE) {
                dataBufferTail = 0;
            }
            dataBufferTail++;
            if (dataBufferTail >= DATA_BUF_SIZE) {
                dataBufferTail = 0;
            }
        } else if (value == 1) {
            if (lastBit == 0) {
                bit = 1;
            } else if (lastBit == 1) {
                bit = 0;
            } else {
                bit = 2;
            }
            timing.addBit(bit);
            lastBit = bit;
            dataBufferTail++;
            if (dataBufferTail >= DATA_BUF_SIZE) {
                dataBufferTail = 0;
            }
        }
    }

    private PulseTimer timing;

    /**
     * Current index in sample buffer
     */
    private int signalIndex = 0;

    /**
     * Delayed index into the level buffer used for edge detection
     */
    private int peakIndex;

    /**
     * Index before peakIndex
     */
    private int peakIndexPrev;

    /**
     * Sample Buffer. Simply logging all the samples we have got to have something to work with.
     */
    private double[] samples;

    /**
     * Index of the sample one before the current one.
     */
    private int sampleIndexPrev;
    /**
     * Index of the sample two before the current one.
     */
    private int sampleIndexPrev2;
    /**
     * Index of the sample three before the current one.
     */
    private int sampleIndexPrev3;
    /**
     * Index of the sample four before the current one.
     */
    private int sampleIndexPrev4;
    /**
     * Index of the sample five before the current one.
     */
    private int sampleIndexPrev5;
    /**
     * Index of the sample six before the current one.
     */
    private int sampleIndexPrev6;
    /**
     * Index of the sample seven before the current one.
     */
    private int sampleIndexPrev7;
    /**
     * Index of the sample eight before the current one.
     */
    private int sampleIndexPrev8;
    /**
     * Index of the sample nine before the current one.
     */
    private int sampleIndexPrev9;
    /**
     * Index of the sample ten before the current one.
     */
    private int sampleIndexPrev10;
    /**
     * Index of the sample eleven before the current one.
     */
    private int sampleIndexPrev11;

    /**
     * Total of samples received
     */
    private long sampleCount;

    /**
     * Timeout counter
     */
    private int timeoutCounter;

    /**
     * Signal level (high/low) of each sample in the sample buffer.
     */
    private int[] levels;

    /**
     * Filtered samples. The samples after they have been filtered.
     */
    private double[] filteredSamples;

    /**
     * Edge of current sample
     */
    private Edge edge;

    /**
     * Samples between the last two edges
     */
    private int time;

    /**
     * Sample count at the last edge
     */
    private long lastEdgeCount;

    /**
     * Last edge
     */
    private Edge lastEdge;

    /**
     * Previous interval between edges
     */
    private int lastTime;

    /**
     * Counts number of preamble intervals detected
     */
    private int preambleCount;

    /**
     * Current decoded bit value
     */
    private byte bit;

    /**
     * Last decoded bit value
     */
    private byte lastBit;

    /**
     * Thresholds for the high and low signal level
     */
    private int THRESHOLD_HIGH;
    private int THRESHOLD_LOW;

    private int fallingEdgeIndex;
    private int risingEdgeIndex;
    private double[] fallingEdges;
    private double[] risingEdges;

    // Samples with doubled-level glitches removed, for NexusOneWithOldSwiper
    private double[] newSamples;

    // Samples to hold the Motorola level after a sync peak
    private int holdPulseLevel;
    private long lastSync;

    // Preamble interval averaging window
    private int[] preambleTimeWindow;
    private int preambleTimeWindowIndex;
    private int preambleTimeWindowSum;
    private double preambleWindowAverage;
    private int presettleCount;

    // For Diff
    private int[] diffs;
    private int[] absDiffs;
    private int[] peaks;
    private int[] signedPeaks;
    private int[] pulses;
    private int pulseHoldCount;
    private int lastPulseDirection;
    private int lastNonZeroPulseLocation;
    private long lastPulseLength;
    private long pulseLengthCount;

    // Edge intervals collected in DATA state
    private int[] dataIndexes;
    /**
     * The head and tail meet only when nothing is pending. With 20 slots, at most 19 intervals can
     * be pending before the count wraps.
     */
    private int dataBufferHead; // write position of the next interval
    private int dataBufferTail; // index of next interval to decode
    private int dataBufferTail1;
    private int dataBufferTail2;
    private int dataBufferTail3;
    private int dataBufferTail4;
    private int tempSize;
}
