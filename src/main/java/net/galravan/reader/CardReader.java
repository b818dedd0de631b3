/*
 * Runs one audio-jack card reader session at a time through the idle, waiting-for-device and
 * recording states. requestKsn or requestSwipe checks for a headset with a microphone, then starts
 * an AudioSwipeReader on a worker thread. The task posts status messages to ReaderHandler, which
 * turns them into listener callbacks and returns the state to idle on each final outcome.
 * HeadsetReceiver updates the shared plug, microphone and noisy flags and stops the running task
 * when audio is lost. stopTask joins the worker before resetting the state, and release also
 * unregisters the receiver.
 */
package net.galravan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.galravan.reader.ReaderController.ReaderControllerState;
import net.galravan.reader.ReaderController.ReaderStateChangedListener;
import net.galravan.reader.SwipeSignal.Command;

final class CardReader {
	AudioSwipeReader readerTask;
	private Thread worker;
	private HeadsetReceiver headsetReceiver;
	private Context context;
	private double timeoutSeconds;
	private boolean hasLevel = false;
	private boolean hasInvert = false;
	private int level = -1;
	private boolean invert = false;
	private boolean highSensitivity = false;
	ReaderControllerState state;
	ReaderStateChangedListener listener;
	private CardReader.ReaderHandler handler;
	boolean headsetPlugged;
	boolean micConnected;
	boolean audioNoisy;

	public CardReader(Context context, ReaderStateChangedListener listener) {
		this.handler = new CardReader.ReaderHandler(this);
		this.state = ReaderControllerState.STATE_IDLE;
		this.context = context;
		this.listener = listener;
		this.headsetPlugged = false;
		this.micConnected = false;
		this.audioNoisy = false;
		this.timeoutSeconds = 30.0D;
		// The receiver is registered here so plug and noisy broadcasts are tracked before any
		// request is made.
		this.registerReceiver();
		// Probes whether the music stream can be raised to its maximum volume, then restores it
		boolean volumeOk = false;
		AudioManager audioManager = (AudioManager)this.context.getSystemService("audio");
		int maxVolume = audioManager.getStreamMaxVolume(3);
		int originalVolume = audioManager.getStreamVolume(3);
		audioManager.setStreamVolume(3, maxVolume, 16);
		volumeOk = audioManager.getStreamVolume(3) == maxVolume;
		audioManager.setStreamVolume(3, originalVolume, 16);
	}

	final void requestKsn() {
		// A request made while waiting or recording is dropped without any callback.
		if(this.state == ReaderControllerState.STATE_IDLE) {
			// The waiting callback always comes first, followed by either onNoDeviceDetected or
			// the reader start.
			this.enterWaiting();
			if(!this.isHeadsetConnected()) {
				this.notifyNoDevice();
			} else {
				this.startReader(Command.GET_KSN);
			}

		}
	}

	final void requestSwipe() {
		if(this.state == ReaderControllerState.STATE_IDLE) {
			this.enterWaiting();
			if(!this.isHeadsetConnected()) {
				this.notifyNoDevice();
			} else {
				this.startReader(Command.ENABLE_SWIPE);
			}

		}
	}

	final void stop() {
		this.stopTask();
	}

	final ReaderControllerState getState() {
		return this.state;
	}

	final boolean isHeadsetConnected() {
		// Once audio has become noisy, this stays false until a later HEADSET_PLUG broadcast
		// clears the flag.
		if(this.audioNoisy) {
			return false;
		} else {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("android.intent.action.HEADSET_PLUG");
			// Passing a null receiver registers nothing and returns the last sticky HEADSET_PLUG
			// intent, or null if none has been sent.
			Intent intent = this.context.registerReceiver((BroadcastReceiver)null, intentfilter);
			if(intent == null) {
				return false;
			} else {
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// Both values must be 1, so headphones reporting microphone 0 count as not
				// connected.
				return state == 1 && microphone == 1;
			}
		}
	}

	final boolean getHeadsetPlugged() {
		return this.headsetPlugged;
	}

	final void setHeadsetPlugged(boolean headsetPlugged) {
		// The microphone check is refreshed only on a change from unplugged to plugged; setting
		// false or repeating true leaves micConnected unchanged.
		if(this.headsetPlugged != headsetPlugged && headsetPlugged) {
			this.micConnected = this.isHeadsetConnected();
		}

		this.headsetPlugged = headsetPlugged;
	}

	final void release() {
		if(this.headsetReceiver != null) {
			try {
				this.context.unregisterReceiver(this.headsetReceiver);
			} catch (IllegalArgumentException ignored) {
				;
			}

			this.headsetReceiver = null;
		}

		this.stopTask();
		System.gc();
	}

	private void registerReceiver() {
		if(this.headsetReceiver == null) {
			this.headsetReceiver = new HeadsetReceiver(this, (byte)0);
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HEADSET_PLUG");
			filter.addAction("android.media.AUDIO_BECOMING_NOISY");
			this.context.registerReceiver(this.headsetReceiver, filter);
		}

	}

	final void setLevel(int level) {
		this.hasLevel = true;
		this.level = level;
	}

	final void setInvert(boolean invert) {
		this.hasInvert = true;
		this.invert = invert;
	}

	final void setHighSensitivity(boolean highSensitivity) {
		this.highSensitivity = highSensitivity;
	}

