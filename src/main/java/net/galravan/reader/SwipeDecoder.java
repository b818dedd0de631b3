package net.galravan.reader;


final class SwipeDecoder {
	private AudioSampler sampler;
	/**
	 * Write slot for the current sample in every 64-entry ring (samples, levels, filtered,
	 * clipped, diffs and the pulse arrays); pos and all prevN indices move forward one slot per
	 * call to decodeSample.
	 */
	private int pos = 0;
	/**
	 * Slot whose level is compared with prevEdgeIndex to find edges. It starts 10 slots behind pos
	 * (0 minus 10 wraps to 54) and moves with it, so the branches that rewrite levels up to five
	 * slots back have finished with a slot before it is examined.
	 */
	private int edgeIndex;
	private double[] samples;
	private int[] levels;
	/**
	 * Sample clock that only counts up; edge, peak and pulse times are all measured against it.
	 */
	private long sampleCount;
	/**
	 * Samples since the last change of edge direction; once it exceeds getSixBitTime the reader
	 * drops to IDLE.
	 */
	private int samplesSinceEdge;
	private Edge edge;
	/**
	 * Samples between the last two opposite-direction edges; 99999 until a real interval is
	 * measured.
	 */
	private int interval;
	private long lastEdgeTime;
	private Edge lastEdge;
	private int lastInterval;
	/**
	 * In-range interval pairs counted in PREAMBLE; reaching 48 is one of the conditions for
	 * accepting the start bit.
	 */
	private int preambleCount;
	private byte emittedBit;
	/**
	 * Current level of the decoded bit stream: 2 from construction, set to 1 on entering DATA,
	 * then repeated or inverted by emitBit.
	 */
	private byte bitState;
	/**
	 * Hysteresis limits on the filtered signal: at or above highThreshold the level goes high, at
	 * or below lowThreshold it goes low, and between them it holds.
	 */
	private int highThreshold;
	private int lowThreshold;
	/**
	 * Next write slots in the 24-entry peaks and troughs rings that recordExtreme fills.
	 */
	private int peakIndex;
	private int troughIndex;
	private double[] peaks;
	private double[] troughs;
	private Model model;
	private double[] filtered;
	/**
	 * Samples left during which the peak-toggle branch may not toggle again; set to 7 after each
	 * toggle.
	 */
	private int motorolaHold;
	/**
	 * 48-entry window of preamble intervals behind intervalSum and intervalAverage.
	 */
	private int[] intervals;
	private int intervalIndex;
	private int intervalSum;
	private double intervalAverage;
	private long lastPeakTime;
	/**
	 * Ring indices for pos-1 through pos-8, continued by prev9 to prev11 below; all are shifted
	 * once at the end of each decodeSample call.
	 */
	private int prev1;
	private int prev2;
	private int prev3;
	private int prev4;
	private int prev5;
	private int prev6;
	private int prev7;
	private int prev8;
	/**
	 * Samples for which the NORMAL model keeps filtering outside PREAMBLE and DATA; set to 150 on
	 * entering PREAMBLE and decremented only on filtered samples.
	 */
	private int filterHold;
	private double[] clipped;
	private int prev9;
	private int prev10;
	private int prev11;
	/**
	 * skipState 1 becomes 2 on DATA entry. While skipState is 2 and skipCount is above zero, a
	 * start bit is accepted without the preamble checks; each such start uses one count, and a
	 * start at count zero clears skipState.
	 */
	private int skipCount;
	private int skipState;
	/**
	 * Option bits read here: 1 passes raw samples, 2 always filters, 4 quarters rather than halves
	 * the thresholds, 8 fixes them, 16 disables one-slot glitch removal, and 32 selects the
	 * alternate filter coefficients.
	 */
	private int flags;
	private int prevEdgeIndex;
	/**
	 * 20-entry ring of edge intervals recorded in DATA; dataWrite is the next write slot and
	 * dataRead the oldest interval not yet turned into bits.
	 */
	private int[] dataIntervals;
	private int dataWrite;
	private int dataRead;
	private int[] diffs;
	private int[] absDiffs;
	/**
	 * Used by the DiffNew branches: peakFlags marks slope peaks, peakValues holds their signed
	 * slopes, and pulses holds the peaks that survive same-sign merging.
	 */
	private int[] peakFlags;
	private int[] peakValues;
	private int[] pulses;
	private int peakHold;
	private int lastPulse;
	private int lastPulseIndex;
	private long lastPulseTime;
	private long sinceLastPulse;
	/**
	 * The four oldest unread dataIntervals slots, recomputed from dataRead before each
	 * classification; pending counts the entries from dataRead up to but not including dataWrite.
	 */
	private int slot0;
	private int slot1;
	private int slot2;
	private int slot3;
	private int pending;

