package swipe.headset;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * This class provides functionality for recording data from the microphone for use with a card swipe using
 * Android's AudioRecord and AudioTrack APIs. This can be started as a separate Thread in order to continuously record
 * data while performing other actions. The recorder begins by recording from the microphone and then sends a data
 * request command to the device using its AudioTrack API. It then records the device's response, decodes it with the
 * ToneDecoder class and passes the result to the CardDecoder class to get its constituent components. After completing
 * a transaction, the card's information can be retrieved from the recorder.
 */
final class SwipeRecorder implements Runnable
{
	// Constructor parameters.
	private Handler handler;
	private Context context;
	private CommandType command;

	// Track data.
	private HashMap cardTracks = new HashMap<String, String>();
	private String ksn = "";
	private DecodeStatus decodeStatus;

	// Record/playback variables.
	private boolean fastMode;
	private volatile boolean running;
	private volatile boolean interrupted;
	private int timeoutCount;
	/**
	 * The number of buffer reads per second. Each read holds 44100 / samplesPerUnit samples, so
	 * 100 gives 441-sample buffers and 25 gives 1764-sample buffers. The slower setting is used on
	 * API level 7 and on the listed model and maker.
	 */
	private static final int samplesPerUnit = (Build.VERSION.SDK_INT != 7 && !Build.MODEL.equalsIgnoreCase("XT702") && 
			!Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 100 : 25;

	private ReaderEvent out;
	
	// Sample variables.
	private final int inputRate = DeviceConfig.getInputRate();
	private final SampleSettings sampleSettings = DeviceConfig.getSampleSettings();
	private final FilterSettings filterSettings = DeviceConfig.getFilterSettings();
	private ToneDecoder toneDecoder = new ToneDecoder(sampleSettings, filterSettings, inputRate);

	// Volume variables.
	private AudioManager audioManager;
	private int originalVolume;
	private int maxVolume;
	
	private static final int bufferSize = 44100 / samplesPerUnit;
	private static final int halfUnitSamples = (int) (0.5 * samplesPerUnit);
	private AudioRecord recorder;
	private byte[] commandAudio = null;
	private AudioTrack track;

	/**
	 * Creates a new recorder with the given handler, context, command type and timeout.
	 * 
	 * @param handler The Handler to use for communicating signals back to the main Activity.
	 * @param context The Context for getting volume information.
	 * @param command The CommandType to send to the device.
	 * @param timeout The timeout in seconds when waiting for a card swipe.
	 * @param fastMode Unused; the playback speed is taken from DeviceConfig.
	 */
	public SwipeRecorder(Handler handler, Context context, CommandType command, double timeout, boolean fastMode)
	{
		this.handler = handler;
		this.context = context;
		this.command = command;
		// Timeout in whole buffer reads, with half a second added: 30 s at 100 reads per second
		// gives (30 + 0.5) * 100 = 3050 reads.
		this.timeoutCount = (int) ((timeout + 0.5) * samplesPerUnit);
		this.running = false;
		this.out = ReaderEvent.IDLE;

		// Setup audio volume manager.
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The target volume may sit above or below the stream maximum, depending on DeviceConfig's
		// offset.
		this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + DeviceConfig.getVolumeOffset();
		this.fastMode = DeviceConfig.isFastMode();
	}

	/**
	 * Stops the recorder from running. The results obtained so far can still be retrieved after the recorder has
	 * been stopped.
	 */
	final void interrupt()
	{
		// Stop the recorder.
		this.running = false;
		// Marks the run as interrupted, so a response decoded afterwards is reported as
		// INTERRUPTED instead of data.
		this.interrupted = true;
		this.out = ReaderEvent.INTERRUPTED;
	}

	/**
	 * Raises the volume, starts listening to the microphone and sounds out the command through the device's speaker.
	 * It then records and decodes the response until data is received, a timeout occurs or the recorder is
	 * interrupted.
	 */
	@Override
	public final void run()
	{
		this.interrupted = false;
		this.running = true;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Set volume to max.
		if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.maxVolume)
		{
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_VIBRATE);
		}

		// Start recording audio.
		boolean success = false;

		if (recorder != null)
		{
			recorder.stop();
			recorder.release();
		}

		// Microphone, 44.1 kHz, mono, 16-bit PCM.
		recorder = new AudioRecord(1, 44100, 2, 2, 220500);

		if (recorder == null) success = false;
		else
		{
			int mRecorderState = recorder.getState();

			if (mRecorderState == AudioRecord.STATE_UNINITIALIZED) {
				recorder.release();
				recorder = null;
				success = false;
			}

			else success = true;
		}