	private String startReader(Command command) {
		// The reader starts only from the waiting state that enterWaiting sets, so calls in any
		// other state just return an empty string.
		if(this.state == ReaderControllerState.STATE_WAITING_FOR_DEVICE) {
			// This registers the receiver again if release removed it earlier.
			this.registerReceiver();
			this.readerTask = new AudioSwipeReader(this.handler, this.context, command, this.timeoutSeconds, this.highSensitivity);
			if(this.readerTask == null) {
				this.fail("Failed to initialized.");
				return "";
			}

			// Level and invert are passed on only after their setters have been called; otherwise
			// the task keeps its own defaults, while highSensitivity is always passed.
			if(this.hasLevel) {
				this.readerTask.setTargetVolume(this.level);
			}

			if(this.hasInvert) {
				this.readerTask.setSkipCheck(this.invert);
			}

			// The state is set before the thread starts, so a request arriving during startup is
			// already rejected.
			this.state = ReaderControllerState.STATE_RECORDING;
			this.worker = new Thread(this.readerTask);
			this.worker.start();
		}

		return "";
	}

	final void stopTask() {
		// This signals the task and then blocks the calling thread until the worker exits. An
		// interrupt is swallowed and the state still ends as idle.
		if(this.readerTask != null) {
			this.readerTask.stop();
		}

		try {
			if(this.worker != null && this.worker.isAlive()) {
				this.worker.join();
			}
		} catch (InterruptedException ignored) {
			;
		}

		this.state = ReaderControllerState.STATE_IDLE;
	}

	private void enterWaiting() {
		this.state = ReaderControllerState.STATE_WAITING_FOR_DEVICE;
		this.listener.onWaitingForDevice();
	}

	final void notifyNoDevice() {
		this.state = ReaderControllerState.STATE_IDLE;
		this.listener.onNoDeviceDetected();
	}

	private void fail(String message) {
		this.state = ReaderControllerState.STATE_IDLE;
		this.listener.onError(message);
	}

	/**
	 * The reader is held weakly so queued messages do not keep it alive; messages are dropped once
	 * it is collected or before any task exists.
	 */
	static final class ReaderHandler extends Handler {
		private WeakReference readerRef;

		ReaderHandler(CardReader reader) {
			this.readerRef = new WeakReference(reader);
		}

		@Override
		public final void handleMessage(Message message) {
			CardReader reader = (CardReader)this.readerRef.get();
			if(reader != null && reader.readerTask != null) {
				// Messages with what 1 are ignored. Messages with what 2 carry a SwipeStatus
				// ordinal in arg1 and, for failures, the error text in obj.
				if(message.what == 1) {
					;
				} else if(message.what == 2) {
					SwipeStatus status = SwipeStatus.values()[message.arg1];
					switch(status) {
						case NO_DEVICES_DETECTED:
							reader.notifyNoDevice();
							break;
						case RECORDING_CARD:
							// Progress statuses such as this one leave the state as recording.
							reader.listener.onWaitingForCardSwipe();
							break;
						case FAIL_TO_START:
							reader.fail((String)message.obj);
							break;
						case CARD_SWIPE_DETECTED:
							reader.listener.onCardSwipeDetected();
							break;
						case ERROR:
							reader.fail((String)message.obj);
							break;
						case DECODE_KSN_SUCCESS:
						case NO_KSN_DETECTED:
							// Final statuses reset the state to idle before the callback runs, so
							// the listener may start a new request from inside it.
							reader.state = ReaderControllerState.STATE_IDLE;
							reader.listener.onGetKsnCompleted(reader.readerTask.getKsn());
							break;
						case DECODE_KSN_FAIL:
						case DECODE_CARD_FAIL:
							reader.state = ReaderControllerState.STATE_IDLE;
							reader.listener.onDecodeError(reader.readerTask.getDecodeResult());
							break;
						case DECODE_CARD_SUCCESS:
							reader.state = ReaderControllerState.STATE_IDLE;
							HashMap cardData = reader.readerTask.getCardData();
							reader.listener.onDecodeCompleted(cardData);
							break;
						case INTERRUPTED:
							reader.state = ReaderControllerState.STATE_IDLE;
							reader.listener.onInterrupted();
							break;
						case TIMEOUT:
							reader.state = ReaderControllerState.STATE_IDLE;
							reader.listener.onTimeout();
					}
				}

				super.handleMessage(message);
			}

		}
	}

	static final class HeadsetReceiver extends BroadcastReceiver {
		/**
		 * Unlike the handler, the receiver holds the reader strongly until release unregisters it.
		 */
		private CardReader reader;

		private HeadsetReceiver(CardReader reader) {
			this.reader = reader;
		}

		public final void onReceive(Context context, Intent intent) {
			if("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
				// The noisy flag makes isHeadsetConnected report false, and any running read is
				// stopped.
				this.reader.audioNoisy = true;
				this.reader.stopTask();
			}

			if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				this.reader.audioNoisy = false;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean micConnected = state == 1 && microphone == 1;
				// Repeated broadcasts with an unchanged microphone status are dropped, so
				// callbacks fire only on a transition.
				if(micConnected == this.reader.micConnected) {
					return;
				}

				this.reader.micConnected = micConnected;
				if(micConnected) {
					// The plug and unplug callbacks need headsetPlugged to be set through
					// setHeadsetPlugged, but losing the microphone stops the task either way.
					if(this.reader.headsetPlugged) {
						this.reader.listener.onDevicePlugged();
					}
				} else {
					if(this.reader.headsetPlugged) {
						this.reader.listener.onDeviceUnplugged();
					}

					this.reader.stopTask();
					return;
				}
			}

		}

		/**
		 * The byte argument is unused; this constructor just delegates to the private one.
		 */
		HeadsetReceiver(CardReader reader, byte b) {
			this(reader);
		}
	}
}
