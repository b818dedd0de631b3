/*
 * Drives one exchange with a card reader over the audio jack. It raises the music stream volume,
 * opens a microphone recorder and plays an encoded command as static PCM. It then reads the reply
 * in fixed-size chunks and feeds each sample to a SwipeDecoder2 until a frame completes, the wait
 * runs out or running is cleared. running and interrupted are volatile so that stop(), called from
 * another thread, is seen by the loops inside run(). Every return path of run() goes through
 * finish(), which releases both audio objects, restores the saved volume and posts a ReaderState
 * to the handler; the KSN, track data and status stay readable through the getters.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class AudioSwipeReader implements Runnable
{
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	private byte[] commandBytes = null;
	private int timeoutSamples;
	private final int frameLength = DeviceQuirks.getFrameLength();
	private final FilterMode signalTable = DeviceQuirks.getFilterMode();
	private final DecoderVariant signalFilter = DeviceQuirks.getDecoderVariant();
	private SwipeDecoder2 demodulator = new SwipeDecoder2(signalTable, signalFilter, frameLength);
	private Handler handler;
	private Context context;
	private AudioManager audioManager;
	private volatile boolean running;
	private volatile boolean interrupted;
	private ReaderState state;
	private DecodeStatus decodeStatus;
	private int originalVolume;
	private int targetVolume;
	private boolean fastMode;
	private String lastKsn = "";
	private HashMap trackData = new HashMap();
	private CommandType command;
	private boolean cardDetected;
	/**
	 * Number of reads per second of audio: 100 (10 ms chunks) normally, or 25 (40 ms chunks) on
	 * API level 7 and on the model and manufacturer named here.
	 */
	private static final int unitsPerSecond = ((Build.VERSION.SDK_INT != 7) && (!Build.MODEL.equalsIgnoreCase("XT702")) && (!Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson"))) ? 100 : 25;
	/**
	 * Samples per read: 44100 / 100 = 441, or 44100 / 25 = 1764.
	 */
	private static final int samplesPerUnit = 44100 / unitsPerSecond;
	/**
	 * Half a second counted in reads: 50 at 100 reads per second, or 12 at 25 (12.5 truncated).
	 */
	private static final int halfUnit = (int)(0.5D * unitsPerSecond);

	public AudioSwipeReader(Handler HandlerObj, Context contextObj, CommandType commandType, double readTimeout, boolean isFastModeSupported)
	{
		this.cardDetected = false;
		this.handler = HandlerObj;
		this.context = contextObj;
		this.command = commandType;
		// The timeout is counted in reads, not samples, and gets half a second of slack:
		// readTimeout 20 at 100 reads per second gives 20.5 * 100 = 2050 reads.
		this.timeoutSamples = (int)((readTimeout + 0.5D) * unitsPerSecond);

		this.running = false;
		this.cardDetected = false;
		this.state = ReaderState.IDLE;

		this.audioManager = ((AudioManager)this.context.getSystemService("audio"));
		// Stream 3 is STREAM_MUSIC, the stream the command is played on; the level is saved so
		// finish() can put it back.
		this.originalVolume = this.audioManager.getStreamVolume(3);

		// The correction from DeviceQuirks is zero or negative, so on listed devices the target
		// sits below the maximum, e.g. a maximum of 15 with -3 gives 12.
		int maxVolume = this.audioManager.getStreamMaxVolume(3) + DeviceQuirks.getVolumeCorrection();
		this.targetVolume = maxVolume;
		// When the caller supports fast mode it starts off; otherwise it is on only for the models
		// needsWorkaround lists. setFastMode can override this before run().
		this.fastMode = isFastModeSupported ? false : DeviceQuirks.needsWorkaround();
	}

	/**
	 * Only flips flags: the read loop checks running before each read and then ends with
	 * INTERRUPTED, and a frame that completes after this call is also reported as INTERRUPTED.
	 */
	final void stop()
	{
		this.interrupted = true;
		this.running = false;
		this.state = ReaderState.INTERRUPTED;
	}

	@Override
	public final void run()
	{
		this.interrupted = false;
		this.running = true;

		// -19 is THREAD_PRIORITY_URGENT_AUDIO, so the reads keep pace with 44.1 kHz capture.
		android.os.Process.setThreadPriority(-19);
		boolean success = true;
		// The level is read back after setting it; if it did not change, a second attempt uses
		// flag 1 (FLAG_SHOW_UI), and the run fails if the level still differs.
		if (this.audioManager.getStreamVolume(3) != this.targetVolume)
		{
			this.audioManager.setStreamVolume(3, this.targetVolume, 16);
			success = this.audioManager.getStreamVolume(3) == this.targetVolume;
			if (!success) {
				this.audioManager.setStreamVolume(3, this.targetVolume, 1);
				success = this.audioManager.getStreamVolume(3) == this.targetVolume;
			}
		}

		if (!success)
		{
			finish(ReaderState.FAIL_TO_START, "Volume warning not accepted");
			return;
		}

		if (this.audioRecord != null)
		{
			this.audioRecord.stop();
			this.audioRecord.release();
		}
		// Microphone source, 44100 Hz, mono, 16-bit PCM, with a 220500-byte buffer: 220500 / 2
		// bytes / 44100 = 2.5 s of audio.
		this.audioRecord = new AudioRecord(1, 44100, 2, 2, 220500);

		boolean isRecordStarted = this.audioRecord != null;
		if (isRecordStarted) {
			// State 0 is STATE_UNINITIALIZED; the recorder could not be set up, so it is released
			// and the run fails.
			if (this.audioRecord.getState() == 0)
			{
				this.audioRecord.release();
				this.audioRecord = null;
				isRecordStarted = false;
			}
		}
		if (!isRecordStarted)
		{
			finish(ReaderState.FAIL_TO_START, "Failed to start recording");
			return;
		}

		// Recording starts before the command plays, so capture is already running when the reply
		// begins.
		if ((this.audioRecord != null) && (this.audioRecord.getState() != 0)) {
			this.audioRecord.startRecording();
		}
		else {
			isRecordStarted = false;
		}

		if (!isRecordStarted)
		{
			finish(ReaderState.FAIL_TO_START, "Failed to start command");
			return;
		}

		this.commandBytes = CommandBuilder.build(this.command, this.fastMode);
		if ((this.commandBytes == null) || (this.commandBytes.length == 0))
		{
			finish(ReaderState.FAIL_TO_START, "Failed to start command");
			return;
		}

		// On low-gain devices some input is read and thrown away first; a failure there has
		// already called finish(), and finish() runs again here.
		if (!primeRecorder())
		{
			finish(ReaderState.FAIL_TO_START, "Failed to start command");
			return;
		}

		byte[] CardReaderCommandArray = this.commandBytes;
		releaseTrack();
		// Music stream, 44100 Hz, stereo output (12), 8-bit PCM (3), static mode (0), with a
		// buffer exactly as long as the command, so the whole command is written once before
		// play().
		this.audioTrack = new AudioTrack(3, 44100, 12, 3, CardReaderCommandArray.length, 0);
		this.audioTrack.write(CardReaderCommandArray, 0, CardReaderCommandArray.length);
		this.audioTrack.setStereoVolume(1.0F, 1.0F);

		boolean isTrackStarted = this.audioTrack != null;
		if (isTrackStarted)
		{
			if (this.audioTrack.getState() == 0)
			{
				this.audioTrack.release();
				this.audioTrack = null;
				isTrackStarted = false;
			}
			else {
				this.audioTrack.play();
				// 3 is PLAYSTATE_PLAYING; any other play state after play() counts as a failed
				// start.
				isTrackStarted = this.audioTrack.getPlayState() == 3;
			}
		}
		if (!isTrackStarted)
		{
			finish(ReaderState.FAIL_TO_START, "Failed to start command");
			return;
		}
		readAndDecode();
	}

	/**
	 * Acts only when needsLowGain is set: it reads and discards up to one second of input
	 * (unitsPerSecond reads of samplesPerUnit samples, i.e. 44100 samples). It returns true early
	 * if running is cleared. A failed read finishes with ERROR and returns false.
	 */
	private boolean primeRecorder()
	{
		if (!DeviceQuirks.needsLowGain) {
			return true;
		}
		short[] pcm = new short[samplesPerUnit];
		int commandLength = samplesPerUnit;
		int maxTime = (int)(1.0D * unitsPerSecond);
		for (; (this.running) && (maxTime-- > 0);)
		{
			int recordedSamplesCount = this.audioRecord.read(pcm, 0, commandLength);
			if (recordedSamplesCount <= 0)
			{
				finish(ReaderState.ERROR, "Record failed");
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads one chunk per pass, passes it to processSamples and then decides whether to stop, keep
	 * waiting or report a decoded frame. Only a KSN request derives its wait from the command
	 * length; every other command uses the caller's timeout.
	 */
	private void readAndDecode()
	{
		short[] pcm = new short[samplesPerUnit];
		int commandLength = samplesPerUnit;
		// Each 8-bit stereo frame is two bytes, so bytes become seconds: 88200 / (2 * 44100) = 1.0
		// s.
		double duration = this.commandBytes.length / (2.0D * 44100);
		int timeout = halfUnit;
		if (this.command == CommandType.GET_KSN) {
			// Example: an 88200-byte command with a response time of r seconds at 100 reads per
			// second waits 50 + (1.0 + r) * 100 reads.
			timeout += (int)((duration + CommandId.COMMAND_GET_KSN.getResponseTime()) * unitsPerSecond);
		} else {
			timeout = this.timeoutSamples;
		}

		if (this.command == CommandType.ENABLE_SWIPE)
		{
			notifyState(ReaderState.RECORDING_CARD, "");
		}
		else
		{
			notifyState(ReaderState.RECORDING_KSN, "");
		}
		int count = 0;
		this.cardDetected = false;
		for (; running; ) {
			int recordedSamplesCount = this.audioRecord.read(pcm, 0, commandLength);
			if (recordedSamplesCount <= 0)
			{
				finish(ReaderState.ERROR, "Record failed");
				return;
			}
			count++;

			byte[] decoded = processSamples(pcm);

			// Before a data frame starts, the read count is compared with the timeout. Once a card
			// is detected, the limit no longer applies, and the loop stops only when a chunk
			// yields no frame while the demodulator is back at IDLE.
			boolean shouldStop = ((this.cardDetected) && (decoded.length == 0) && (this.demodulator.context.frameType == FrameType.IDLE)) || ((!this.cardDetected) && (count >= timeout));

			if (shouldStop)
			{
				// The same stop is reported as NO_KSN_DETECTED for a KSN request and as TIMEOUT
				// otherwise.
				if (this.command == CommandType.GET_KSN) {
					finish(ReaderState.NO_KSN_DETECTED, "");
				} else {
					finish(ReaderState.TIMEOUT, "");
				}
				return;
			}

			if (decoded.length > 0)
			{
				ReaderState result;
				// A payload must be longer than one byte to count as a result; a null or shorter
				// payload goes to the failure branch.
				if (((decoded = CardDecoder.extractPayload(decoded)) != null) && (decoded.length > 1))
				{
					this.decodeStatus = DecodeStatus.DECODE_SUCCESS;
					if (this.command == CommandType.GET_KSN)
					{
						this.lastKsn = CardDecoder.parseKsn(decoded);
						// An empty KSN string from parseKsn counts as a failed decode.
						if (this.lastKsn.equalsIgnoreCase("")) {
							result = ReaderState.DECODE_KSN_FAIL;
							this.decodeStatus = DecodeStatus.DECODE_UNKNOWN_ERROR;
						} else {
							result = ReaderState.DECODE_KSN_SUCCESS;
						}
					}
					else
					{
						// parseTracks fills trackData, which getTrackData later returns;
						// validation alone decides success or failure.
						CardDecoder.parseTracks(decoded, this.trackData);

						if (!CardDecoder.validateTracks(decoded, this.trackData)) {
							this.decodeStatus = DecodeStatus.DECODE_UNKNOWN_ERROR;
							result = ReaderState.DECODE_CARD_FAIL;
						} else {
							result = ReaderState.DECODE_CARD_SUCCESS;
						}
					}
				}
				else
				{
					this.decodeStatus = CardDecoder.getErrorStatus(decoded);
					if (this.command == CommandType.GET_KSN) {
						result = ReaderState.DECODE_KSN_FAIL;
					} else if (CardDecoder.isTimeoutResponse(decoded)) {
						this.decodeStatus = DecodeStatus.DECODE_SUCCESS;
						result = ReaderState.TIMEOUT;
					} else {
						result = ReaderState.DECODE_CARD_FAIL;
					}
				}

				// interrupted takes precedence over the decode result.
				if (this.interrupted) {
					finish(ReaderState.INTERRUPTED, "Interrupted");
				}
				else if (result == ReaderState.TIMEOUT) {
					finish(ReaderState.TIMEOUT, "Card swipe Timeout");
				}
				else if (this.decodeStatus == DecodeStatus.DECODE_SWIPE_FAIL) {
					finish(result, "");
				}
				else
				{
					String details = "DecodeResult: ";
					details = details + this.decodeStatus.name();
					finish(result, details);
				}
				return;
			}
		}
		// Reached when running turns false between reads, e.g. after stop().
		finish(ReaderState.INTERRUPTED, "Interrupted.");
	}

	/**
	 * Feeds samples to the demodulator one at a time and returns a copy of the first complete
	 * frame, clearing the frame flags so the next frame starts fresh; samples after that point in
	 * the chunk are not fed. An empty array means no frame completed in this chunk.
	 */
	private byte[] processSamples(short[] arrayRecordedShorts)
	{
		for (short sample : arrayRecordedShorts)
		{
			if (this.demodulator.processSample(sample)) {
				// A complete frame was received: hand out a copy and reset the frame state
				DecoderContext frame = this.demodulator.context;
				byte[] result = new byte[frame.dataLength];
				System.arraycopy(frame.buffer, 0, result, 0, frame.dataLength);
				frame.frameComplete = false;
				frame.formatIdReceived = false;
				frame.formatId = 0;
				return result;
			}
			// The first DATA frame with a format ID marks a card as detected, which switches
			// readAndDecode from the timeout to the idle-based stop; the swipe notice goes out
			// only for IDs from FORMAT_ID_6 to FORMAT_ID_52 while recording a card.
			if ((!this.cardDetected) && (this.demodulator.context.frameType == FrameType.DATA) && (this.demodulator.context.formatIdReceived))
			{
				byte id = this.demodulator.context.formatId;
				if ((id >= CommandId.FORMAT_ID_6.getCode()) && (id <= CommandId.FORMAT_ID_52.getCode()) &&
						(this.state == ReaderState.RECORDING_CARD)) {
					notifyState(ReaderState.CARD_SWIPE_DETECTED, "");
				}
				this.cardDetected = true;
			}
		}
		return new byte[0];
	}

	/**
	 * Clears running so the loops end, stops the recorder only if it was initialised and releases
	 * both audio objects. It then restores the volume saved in the constructor and posts newState.
	 * The null checks let a second call skip the objects that are already released.
	 */
	private void finish(ReaderState newState, String stateDetail)
	{
		this.running = false;
		if (this.audioRecord != null)
		{
			if (this.audioRecord.getState() != 0) {
				this.audioRecord.stop();
			}
			this.audioRecord.release();
			this.audioRecord = null;
		}
		releaseTrack();
		if (this.audioManager.getStreamVolume(3) != this.originalVolume) {
			this.audioManager.setStreamVolume(3, this.originalVolume, 16);
		}
		notifyState(newState, stateDetail);
	}

	private void notifyState(ReaderState newState, String stateDetail)
	{
		this.state = newState;
		// Message what 2, with the state ordinal in both arg1 and arg2 and the detail string as
		// obj.
		Message message = this.handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), stateDetail);
		this.handler.sendMessage(message);
	}

	private void releaseTrack()
	{
		if (this.audioTrack != null)
		{
			// State 1 is STATE_INITIALIZED; only then is stop() called before release().
			if (this.audioTrack.getState() == 1) {
				this.audioTrack.stop();
			}
			this.audioTrack.release();
			this.audioTrack = null;
		}
	}

	final DecodeStatus getDecodeStatus()
	{
		return this.decodeStatus;
	}

	final String getLastKsn()
	{
		return this.lastKsn;
	}

	/**
	 * Returns the map that parseTracks fills, not a copy.
	 */
	final HashMap getTrackData()
	{
		return this.trackData;
	}

	/**
	 * Takes effect at the next run(), which compares the current volume with this value.
	 */
	final void setTargetVolume(int newVolume)
	{
		this.targetVolume = newVolume;
	}

	final void setFastMode(boolean fastMode)
	{
		this.fastMode = fastMode;
	}
}