	/**
	 * Builds the sampler from status, i, j and listeners, which is the only use of i and j here,
	 * then primes every ring and counter with pos at 0.
	 */
	public SwipeDecoder(Status status, int i, int j, Model model, DecodeListener[] listeners, int flags) {
		super();
		this.model = model;
		this.sampler = new AudioSampler(status, i, j, listeners);
		this.flags = flags;
		this.peaks = new double[24];
		this.troughs = new double[24];
		this.intervals = new int[48];
		this.dataIntervals = new int[20];
		this.sampler.reset();
		this.pos = 0;
		// edgeIndex is still 0 at this point, so it becomes 54, which is ten slots behind pos.
		this.edgeIndex = wrapSubtract(this.edgeIndex, 10, 64);
		this.sampleCount = 0L;
		this.samplesSinceEdge = 0;
		this.edge = Edge.NO_EDGE;
		this.interval = 99999;
		this.lastEdgeTime = 0L;
		this.lastEdge = Edge.NO_EDGE;
		this.lastInterval = 99999;
		this.preambleCount = 0;
		this.emittedBit = (byte) 2;
		this.bitState = (byte) 2;
		this.samples = new double[64];
		this.levels = new int[64];
		this.filtered = new double[64];
		this.clipped = new double[64];
		this.diffs = new int[64];
		this.absDiffs = new int[64];
		this.peakFlags = new int[64];
		this.peakValues = new int[64];
		this.pulses = new int[64];
		this.motorolaHold = 7;
		this.lastPeakTime = 0L;
		// reset(true) replaces the peaks and troughs arrays allocated above and sets the default
		// ±300 thresholds.
		this.reset(true);
		this.resetHistory();
		// Each prevN becomes pos-N mod 64, so pos 0 gives prev1 63 down to prev11 53.
		this.prev1 = wrapSubtract(this.pos, 1, 64);
		this.prev2 = wrapSubtract(this.pos, 2, 64);
		this.prev3 = wrapSubtract(this.pos, 3, 64);
		this.prev4 = wrapSubtract(this.pos, 4, 64);
		this.prev5 = wrapSubtract(this.pos, 5, 64);
		this.prev6 = wrapSubtract(this.pos, 6, 64);
		this.prev7 = wrapSubtract(this.pos, 7, 64);
		this.prev8 = wrapSubtract(this.pos, 8, 64);
		this.prev9 = wrapSubtract(this.pos, 9, 64);
		this.prev10 = wrapSubtract(this.pos, 10, 64);
		this.prev11 = wrapSubtract(this.pos, 11, 64);
		this.prevEdgeIndex = wrapSubtract(this.edgeIndex, 1, 64);
		this.filterHold = 0;
		this.skipState = 0;
		this.skipCount = 0;
		this.peakHold = 8;
		this.lastPulse = 0;
		this.lastPulseIndex = 0;
		this.lastPulseTime = 0L;
		this.sinceLastPulse = 0L;
		// dataRead still holds its default 0 here, so the slots start at 0, 1, 2 and 3.
		this.slot0 = this.dataRead;
		this.slot1 = wrapIncrement(this.slot0, 20);
		this.slot2 = wrapIncrement(this.slot1, 20);
		this.slot3 = wrapIncrement(this.slot2, 20);
		this.pending = 0;
	}

	/**
	 * Restores the default thresholds and rewinds the peak and trough write slots; only true
	 * discards the collected extremes. Falling back to IDLE passes false, so older extremes stay
	 * until they are overwritten from slot 0.
	 */
	private void reset(boolean bl) {
		this.highThreshold = 300;
		this.lowThreshold = -300;
		this.peakIndex = 0;
		this.troughIndex = 0;
		if (bl) {
			this.peaks = new double[24];
			this.troughs = new double[24];
		}
	}

	/**
	 * Derives the high and low thresholds from the collected peaks and troughs,
	 * or falls back to the fixed defaults.
	 */
	private void updateThresholds() {
		// Fixed ±300 thresholds apply to the clipping model, in LENGTH mode or with flag 8;
		// otherwise they are derived from the recorded extremes.
		if (!(this.model == Model.NexusOneWithOldSwiper || this.sampler.getMode() == Status.LENGTH || (this.flags & 8) == 8)) {
			this.highThreshold = 0;
			this.lowThreshold = 0;
			// Sums all 24 slots, so slots not yet refilled still contribute zero or older values.
			int by = 0;
			while (by < 24) {
				this.highThreshold += (int) this.peaks[by];
				this.lowThreshold += (int) this.troughs[by];
				++by;
			}
			// Example: 24 peaks of 2000 sum to 48000; dividing by 24 gives 2000, then by 2 gives
			// highThreshold 1000, or by 4 gives 500 with flag 4. Integer division truncates at
			// each step.
			if ((this.flags & 4) == 4) {
				this.highThreshold = this.highThreshold / 24 / 4;
				this.lowThreshold = this.lowThreshold / 24 / 4;
			} else {
				this.highThreshold = this.highThreshold / 24 / 2;
				this.lowThreshold = this.lowThreshold / 24 / 2;
			}
		} else {
			this.highThreshold = 300;
			this.lowThreshold = -300;
		}
	}

	private void resetHistory() {
		this.intervals = new int[48];
		this.intervalIndex = 0;
		this.intervalSum = 0;
		this.intervalAverage = 0.0;
	}

	/**
	 * Records the extreme filtered value over the last bit length: the minimum
	 * on a raising edge, the maximum on a falling edge.
	 */
	private void recordExtreme() {
		// Nothing is recorded for the clipping model or in LENGTH mode, where updateThresholds
		// uses fixed values anyway.
		if (!(this.model == Model.NexusOneWithOldSwiper || this.sampler.getMode() == Status.LENGTH)) {
			if (this.edge == Edge.RAISING) {
				// Walks backwards from the edge slot over getBitPeriod filtered samples, wrapping
				// from 0 to 63, so a bit period above 64 revisits slots.
				int by = this.edgeIndex;
				// Starts at full-scale positive so that any sample below it replaces it.
				double d = 32767.0;
				int bi = 0;
				while (bi < (int) this.sampler.getBitPeriod()) {
					if (this.filtered[by] < d) {
						d = this.filtered[by];
					}
					if (--by < 0) {
						by = 63;
					}
					++bi;
				}
				this.troughs[this.troughIndex] = d;
				this.troughIndex = wrapIncrement(this.troughIndex, 24);
			} else if (this.edge == Edge.FALLING) {
				int by = this.edgeIndex;
				double d = -32768.0;
				int bi = 0;
				while (bi < (int) this.sampler.getBitPeriod()) {
					if (this.filtered[by] > d) {
						d = this.filtered[by];
					}
					if (--by < 0) {
						by = 63;
					}
					++bi;
				}
				this.peaks[this.peakIndex] = d;
				this.peakIndex = wrapIncrement(this.peakIndex, 24);
			}
		}
	}