		if (success == false)
		{
			finish(ReaderEvent.FAIL_TO_START, "Failed to start recording");
			return;
		}
		else
		{
			if (recorder == null)
			{
				success = false;
			}
			else
			{
				if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
				{
					success = false;
				}
				else
				{
					recorder.startRecording();
					success = true;
				}
			}

			if (success == false)
			{
				finish(ReaderEvent.FAIL_TO_START, "Failed to start command");
				return;
			}
		}
		
		// Build byte array of commandAudio.
		commandAudio = CommandEncoder.encode(this.command, this.fastMode);

		if (commandAudio == null || commandAudio.length == 0)
		{
			finish(ReaderEvent.FAIL_TO_START, "Failed to start command");
			return;
		}

		// The recorder must already be running here, because warm-up reads from it before the
		// command is played.
		if (!warmUp())
		{
			finish(ReaderEvent.FAIL_TO_START, "Failed to start command");
			return;
		}
		

		// Begin transmitting command to device.
		byte[] generatedSnd = commandAudio;

		if (this.track != null)
		{
			this.track.pause();
			this.track.flush();
			this.track.release();
			track = null;
		}
		// The track is the music stream at 44.1 kHz, stereo, 8-bit, in static mode and sized to
		// the whole command. Its data must be written before play().
		this.track = new AudioTrack(3, 44100, 12, 3, generatedSnd.length, 0);
		this.track.write(generatedSnd, 0, generatedSnd.length);

		success = true;
		this.track.setStereoVolume(1.0f, 1.0f);
		if (this.track != null)
		{
			if (this.track.getState() == 0)
			{
				this.track.release();
				this.track = null;
				success = false;
			}
			else
			{
				this.track.play();
				if (this.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) success = false;
			}
		}
		else success = false;

		if (success == false)
		{
			finish(ReaderEvent.FAIL_TO_START, "Failed to start command");
			return;
		}

