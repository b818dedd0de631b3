package swipe.headset;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

final class SwipeReader
{
	private Context context;
	private ReaderHandler handler;
	SwipeRecorder recorder;
	private Thread thread;

	// Attached device status.
	private HeadsetReceiver headsetReceiver;
	boolean headsetConnected;
	boolean microphoneConnected;
	boolean audioNoisy; // Set by the noisy-audio broadcast, cleared by the next headset plug broadcast.
	ReaderListener listener;

	// Reader internal state.
	private double timeoutSeconds;
	ReaderState state;

	/**
	 * Creates a reader using the given context and listener.
	 * 
	 * @param context The context to use for the reader.
	 * @param listener The listener to receive reader events.
	 */
	public SwipeReader(Context context, ReaderListener listener)
	{
		this.handler = new ReaderHandler(this);
		this.state = ReaderState.STATE_IDLE;

		this.context = context;
		this.listener = listener;

		this.headsetConnected = false;
		this.microphoneConnected = false;
		this.audioNoisy = false;
		this.timeoutSeconds = 30;

		registerHeadsetReceiver();
	}

	final void requestKsn()
	{
		// Commands start only from idle, so a second request while one is running is ignored
		// rather than queued.
		if (this.state == ReaderState.STATE_IDLE)
		{
			// The state must become waiting-for-device first, because startCommand returns without
			// doing anything from any other state.
			waitForDevice();

			// Reads the sticky headset broadcast rather than the tracked flags, so the check holds
			// even before any plug broadcast reaches the receiver.
			if (!isHeadsetConnected())
			{
				returnToIdle();
				return;
			}

			startCommand(CommandType.GET_KSN);
		}
	}

	final void requestEnableSwipe()
	{
		if (this.state == ReaderState.STATE_IDLE)
		{
			waitForDevice();

			if (!isHeadsetConnected())
			{
				returnToIdle();
				return;
			}

			startCommand(CommandType.ENABLE_SWIPE);
		}
	}

	/**
	 *  Cancels any cancellable processes that may be still running.
	 */
	final void cancel()
	{
		stopRecording();
	}

	/**
	 * Returns the current state of the reader.
	 * 
	 * @return The reader's state.
	 */
	final ReaderState getState()
	{
		return this.state;
	}
	
	/**
	 * Returns whether a headset with a microphone is currently plugged in.
	 * 
	 * @return True if the headset is connected, false otherwise.
	 */
	final boolean isHeadsetConnected()
	{
		// After a becoming-noisy broadcast the headset counts as absent until the next plug
		// broadcast clears the flag.
		if(audioNoisy)
		{
			return false; 
		}
		else
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);

			// Registering a null receiver only returns the last sticky headset-plug intent; it is
			// null if no headset broadcast has been sent since boot.
			Intent intent = context.registerReceiver(null, filter);
			if(intent == null) { return false; }

			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");

			// Only a plugged headset that also reports a microphone counts, since the reader both
			// plays the command and records the reply.
			if (state == 1 && microphone == 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Sets the headset connection state to a manual value.
	 * When it changes to connected, the microphone state is read again.
	 * 
	 * @param connected The new connection state for the headset.
	 */
	final void setHeadsetState(boolean connected) 
	{
		// The microphone is only re-read on a false-to-true change; setting false leaves the last
		// microphone value in place.
		if(headsetConnected!=connected && connected)
		{
			microphoneConnected = isHeadsetConnected();
		}
		headsetConnected = connected; 
	}

	/**
	 * Releases all of the resources used by this component.
	 */
	final void release()
	{
		// Unregister broadcast receivers.
		if (this.headsetReceiver != null)
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException, so
			// a repeated release is tolerated.
			try
			{
				this.context.unregisterReceiver(this.headsetReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// Receiver not registered.
			}

			this.headsetReceiver = null;
		}

		stopRecording();

		System.gc();
	}

	private void registerHeadsetReceiver()
	{
		if (this.headsetReceiver == null)
		{
			this.headsetReceiver = new HeadsetReceiver(this);

			// Setup filter for headset intents.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			this.context.registerReceiver(this.headsetReceiver, filter);
		}
	}

	/**
	 * Always returns an empty string; callers learn the outcome through listener events.
	 */
	private String startCommand(CommandType type)
	{
		if (this.state != ReaderState.STATE_WAITING_FOR_DEVICE)
		{
			return "";
		}

		// Re-registers the receiver in case release() dropped it, so plug and noisy events can
		// still stop this recording.
		registerHeadsetReceiver();

		// The timeout only bounds a swipe wait; a KSN request uses its own shorter deadline inside
		// the recorder.
		this.recorder = new SwipeRecorder(this.handler, this.context, type, timeoutSeconds, false);
		if (this.recorder == null)
		{
			fail("Failed to initialized.");
		}
		else
		{
			this.state = ReaderState.STATE_RECORDING;
			this.thread = new Thread(this.recorder);
			this.thread.start();
		}
		return "";
	}

	/**
	 * Blocks the caller until the recording thread ends; the recorder sees the cleared running
	 * flag at its next buffer read.
	 */
	final void stopRecording()
	{
		if (this.recorder != null)
		{
			this.recorder.interrupt();
		}

		try
		{
			if (this.thread != null && this.thread.isAlive())
			{
				this.thread.join();
			}
		}
		catch (InterruptedException e)
		{
			// Do nothing, tried to kill recording thread.
		}
		
		// Always ends idle, even when no recording was running.
		this.state = ReaderState.STATE_IDLE;
	}

	private void waitForDevice()
	{
		this.state = ReaderState.STATE_WAITING_FOR_DEVICE;
		this.listener.onWaitingForDevice();
	}

	final void returnToIdle()
	{
		this.state = ReaderState.STATE_IDLE;
		this.listener.onDeviceNotFound();
	}

	void fail(String error)
	{
		this.state = ReaderState.STATE_IDLE;
		this.listener.onError(error);
	}
}