	/**
	 * Turns one sample into a two-level signal by a model-specific path, then detects edges at the
	 * delayed edgeIndex slot, measures intervals between opposite edges and runs the IDLE,
	 * PREAMBLE and DATA states. It must be called once per sample in order, because every ring
	 * index advances one slot per call. It returns the sampler's frame-ready flag.
	 */
	final boolean decodeSample(short s) {
		this.samples[this.pos] = s;
		if (this.model == Model.NORMAL) {
			// Flag 2 filters regardless of the reader state.
			if ((this.flags & 2) == 2) {
				if ((this.flags & 32) == 32) {
					// Recursive eighth-order filter: a weighted sum of the current and eight
					// previous raw samples minus weighted previous outputs, so it also depends on
					// what earlier calls stored in filtered.
					this.filtered[this.pos] = 1.2254131636585e-05 * this.samples[this.pos] + 9.803305309268e-05 * this.samples[this.prev1] + 0.00034311568582438 * this.samples[this.prev2] + 0.00068623137164876 * this.samples[this.prev3] + 0.00085778921456095 * this.samples[this.prev4] + 0.00068623137164876 * this.samples[this.prev5] + 0.00034311568582438 * this.samples[this.prev6] + 9.803305309268e-05 * this.samples[this.prev7] + 1.2254131636585e-05 * this.samples[this.prev8] - (-5.082691067292929 * this.filtered[this.prev1] + 11.671939441545106 * this.filtered[this.prev2] - 15.716031988819847 * this.filtered[this.prev3] + 13.515543856388458 * this.filtered[this.prev4] - 7.579335682826081 * this.filtered[this.prev5] + 2.700585579498258 * this.filtered[this.prev6] - 0.557983022920296 * this.filtered[this.prev7] + 0.051109942126294 * this.filtered[this.prev8]);
				} else if (this.sampler.getBaudRate() < 6000) {
					this.filtered[this.pos] = 0.00122130219055 * this.samples[this.pos] + 0.009770417524403 * this.samples[this.prev1] + 0.034196461335411 * this.samples[this.prev2] + 0.068392922670821 * this.samples[this.prev3] + 0.085491153338527 * this.samples[this.prev4] + 0.068392922670821 * this.samples[this.prev5] + 0.034196461335411 * this.samples[this.prev6] + 0.009770417524403 * this.samples[this.prev7] + 0.00122130219055 * this.samples[this.prev8] - (-2.18280371723522 * this.filtered[this.prev1] + 2.990304913083172 * this.filtered[this.prev2] - 2.530910169286827 * this.filtered[this.prev3] + 1.500195796490402 * this.filtered[this.prev4] - 0.60090342497911 * this.filtered[this.prev5] + 0.160374894400523 * this.filtered[this.prev6] - 0.02545031672786 * this.filtered[this.prev7] + 0.001845385035817 * this.filtered[this.prev8]);
				} else {
					this.filtered[this.pos] = 0.015790482894183 * this.samples[this.pos] + 0.126323863153463 * this.samples[this.prev1] + 0.442133521037121 * this.samples[this.prev2] + 0.884267042074242 * this.samples[this.prev3] + 1.105333802592802 * this.samples[this.prev4] + 0.884267042074242 * this.samples[this.prev5] + 0.442133521037121 * this.samples[this.prev6] + 0.126323863153463 * this.samples[this.prev7] + 0.015790482894183 * this.samples[this.prev8] - (0.703089537654633 * this.filtered[this.prev1] + 1.260523059873258 * this.filtered[this.prev2] + 0.553059169732008 * this.filtered[this.prev3] + 0.392799319753115 * this.filtered[this.prev4] + 0.09882634346948 * this.filtered[this.prev5] + 0.030423827492119 * this.filtered[this.prev6] + 0.003366207326548 * this.filtered[this.prev7] + 0.000276155609659 * this.filtered[this.prev8]);
				}
			} else if (this.sampler.getState() == ReaderState.IDLE && this.filterHold == 0 && this.skipState == 0 || (this.flags & 1) == 1) {
				this.filtered[this.pos] = this.samples[this.pos];
			} else {
				if ((this.flags & 32) == 32) {
					this.filtered[this.pos] = 1.2254131636585e-05 * this.samples[this.pos] + 9.803305309268e-05 * this.samples[this.prev1] + 0.00034311568582438 * this.samples[this.prev2] + 0.00068623137164876 * this.samples[this.prev3] + 0.00085778921456095 * this.samples[this.prev4] + 0.00068623137164876 * this.samples[this.prev5] + 0.00034311568582438 * this.samples[this.prev6] + 9.803305309268e-05 * this.samples[this.prev7] + 1.2254131636585e-05 * this.samples[this.prev8] - (-5.082691067292929 * this.filtered[this.prev1] + 11.671939441545106 * this.filtered[this.prev2] - 15.716031988819847 * this.filtered[this.prev3] + 13.515543856388458 * this.filtered[this.prev4] - 7.579335682826081 * this.filtered[this.prev5] + 2.700585579498258 * this.filtered[this.prev6] - 0.557983022920296 * this.filtered[this.prev7] + 0.051109942126294 * this.filtered[this.prev8]);
				} else if (this.sampler.getBaudRate() < 6000) {
					this.filtered[this.pos] = 0.00122130219055 * this.samples[this.pos] + 0.009770417524403 * this.samples[this.prev1] + 0.034196461335411 * this.samples[this.prev2] + 0.068392922670821 * this.samples[this.prev3] + 0.085491153338527 * this.samples[this.prev4] + 0.068392922670821 * this.samples[this.prev5] + 0.034196461335411 * this.samples[this.prev6] + 0.009770417524403 * this.samples[this.prev7] + 0.00122130219055 * this.samples[this.prev8] - (-2.18280371723522 * this.filtered[this.prev1] + 2.990304913083172 * this.filtered[this.prev2] - 2.530910169286827 * this.filtered[this.prev3] + 1.500195796490402 * this.filtered[this.prev4] - 0.60090342497911 * this.filtered[this.prev5] + 0.160374894400523 * this.filtered[this.prev6] - 0.02545031672786 * this.filtered[this.prev7] + 0.001845385035817 * this.filtered[this.prev8]);
				} else {
					this.filtered[this.pos] = 0.015790482894183 * this.samples[this.pos] + 0.126323863153463 * this.samples[this.prev1] + 0.442133521037121 * this.samples[this.prev2] + 0.884267042074242 * this.samples[this.prev3] + 1.105333802592802 * this.samples[this.prev4] + 0.884267042074242 * this.samples[this.prev5] + 0.442133521037121 * this.samples[this.prev6] + 0.126323863153463 * this.samples[this.prev7] + 0.015790482894183 * this.samples[this.prev8] - (0.703089537654633 * this.filtered[this.prev1] + 1.260523059873258 * this.filtered[this.prev2] + 0.553059169732008 * this.filtered[this.prev3] + 0.392799319753115 * this.filtered[this.prev4] + 0.09882634346948 * this.filtered[this.prev5] + 0.030423827492119 * this.filtered[this.prev6] + 0.003366207326548 * this.filtered[this.prev7] + 0.000276155609659 * this.filtered[this.prev8]);
				}
				if (this.filterHold > 0) {
					--this.filterHold;
				}
			}
			// Example with thresholds ±300: filtered values 400, 150, -100 and -350 give levels
			// high, high, high and low.
			if (this.filtered[this.pos] >= this.highThreshold) {
				this.levels[this.pos] = 32767;
			} else if (this.filtered[this.pos] <= this.lowThreshold) {
				this.levels[this.pos] = -32768;
			} else {
				this.levels[this.pos] = this.levels[this.prev1];
			}
			// Remove one- and two-sample glitches from the digitized signal.
			if (this.sampler.getBaudRate() < 6000 && (this.flags & 0x10) != 16) {
				// A lone opposite slot such as low, high, low is forced to match its neighbours;
				// the rewrite at prev1 lands well before edgeIndex reaches it.
				if (this.levels[this.prev2] <= -32768 && this.levels[this.prev1] >= 32767 && this.levels[this.pos] <= -32768) {
					this.levels[this.prev1] = -32768;
				} else if (this.levels[this.prev2] >= 32767 && this.levels[this.prev1] <= -32768 && this.levels[this.pos] >= 32767) {
					this.levels[this.prev1] = 32767;
				}
			}
			// Two-slot glitches such as low, high, high, low are flattened only below baud 5000,
			// whatever flag 16 holds.
			if (this.sampler.getBaudRate() < 5000) {
				if (this.levels[this.prev3] <= -32768 && this.levels[this.prev2] >= 32767 && this.levels[this.prev1] >= 32767 && this.levels[this.pos] <= -32768) {
					this.levels[this.prev1] = -32768;
					this.levels[this.prev2] = -32768;
				} else if (this.levels[this.prev3] >= 32767 && this.levels[this.prev2] <= -32768 && this.levels[this.prev1] <= -32768 && this.levels[this.pos] >= 32767) {
					this.levels[this.prev1] = 32767;
					this.levels[this.prev2] = 32767;
				}
			}
		} else if (this.model == Model.MOTOROLA) {
			this.filtered[this.pos] = this.samples[this.pos];
			if (this.motorolaHold == 0) {
				// Toggles only when the sample five back is the largest of the eleven from pos-10
				// to pos, is at least 7000, and the last toggle was not 15, 16 or 17 samples ago.
				// The five-sample delay lets the window include samples after the candidate.
				if (this.filtered[this.prev5] >= this.filtered[this.prev10] && this.filtered[this.prev5] >= this.filtered[this.prev9] && this.filtered[this.prev5] >= this.filtered[this.prev8] && this.filtered[this.prev5] >= this.filtered[this.prev7] && this.filtered[this.prev5] >= this.filtered[this.prev6] && this.filtered[this.prev5] >= this.filtered[this.pos]
						&& this.filtered[this.prev5] >= this.filtered[this.prev1] && this.filtered[this.prev5] >= this.filtered[this.prev2] && this.filtered[this.prev5] >= this.filtered[this.prev3] && this.filtered[this.prev5] >= this.filtered[this.prev4] && this.filtered[this.prev5] >= 7000.0
						&& (this.filtered[this.prev5] > 0.0 || this.filtered[wrapSubtract(this.pos, 4, 64)] > 0.0) && (this.sampleCount - this.lastPeakTime <= 14L || this.sampleCount - this.lastPeakTime >= 18L)) {
					// Each qualifying peak inverts the level carried forward from pos-6, so
					// successive peaks alternate between high and low.
					if (this.levels[wrapSubtract(this.pos, 6, 64)] >= 0) {
						this.levels[this.prev5] = -32768;
					} else {
						this.levels[this.prev5] = 32767;
					}
					this.motorolaHold = 7;
					this.lastPeakTime = this.sampleCount;
				} else {
					this.levels[this.prev5] = this.levels[wrapSubtract(this.pos, 6, 64)];
				}
			} else {
				// During the hold the previous level is copied forward and the counter runs down
				// toward zero.
				this.levels[this.prev5] = this.levels[wrapSubtract(this.pos, 6, 64)];
				if (this.motorolaHold > 0) {
					--this.motorolaHold;
				}
			}
		} else if (this.model == Model.NexusOneWithOldSwiper) {
			// Works on a copy of the raw samples: full-scale one- and two-sample glitches are
			// removed first, then filtering runs three slots behind pos, so the fixes at prev1 and
			// prev2 are in place before those samples are filtered.
			this.clipped[this.pos] = this.samples[this.pos];
			if (this.clipped[this.prev2] <= -32768.0 && this.clipped[this.prev1] >= 32767.0 && this.clipped[this.pos] <= -32768.0) {
				this.clipped[this.prev1] = -32768.0;
			} else if (this.clipped[this.prev2] >= 32767.0 && this.clipped[this.prev1] <= -32768.0 && this.clipped[this.pos] >= 32767.0) {
				this.clipped[this.prev1] = 32767.0;
			}
			if (this.clipped[this.prev3] <= -32768.0 && this.clipped[this.prev2] >= 32767.0 && this.clipped[this.prev1] >= 32767.0 && this.clipped[this.pos] <= -32768.0) {
				this.clipped[this.prev1] = -32768.0;
				this.clipped[this.prev2] = -32768.0;
			} else if (this.clipped[this.prev3] >= 32767.0 && this.clipped[this.prev2] <= -32768.0 && this.clipped[this.prev1] <= -32768.0 && this.clipped[this.pos] >= 32767.0) {
				this.clipped[this.prev1] = 32767.0;
				this.clipped[this.prev2] = 32767.0;
			}
			this.filtered[this.prev3] = 0.00122130219055 * this.clipped[this.prev3] + 0.009770417524403 * this.clipped[this.prev4] + 0.034196461335411 * this.clipped[this.prev5] + 0.068392922670821 * this.clipped[this.prev6] + 0.085491153338527 * this.clipped[this.prev7] + 0.068392922670821 * this.clipped[this.prev8] + 0.034196461335411 * this.clipped[this.prev9] + 0.009770417524403 * this.clipped[this.prev10] + 0.00122130219055 * this.clipped[this.prev11] - (-2.18280371723522 * this.filtered[this.prev4] + 2.990304913083172 * this.filtered[this.prev5] - 2.530910169286827 * this.filtered[this.prev6] + 1.500195796490402 * this.filtered[this.prev7] - 0.60090342497911 * this.filtered[this.prev8] + 0.160374894400523 * this.filtered[this.prev9] - 0.02545031672786 * this.filtered[this.prev10] + 0.001845385035817 * this.filtered[this.prev11]);
			// Same hysteresis slicing, applied at prev3 to match the delayed filter output.
			if (this.filtered[this.prev3] >= this.highThreshold) {
				this.levels[this.prev3] = 32767;
			} else if (this.filtered[this.prev3] <= this.lowThreshold) {
				this.levels[this.prev3] = -32768;
			} else {
				this.levels[this.prev3] = this.levels[this.prev4];
			}
			// Level glitch removal shifted three slots back (prev3 to prev6), which is still ahead
			// of edgeIndex.
			if (this.levels[this.prev5] <= -32768 && this.levels[this.prev4] >= 32767 && this.levels[this.prev3] <= -32768) {
				this.levels[this.prev4] = -32768;
			} else if (this.levels[this.prev5] >= 32767 && this.levels[this.prev4] <= -32768 && this.levels[this.prev3] >= 32767) {
				this.levels[this.prev4] = 32767;
			}
			if (this.levels[this.prev6] <= -32768 && this.levels[this.prev5] >= 32767 && this.levels[this.prev4] >= 32767 && this.levels[this.prev3] <= -32768) {
				this.levels[this.prev4] = -32768;
				this.levels[this.prev5] = -32768;
			} else if (this.levels[this.prev6] >= 32767 && this.levels[this.prev5] <= -32768 && this.levels[this.prev4] <= -32768 && this.levels[this.prev3] >= 32767) {
				this.levels[this.prev4] = 32767;
				this.levels[this.prev5] = 32767;
			}
		} else if (this.model == Model.DiffNew2K) {
			// Filters, then takes the slope over two samples. Slope peaks become signed pulses,
			// which are turned into levels 30 samples later.
			this.filtered[this.pos] = 5.6153572214e-05 * this.samples[this.pos] + 0.00044922857771 * this.samples[this.prev1] + 0.001572300021984 * this.samples[this.prev2] + 0.003144600043967 * this.samples[this.prev3] + 0.003930750054959 * this.samples[this.prev4] + 0.003144600043967 * this.samples[this.prev5] + 0.001572300021984 * this.samples[this.prev6] + 0.00044922857771 * this.samples[this.prev7] + 5.6153572214e-05 * this.samples[this.prev8] - (-4.355808286466951 * this.filtered[this.prev1] + 8.818291617321238 * this.filtered[this.prev2] - 10.652441899879769 * this.filtered[this.prev3] + 8.326165573036315 * this.filtered[this.prev4] - 4.286901445233071 * this.filtered[this.prev5] + 1.414001912920507 * this.filtered[this.prev6] - 0.272318832763285 * this.filtered[this.prev7] + 0.023386675551722 * this.filtered[this.prev8]);
			this.diffs[this.pos] = (int) (this.filtered[this.pos] - this.filtered[this.prev2]);
			this.absDiffs[this.pos] = Math.abs(this.diffs[this.pos]);
			this.peakFlags[this.prev5] = 0;
			// A peak at pos-5 needs an absolute slope of at least 100 that is no smaller than at
			// pos-10, -9, -8, -2, -1 and pos. peakHold 8 is decremented to 7 at once, so the next
			// 7 samples cannot mark a peak.
			if (this.peakHold == 0 && this.absDiffs[this.prev5] >= 100 && this.absDiffs[this.prev5] - this.absDiffs[this.prev8] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev9] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev10] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev2] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev1] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.pos] >= 0) {
				this.peakFlags[this.prev5] = 1;
				this.peakHold = 8;
			}
			if (this.peakHold > 0) {
				--this.peakHold;
			}
			// Marked peaks keep their signed slope; every other slot gets 0.
			this.peakValues[this.prev5] = this.peakFlags[this.prev5] * this.diffs[this.prev5];
			// The slot at pos-31 was read as pos-30 by the previous call; clearing it keeps old
			// pulses from reappearing when the ring comes round.
			this.pulses[wrapSubtract(this.pos, 31, 64)] = 0;
			this.sinceLastPulse = this.sampleCount - this.lastPulseTime;
			// A pulse of the same sign shortly after the previous one replaces it.
			if (this.peakValues[this.prev5] > 0) {
				this.pulses[this.prev5] = this.peakValues[this.prev5];
				// A second positive pulse within 30 samples erases the earlier one, so positive
				// pulses 12 samples apart leave only the later pulse.
				if (this.lastPulse > 0 && this.sinceLastPulse <= 30L) {
					this.pulses[this.lastPulseIndex] = 0;
				}
				this.lastPulse = this.pulses[this.prev5];
				this.lastPulseIndex = this.prev5;
				this.lastPulseTime = this.sampleCount;
			} else if (this.peakValues[this.prev5] < 0) {
				this.pulses[this.prev5] = this.peakValues[this.prev5];
				if (this.lastPulse < 0 && this.sinceLastPulse <= 30L) {
					this.pulses[this.lastPulseIndex] = 0;
				}
				this.lastPulse = this.pulses[this.prev5];
				this.lastPulseIndex = this.prev5;
				this.lastPulseTime = this.sampleCount;
			}
			// After more than 30 quiet samples lastPulse is forgotten, so the next pulse erases
			// nothing.
			if (this.sinceLastPulse > 30L) {
				this.lastPulse = 0;
			}
			// Levels follow pulses with a 30-sample delay: a positive pulse sets high, a negative
			// pulse sets low, and otherwise the level holds.
			if (this.pulses[wrapSubtract(this.pos, 30, 64)] > 0) {
				this.levels[this.pos] = 32767;
			} else if (this.pulses[wrapSubtract(this.pos, 30, 64)] < 0) {
				this.levels[this.pos] = -32768;
			} else {
				this.levels[this.pos] = this.levels[this.prev1];
			}
		} else if (this.model == Model.DiffNew4K) {
			// Same pipeline with its own coefficients, a three-sample slope, a peak test against
			// pos-7, -8, -3 and -2, and a hold of 4 that blocks 3 samples.
			this.filtered[this.pos] = 0.000189134728832 * this.samples[this.pos] + 0.00151307783066 * this.samples[this.prev1] + 0.005295772407309 * this.samples[this.prev2] + 0.010591544814617 * this.samples[this.prev3] + 0.013239431018271 * this.samples[this.prev4] + 0.010591544814617 * this.samples[this.prev5] + 0.005295772407309 * this.samples[this.prev6] + 0.00151307783066 * this.samples[this.prev7] + 0.000189134728832 * this.samples[this.prev8] - (-3.630227895916819 * this.filtered[this.prev1] + 6.428098786417692 * this.filtered[this.prev2] - 6.942983628806667 * this.filtered[this.prev3] + 4.932067023910494 * this.filtered[this.prev4] - 2.335152309910459 * this.filtered[this.prev5] + 0.715004275771348 * this.filtered[this.prev6] - 0.128800362342363 * this.filtered[this.prev7] + 0.01041260145788 * this.filtered[this.prev8]);
			this.diffs[this.pos] = (int) (this.filtered[this.pos] - this.filtered[this.prev3]);
			this.absDiffs[this.pos] = Math.abs(this.diffs[this.pos]);
			this.peakFlags[this.prev5] = 0;
			if (this.peakHold == 0 && this.absDiffs[this.prev5] >= 100 && this.absDiffs[this.prev5] - this.absDiffs[this.prev7] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev8] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev3] >= 0 && this.absDiffs[this.prev5] - this.absDiffs[this.prev2] >= 0) {
				this.peakFlags[this.prev5] = 1;
				this.peakHold = 4;
			}
			if (this.peakHold > 0) {
				--this.peakHold;
			}
			this.peakValues[this.prev5] = this.peakFlags[this.prev5] * this.diffs[this.prev5];
			this.pulses[wrapSubtract(this.pos, 31, 64)] = 0;
			this.sinceLastPulse = this.sampleCount - this.lastPulseTime;
			if (this.peakValues[this.prev5] > 0) {
				this.pulses[this.prev5] = this.peakValues[this.prev5];
				if (this.lastPulse > 0 && this.sinceLastPulse <= 30L) {
					this.pulses[this.lastPulseIndex] = 0;
				}
				this.lastPulse = this.pulses[this.prev5];
				this.lastPulseIndex = this.prev5;
				this.lastPulseTime = this.sampleCount;
			} else if (this.peakValues[this.prev5] < 0) {
				this.pulses[this.prev5] = this.peakValues[this.prev5];
				if (this.lastPulse < 0 && this.sinceLastPulse <= 30L) {
					this.pulses[this.lastPulseIndex] = 0;
				}
				this.lastPulse = this.pulses[this.prev5];
				this.lastPulseIndex = this.prev5;
				this.lastPulseTime = this.sampleCount;
			}
			if (this.sinceLastPulse > 30L) {
				this.lastPulse = 0;
			}
			if (this.pulses[wrapSubtract(this.pos, 30, 64)] > 0) {
				this.levels[this.pos] = 32767;
			} else if (this.pulses[wrapSubtract(this.pos, 30, 64)] < 0) {
				this.levels[this.pos] = -32768;
			} else {
				this.levels[this.pos] = this.levels[this.prev1];
			}
		}
		if (this.levels[this.edgeIndex] > this.levels[this.prevEdgeIndex]) {
			this.edge = Edge.RAISING;
		} else if (this.levels[this.edgeIndex] < this.levels[this.prevEdgeIndex]) {
			this.edge = Edge.FALLING;
		} else {
			this.edge = Edge.NO_EDGE;
		}
		// Only a change of direction counts as an edge; the interval is measured from the previous
		// opposite edge.
		if (this.edge == Edge.RAISING && this.lastEdge == Edge.FALLING ||
				this.edge == Edge.FALLING && this.lastEdge == Edge.RAISING) {
			this.interval = (int) (this.sampleCount - this.lastEdgeTime);
			this.samplesSinceEdge = 0;
			// Moves from IDLE to PREAMBLE when the current and previous intervals both pass
			// inShortRange and their sum passes inPreambleRange. Entering clears the extremes and
			// the interval history and starts filterHold; any other pair keeps the reader IDLE.
			if (this.sampler.getState() == ReaderState.IDLE) {
				if (this.inPreambleRange((double) (this.interval + this.lastInterval)) &&
						this.inShortRange(this.interval) && this.inShortRange(this.lastInterval)) {
					this.sampler.setState(ReaderState.PREAMBLE);
					this.preambleCount = 0;
					this.reset(true);
					this.resetHistory();
					this.filterHold = 150;
				} else {
					this.sampler.setState(ReaderState.IDLE);
					this.reset(false);
				}
			} else if (this.sampler.getState() == ReaderState.PREAMBLE) {
				// Start bit: a pair sum between getOneAndQuarterBitTime and
				// getOneAndThreeQuartersBitTime, where a preamble-length interval follows a short
				// one.
				double total = this.interval + this.lastInterval;
				boolean startBit = total >= this.sampler.getOneAndQuarterBitTime() && total <= this.sampler.getOneAndThreeQuartersBitTime()
						&& this.inPreambleRange((double) this.interval) && this.inShortRange(this.lastInterval);
				// Accepted after at least 48 preamble pairs whose average lies between
				// getFourTenthsBitTime and getSixTenthsBitTime, or while the skip mode still has
				// counts.
				if (startBit && (this.preambleCount >= 48
						&& this.intervalAverage >= this.sampler.getFourTenthsBitTime()
						&& this.intervalAverage <= this.sampler.getSixTenthsBitTime()
						|| this.skipState == 2 && this.skipCount > 0)) {
					this.bitState = 1;
					this.sampler.setState(ReaderState.DATA);
					// Thresholds are taken from the extremes collected during the preamble, and
					// the interval ring is cleared, with both indices set to 0.
					this.updateThresholds();
					int by = 0;
					while (by < 20) {
						this.dataIntervals[by] = 0;
						++by;
					}
					this.dataWrite = 0;
					this.dataRead = 0;
					if (this.skipState == 1) {
						this.skipState = 2;
					}
					if (this.skipCount > 0) {
						--this.skipCount;
					} else {
						this.skipState = 0;
					}
				} else if (this.inPreambleRange((double) (this.interval + this.lastInterval))) {
					this.preambleCount++;
					this.recordExtreme();
					if (this.peakIndex == 21) {
						this.updateThresholds();
					}
					// Keep a running average of the half-bit intervals; outliers count as 9999.
					int by = this.interval;
					// Example with bitPeriod 20: bi is 7 and bj is 13, which the second check
					// raises to 22, so intervals from 7 to 22 count at their own value.
					int bi = (int) (this.sampler.getBitPeriod() * 0.7 / 2.0);
					int bj = (int) (this.sampler.getBitPeriod() * 1.3 / 2.0);
					int bk = (int) this.sampler.getBitPeriod();
					if (bi > bk - 2) {
						bi = bk - 2;
					}
					if (bj < bk + 2) {
						bj = bk + 2;
					}
					if (by < bi || by > bj) {
						by = 9999;
					}
					// Subtracting the value leaving the slot keeps the sum exact. The average
					// divides by 48 even before the window fills, and one 9999 outlier raises it
					// by about 208 until it leaves the window 48 pairs later.
					this.intervalSum -= this.intervals[this.intervalIndex];
					this.intervalSum += by;
					this.intervals[this.intervalIndex] = by;
					this.intervalAverage = this.intervalSum / 48.0;
					this.intervalIndex = wrapIncrement(this.intervalIndex, 48);
				} else {
					this.sampler.setState(ReaderState.IDLE);
					this.reset(false);
				}
			} else if (this.sampler.getState() == ReaderState.DATA) {
				// In DATA every interval is stored, and the oldest unread ones are classified into
				// bits.
				this.dataIntervals[this.dataWrite] = this.interval;
				this.slot0 = this.dataRead;
				this.slot1 = wrapIncrement(this.slot0, 20);
				this.slot2 = wrapIncrement(this.slot1, 20);
				this.slot3 = wrapIncrement(this.slot2, 20);
				// Distance modulo 20: dataRead 18 and dataWrite 3 give 5. The interval just stored
				// is not counted, so slot0 to slot3 never include dataWrite.
				if (this.dataWrite < this.dataRead) {
					this.pending = this.dataWrite + 20 - this.dataRead;
				} else {
					this.pending = this.dataWrite - this.dataRead;
				}
				if (this.pending >= 5) {
					// Each branch consumes exactly as many intervals as it sums or tests, with two
					// per emitBit(0) and one per emitBit(1), which keeps dataRead aligned. Long
					// sums use inLongRange; single intervals are short at 0.2 to 0.8 and full at
					// 0.7 to 1.3 of getBitPeriod.
					if (this.inLongRange(this.dataIntervals[this.slot0] + this.dataIntervals[this.slot1] + this.dataIntervals[this.slot2] + this.dataIntervals[this.slot3])) {
						this.emitBit(0);
						this.emitBit(0);
					} else if (this.inLongRange(this.dataIntervals[this.slot0] + this.dataIntervals[this.slot1] + this.dataIntervals[this.slot2]) &&
							this.inRatioRange((double) this.dataIntervals[this.slot0], 0.2, 0.8) &&
							this.inRatioRange((double) this.dataIntervals[this.slot1], 0.2, 0.8) &&
							this.inRatioRange((double) this.dataIntervals[this.slot2], 0.7, 1.3)) {
						this.emitBit(0);
						this.emitBit(1);
					} else if (this.inLongRange(this.dataIntervals[this.slot0] + this.dataIntervals[this.slot1] + this.dataIntervals[this.slot2]) &&
							this.inRatioRange((double) this.dataIntervals[this.slot0], 0.7, 1.3) &&
							this.inRatioRange((double) this.dataIntervals[this.slot1], 0.2, 0.8) &&
							this.inRatioRange((double) this.dataIntervals[this.slot2], 0.2, 0.8)) {
						this.emitBit(1);
						this.emitBit(0);
					} else if (this.inLongRange(this.dataIntervals[this.slot0] + this.dataIntervals[this.slot1]) &&
							this.inRatioRange((double) this.dataIntervals[this.slot0], 0.7, 1.3) &&
							this.inRatioRange((double) this.dataIntervals[this.slot1], 0.7, 1.3)) {
						this.emitBit(1);
						this.emitBit(1);
					} else if (this.inPreambleRange((double) (this.dataIntervals[this.slot0] + this.dataIntervals[this.slot1]))) {
						this.emitBit(0);
					} else if (this.inPreambleRange((double) this.dataIntervals[this.slot0])) {
						this.emitBit(1);
					} else if (this.inRatioRange((double) this.dataIntervals[this.slot0], 0.75, 2.0)) {
						this.emitBit(1);
					} else if (this.inPreambleRange((double) (this.dataIntervals[this.slot1] + this.dataIntervals[this.slot2]))) {
						this.emitBit(1);
						this.emitBit(0);
					} else if (this.inRatioRange((double) this.dataIntervals[this.slot1], 0.75, 2.0)) {
						this.emitBit(1);
						this.emitBit(1);
					} else {
						this.sampler.setState(ReaderState.IDLE);
						this.reset(false);
					}
				}
				this.dataWrite = wrapIncrement(this.dataWrite, 20);
				// Extremes are still collected during DATA, so the thresholds can be refreshed
				// mid-swipe when peakIndex reaches 21.
				this.recordExtreme();
				if (this.peakIndex == 21) {
					this.updateThresholds();
				}
			}
			this.lastEdgeTime = this.sampleCount;
			this.lastEdge = this.edge;
			this.lastInterval = this.interval;
		} else if (this.edge != Edge.NO_EDGE && this.lastEdge == Edge.NO_EDGE) {
			this.lastEdgeTime = this.sampleCount;
			this.lastEdge = this.edge;
			this.lastInterval = 99999;
			this.sampler.setState(ReaderState.IDLE);
			this.reset(false);
		}
		++this.samplesSinceEdge;
		// Too long without an edge ends any preamble or data run.
		if (this.samplesSinceEdge > this.sampler.getSixBitTime()) {
			this.samplesSinceEdge = 0;
			this.sampler.setState(ReaderState.IDLE);
			this.reset(false);
		}
		// Shifting the history indices keeps every prevN equal to pos-N mod 64 after pos advances.
		this.prev11 = this.prev10;
		this.prev10 = this.prev9;
		this.prev9 = this.prev8;
		this.prev8 = this.prev7;
		this.prev7 = this.prev6;
		this.prev6 = this.prev5;
		this.prev5 = this.prev4;
		this.prev4 = this.prev3;
		this.prev3 = this.prev2;
		this.prev2 = this.prev1;
		this.prev1 = this.pos;
		++this.pos;
		if (this.pos >= 64) {
			this.pos = 0;
		}
		// prevEdgeIndex stays one slot behind edgeIndex, and both keep their fixed lag behind pos.
		this.prevEdgeIndex = this.edgeIndex;
		++this.edgeIndex;
		if (this.edgeIndex >= 64) {
			this.edgeIndex = 0;
		}
		++this.sampleCount;
		return this.sampler.isFrameReady();
	}

	/**
	 * Passes on the sampler's consumeFrame result.
	 */
	final byte[] getBuffer() {
		return this.sampler.consumeFrame();
	}

	final ReaderState getState() {
		return this.sampler.getState();
	}

	final byte getByte() {
		return this.sampler.getCurrentByte();
	}

	/**
	 * Reports the sampler's isDataStarted flag; no completion check of its own is made here.
	 */
	final boolean isComplete() {
		return this.sampler.isDataStarted();
	}

	/**
	 * Circular increment counter. A limit is supplied and if the counter is
	 * incremented to the limit or above, the counter wraps to zero.
	 *
	 * @param counter The counter to increment.
	 * @param limit   The maximum value for counter.
	 * @return The incremented counter.
	 */
	private static int wrapIncrement(int counter, int limit) {
		// Example: counter 19 with limit 20 wraps to 0.
		counter++;
		if (counter >= limit) {
			counter = 0;
		}
		return counter;
	}

	/**
	 * Circular subtract of a count from a value. The result always wraps
	 * modulo 64; the limit argument is not used.
	 *
	 * @param value The value to operate on.
	 * @param count The count to subtract from value.
	 * @param limit Limit to modulo on.
	 * @return The final value.
	 */
	private static int wrapSubtract(int value, int count, int limit) {
		// Adding 64 after the first remainder brings negative differences into range: 0 minus 10
		// gives -10, and -10 plus 64 is 54.
		return ((value - count) % 64 + 64) % 64;
	}

	/**
	 * Check to see if the value falls between two fractions of the one bit
	 * length.
	 *
	 * @param value   The value in question.
	 * @param percent The lower fraction.
	 * @param percent2 The upper fraction.
	 * @return True if value falls between the two fractions.
	 */
	private boolean inRatioRange(double value, double percent, double percent2) {
		// Bounds are inclusive: with bitPeriod 20 and fractions 0.2 and 0.8, values from 4 through
		// 16 pass.
		if (value >= this.sampler.getBitPeriod() * percent && value <= this.sampler.getBitPeriod() * percent2) {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if the value falls into the preamble category.
	 *
	 * @param value The value to check.
	 * @return True if value falls into the preamble category.
	 */
	private boolean inPreambleRange(double value) {
		// Inclusive bounds; the lower bound is the getter inShortRange uses as its upper bound, so
		// a value exactly on it passes both tests.
		if (value >= this.sampler.getThreeQuartersBitTime() && value <= this.sampler.getOneAndQuarterBitTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if the value falls into the short category.
	 *
	 * @param value The value to check.
	 * @return True if value falls into the short category.
	 */
	private boolean inShortRange(double value) {
		if (value >= this.sampler.getQuarterBitTime() && value <= this.sampler.getThreeQuartersBitTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if the value falls into the long category.
	 *
	 * @param value The value to check.
	 * @return True if value falls into the long category.
	 */
	private boolean inLongRange(double value) {
		// Inclusive; the lower bound is the same getter that caps the start-bit pair sum.
		if (value >= this.sampler.getOneAndThreeQuartersBitTime() && value <= this.sampler.getTwoAndQuarterBitTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Emit a single bit.
	 *
	 * @param bit The bit to emit.
	 */
	private void emitBit(int bit) {
		// Argument 0 repeats the current level and consumes two buffered intervals.
		if (bit == 0) {
			this.emittedBit = this.bitState;
			this.sampler.decodeBit(this.emittedBit);
			this.dataRead = wrapIncrement(this.dataRead, 20);
			this.dataRead = wrapIncrement(this.dataRead, 20);
		} else if (bit == 1) {
			// Argument 1 swaps 0 and 1, leaves 2 as 2, stores the result as the new level and
			// consumes one interval; for example, bitState 1 followed by emitBit(1) and then
			// emitBit(0) emits 0 and 0. Any other argument emits and consumes nothing.
			if (this.bitState == 0) {
				this.emittedBit = (byte) 1;
			} else if (this.bitState == 1) {
				this.emittedBit = (byte) 0;
			} else {
				this.emittedBit = (byte) 2;
			}
			this.sampler.decodeBit(this.emittedBit);
			this.bitState = this.emittedBit;
			this.dataRead = wrapIncrement(this.dataRead, 20);
		}
	}
}