		// Receive response.
		receiveResponse();
	}

	private boolean warmUp()
	{
		if (!DeviceConfig.warmUpEnabled)
		{
			return true;
		}
		// Read and discard about one second of input.
		short[] buffer = new short[bufferSize];
		int bufferLength = bufferSize;
		// One second of reads is samplesPerUnit buffers, for example 100 reads of 441 samples
		// each.
		int count = (int) (1.0 * samplesPerUnit);
		while (running && count-- > 0)
		{
			if (recorder.read(buffer, 0, bufferSize) <= 0)
			{
				finish(ReaderEvent.ERROR, "Record failed");
				return false;
			}
		}
		return true;
	}

	private boolean decodeStarted = false;
	private void receiveResponse()
	{
		// Start recording.
		short[] buffer = new short[bufferSize];
		int bufferLength = bufferSize;
		int count = 0;
		// 88200 bytes per second: 8-bit stereo at 44100 Hz uses two bytes per frame.
		double durationInSeconds = commandAudio.length / 88200.0;
		int deadline = halfUnitSamples;
		if (this.command == CommandType.GET_KSN) 
		{
			// A KSN reply must start within half a second plus the command's play time plus the
			// response time. A swipe waits for the full timeout.
			deadline += (int) ((durationInSeconds + FrameId.COMMAND_GET_KSN.getResponseTime()) * samplesPerUnit);
		}
		else
		{
			deadline = timeoutCount;
		}

		// Notify that recording for user card swipe.
		if (this.command == CommandType.ENABLE_SWIPE)
		{
			sendEvent(ReaderEvent.RECORDING_CARD, "");
		}
		else
		{
			sendEvent(ReaderEvent.RECORDING_KSN, "");
		}
		
		decodeStarted = false;
		while (running)
		{
			if (recorder.read(buffer, 0, bufferSize) <= 0)
			{
				finish(ReaderEvent.ERROR, "Record failed");
				return;
			}

			count++;

			byte[] bytesReceived = new byte[0];
			for (short element : buffer)
			{
				// Decoding stops at the first complete frame in a buffer; samples after it in that
				// buffer are dropped.
				if (toneDecoder.addSample(element))
				{
					bytesReceived = toneDecoder.getData();
					break;
				}
				else if(!decodeStarted 
						&& toneDecoder.getState() == ParseState.DATA
						&& toneDecoder.hasFormatId())
				{
					decodeStarted = true; // Only notify once.

					byte formatId = toneDecoder.getFormatId();
					// A card-swipe event is only sent while the last event sent was
					// RECORDING_CARD, and at most once per run because of decodeStarted.
					if(formatId >= FrameId.FORMAT_ID_6.getValue() && 
						formatId <= FrameId.FORMAT_ID_52.getValue() && this.out == ReaderEvent.RECORDING_CARD)
					{
						sendEvent(ReaderEvent.CARD_SWIPE_DETECTED, "");
					}
				}
			}

			// Once a frame has begun, the decoder going back to idle with no bytes counts as a
			// timeout. Before that, only the read deadline ends the wait.
			boolean timedOut = ((decodeStarted && bytesReceived.length == 0 && (toneDecoder.getState() == ParseState.IDLE)) 
					|| (!decodeStarted && count >= deadline));

			if (timedOut)
			{
				// Break out of loop since no more data is being received.
				if (this.command == CommandType.GET_KSN)
				{
					// No KSN received on KSN request.
					finish(ReaderEvent.NO_KSN_DETECTED, "");
				}
				else
				{
					// Timeout.
					finish(ReaderEvent.TIMEOUT, "");
				}
				return;
			}
			else if (bytesReceived.length > 0)
			{
				// Get card information from bytes received.
				ReaderEvent result;
				byte[] responseData = bytesReceived;

				// Decode the payload containing Card Data.
				if ((responseData = CardDecoder.extractPayload(bytesReceived)) != null && responseData.length > 1)

				{
					this.decodeStatus = DecodeStatus.DECODE_SUCCESS;
					if (this.command == CommandType.GET_KSN)
					{
						this.ksn = CardDecoder.parseKsn(responseData);
						if (this.ksn.equalsIgnoreCase("")) 
						{
							this.decodeStatus = DecodeStatus.DECODE_UNKNOWN_ERROR;
							result = ReaderEvent.DECODE_KSN_FAIL;
						}
						else
						{
							result = ReaderEvent.DECODE_KSN_SUCCESS;
						}
					}
					else // command == ENABLE_SWIPE.
					{
						CardDecoder.parseTracks(responseData, this.cardTracks);
						if (!CardDecoder.validateTracks(responseData, this.cardTracks)) 
						{
							this.decodeStatus = DecodeStatus.DECODE_UNKNOWN_ERROR;
							result = ReaderEvent.DECODE_CARD_FAIL;
						}
						else
						{
							result = ReaderEvent.DECODE_CARD_SUCCESS;
						}
					}
				}
				else // No usable payload.
				{
					this.decodeStatus = CardDecoder.getErrorStatus(responseData);
					if (this.command == CommandType.GET_KSN)
					{
						result = ReaderEvent.DECODE_KSN_FAIL;
					}
					// Reported as a swipe timeout.
					else if (CardDecoder.isSwipeTimeout(responseData))
					{
						this.decodeStatus = DecodeStatus.DECODE_SUCCESS;
						result = ReaderEvent.TIMEOUT;
					}
					else
					{
						result = ReaderEvent.DECODE_CARD_FAIL;
					}
				}

				// Quit if recording was manually cancelled.
				if (this.interrupted)
				{
					finish(ReaderEvent.INTERRUPTED, "Interrupted");
					return;
				}
				else if (result == ReaderEvent.TIMEOUT)
				{
					finish(ReaderEvent.TIMEOUT, "Card swipe Timeout");
					return;
				}
				else if (this.decodeStatus == DecodeStatus.DECODE_SWIPE_FAIL)
				{
					finish(result, "");
				}
				else
				{
					finish(result, "DecodeResult: " + this.decodeStatus.name());
				}
				return;
			}
		}

		// The loop only ends here when running was cleared by interrupt().
		finish(ReaderEvent.INTERRUPTED, "Interrupted.");
	}

	/**
	 * Frees the audio devices and restores the volume before sending the event, so a listener can
	 * start a new command straight away.
	 */
	private void finish(ReaderEvent out, String reason)
	{
		// Cleanup.
		this.running = false;
		if (recorder != null)
		{
			if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED)
			{
				recorder.stop();
			}
			recorder.release();
			this.recorder = null;
		}
		
		if (this.track != null)
		{
			if (this.track.getState() != 0)
			{
				this.track.pause();
				this.track.flush();
			}
			
			this.track.release();
			this.track = null;
		}
		
		// Reset volume.
		if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume)
		{
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
		}

		// Send signal to parent.
		sendEvent(out, reason);
	}

	private void sendEvent(ReaderEvent out, String reason)
	{
		this.out = out;
		// The event ordinal goes in arg1 and arg2. What 2 is the only message type ReaderHandler
		// acts on.
		Message message = this.handler.obtainMessage(2, this.out.ordinal(), this.out.ordinal(), reason);
		this.handler.sendMessage(message);
	}

	final DecodeStatus getDecodeStatus()
	{
		return this.decodeStatus;
	}

	final String getKsn()
	{
		return this.ksn;
	}

	final HashMap getCardTracks()
	{
		// Returns the same map the decoder fills, not a copy.
		return this.cardTracks;
	}
}
