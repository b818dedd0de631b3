/*
 * Runs one card-read attempt at a time: getKsn or enableSwipe move the state from idle to waiting,
 * require a headset with a microphone, then start a CardReadTask on a new worker thread and mark
 * the state recording. The task reports back through MessageHandler, which turns each read event
 * into a listener callback and, for ending events, returns the state to idle. A HeadsetReceiver
 * registered in the constructor stops the task on unplug or on a becoming-noisy broadcast, and
 * reports plug changes only while audio is marked routed. release unregisters that receiver and
 * blocks until any running task has stopped.
 */
package com.ralnenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class CardReaderSession {

	private Context context;
	private CardReaderApi.ReaderListener listener;
	/**
	 * Moves from IDLE to WAITING_FOR_DEVICE to RECORDING and back to IDLE; startTask acts only in
	 * WAITING_FOR_DEVICE, so a getKsn or enableSwipe call made while not idle is ignored without
	 * any callback.
	 */
	private CardReaderApi.ReaderState state;
	/**
	 * MessageHandler uses the no-argument Handler constructor, so it binds to the Looper of the
	 * thread that builds the session, and every task callback runs on that thread.
	 */
	private MessageHandler handler = new MessageHandler(this);
	private Thread workerThread;
	/**
	 * Kept after the task ends because the handler reads the KSN, card data and failure reason
	 * from it when reporting results.
	 */
	private CardReadTask readTask;
	private double timeoutSeconds;
	private boolean fastMode = false;
	private boolean audioRouted	= false;
	private HeadsetReceiver receiver;
	/**
	 * Last plug status seen, meaning headset and microphone both present; the receiver fires
	 * callbacks only when a broadcast changes it.
	 */
	private boolean headsetMicPlugged = false;
	/**
	 * Set by a becoming-noisy broadcast and cleared by the next headset-plug broadcast; while set,
	 * isHeadsetConnected reports false.
	 */
	private boolean noisyAudio = false;
	/**
	 * Each override reaches a new task only when its matching has flag is true, so the -1 and
	 * false defaults are not passed on by themselves.
	 */
	private boolean hasVolumeOverride = false;
	private boolean hasGainOverride = false;
	private int volumeOverride = -1;
	private boolean gainOverride = false;

	public CardReaderSession(Context context, CardReaderApi.ReaderListener listener) {
		this.state		= CardReaderApi.ReaderState.STATE_IDLE;
		this.context	= context;
		this.listener	= listener;
		audioRouted 	= false;
		headsetMicPlugged = false;
		noisyAudio = false;
		timeoutSeconds = 30;

		// Registered here so plug changes are tracked from construction rather than from the first
		// read.
		registerReceiver();

		// Probe whether the music stream can be set to its maximum, then restore it
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int MAX_MUSIC_VOLUME = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int CURRENT_MUSIC_VOLUME = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,	MAX_MUSIC_VOLUME, AudioManager.FLAG_VIBRATE);
		boolean setSuccess = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == MAX_MUSIC_VOLUME;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,	CURRENT_MUSIC_VOLUME, AudioManager.FLAG_VIBRATE);
	}

	/**
	 * The listener always hears onWaitingForDevice first, then onNoDeviceDetected if no headset
	 * microphone is found; otherwise the task starts and later events arrive through the handler.
	 */
	final void getKsn() {
		if(state == CardReaderApi.ReaderState.STATE_IDLE) {
			notifyWaiting();
			if(!isHeadsetConnected()) {
				notifyIdle();
				return;
			}
			startTask(ToneEncoder.Command.GET_KSN);
		}
	}

	/**
	 * Same sequence as getKsn, differing only in the command given to the task.
	 */
	final void enableSwipe() {
		if(state == CardReaderApi.ReaderState.STATE_IDLE) {
			notifyWaiting();
			if(!isHeadsetConnected()) {
				notifyIdle();
				return;
			}
			startTask(ToneEncoder.Command.ENABLE_SWIPE);
		}
	}

	/**
	 * Blocks the caller until the worker thread exits, then forces the state to idle; no listener
	 * callback is made here.
	 */
	final void cancel() {
		stopTask();
	}

	final CardReaderApi.ReaderState getState() {
		return state;
	}

	final boolean isHeadsetConnected() {
		if(noisyAudio) { return false; }
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		// Registering a null receiver only returns the sticky headset-plug intent, or null if none
		// has been sent since boot.
		Intent intent = context.registerReceiver(null, filter);
		if(intent == null) { return false; }

		int headset = intent.getExtras().getInt("state");
		int microphone = intent.getExtras().getInt("microphone");

		// Both extras must be 1, so headphones without a microphone count as not connected.
		if(headset == 1 && microphone == 1) {
			return true;
		} else {
			return false;
		}
	}

	final void setAudioRouted(boolean routed) {
		// On a change from unrouted to routed, refreshes headsetMicPlugged from the sticky intent
		// so the receiver compares later broadcasts with the current status and does not report a
		// plug that already happened.
		if(audioRouted != routed) {
			if(routed) {
				headsetMicPlugged = isHeadsetConnected();
			}
		}
		audioRouted = routed;
	}

	final void release() {
		if(receiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is ignored; nulling the field lets a later startTask register a new one.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignored) { }
			receiver = null;
		}
		stopTask();
		System.gc();
	}

	final class HeadsetReceiver extends BroadcastReceiver {

		private CardReaderSession owner = CardReaderSession.this;

		@Override
		public final void onReceive(Context context, Intent intent) {
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				owner.noisyAudio = true;
				owner.stopTask();
			}
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				owner.noisyAudio = false;
				int headset = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean isPlugged = headset == 1 && microphone == 1;

				// Example: going from no headset to one reporting state 1 and microphone 1 flips
				// isPlugged to true and calls onDevicePlugged if audio is routed; a repeat
				// broadcast with the same values does nothing.
				if(isPlugged != headsetMicPlugged) {

					headsetMicPlugged 	= isPlugged;

					if (isPlugged) {
						if (audioRouted) {
							listener.onDevicePlugged();
						}
					}
					else
					{
						if (audioRouted) {
							listener.onDeviceUnplugged();
						}
						// An unplug stops the task whether or not audio is routed.
						owner.stopTask();
					}
				}
			}
		}
	}

	private void registerReceiver() {
		// Does nothing while a receiver is already registered, so repeated calls never register
		// twice.
		if(receiver == null) {
			receiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(receiver, filter);
		}
	}

	private String startTask(ToneEncoder.Command command) {
		if(state == CardReaderApi.ReaderState.STATE_WAITING_FOR_DEVICE) {
			// Re-registers the receiver in case release removed it earlier.
			registerReceiver();
			readTask = new CardReadTask(handler, context, command, timeoutSeconds, fastMode);
			if(readTask == null) {
				notifyError("Failed to initialized.");
				return "";
			}
			if(hasVolumeOverride) {
				readTask.setVolumeOverride(volumeOverride);
			}
			if(hasGainOverride) {
				readTask.setGainOverride(gainOverride);
			}
			state = CardReaderApi.ReaderState.STATE_RECORDING;
			workerThread = new Thread(readTask);
			workerThread.start(); // Start the task
		}
		return "";
	}

	private void stopTask() {
		if(readTask != null) {
			readTask.stop(); // Signal the task to stop
		}
		try {
			// join has no timeout, so the caller waits until the task's run returns; an interrupt
			// ends the wait early and is ignored.
			if(workerThread != null && workerThread.isAlive()) {
				workerThread.join();
			}
		} catch (InterruptedException ignored) {
		}
		state = CardReaderApi.ReaderState.STATE_IDLE;
	}

	private void notifyWaiting() {
		state = CardReaderApi.ReaderState.STATE_WAITING_FOR_DEVICE;
		listener.onWaitingForDevice();
	}

	private void notifyIdle() {
		state = CardReaderApi.ReaderState.STATE_IDLE;
		listener.onNoDeviceDetected();
	}

	private void notifyError(String error) {
		state = CardReaderApi.ReaderState.STATE_IDLE;
		listener.onError(error);
	}

	/**
	 * Holds the session weakly so queued messages do not keep it alive after it is dropped.
	 */
	static final class MessageHandler extends Handler {

		private WeakReference<CardReaderSession> owner;

		MessageHandler(CardReaderSession owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public final void handleMessage(Message msg) {

			CardReaderSession manager = owner.get();
			// Messages arriving after the session is collected, or before any task exists, are
			// ignored.
			if( manager == null || manager.readTask == null) { return; }

			// Task state update
			if (msg.what == 2) {

				// arg1 carries the ReadEvent ordinal; a value outside the enum range throws
				// ArrayIndexOutOfBoundsException.
				final CardReadTask.ReadEvent event = CardReadTask.ReadEvent.values()[msg.arg1];

				switch (event) {
					case FAIL_TO_START:
						owner.get().notifyError((String)msg.obj);
						break;
					case ERROR:
						owner.get().notifyError((String)msg.obj);
						break;
					case INTERRUPTED:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onInterrupted();
						break;
					case TIMEOUT:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onTimeout();
						break;
					case NO_DEVICES_DETECTED:
						owner.get().notifyIdle();
						break;
					case DECODE_KSN_FAIL:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onDecodeFailed(manager.readTask.getFailureReason());
						break;
					case DECODE_CARD_FAIL:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onDecodeFailed(manager.readTask.getFailureReason());
						break;
					// A missing KSN is reported through onKsnDecoded just like a success, with
					// whatever getKsn returns.
					case NO_KSN_DETECTED:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onKsnDecoded(manager.readTask.getKsn());
						break;
					case DECODE_KSN_SUCCESS:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						owner.get().listener.onKsnDecoded(manager.readTask.getKsn());
						break;
					// These two progress events leave the state as RECORDING because the task is
					// still running.
					case RECORDING_CARD:
						owner.get().listener.onRecordingCard();
						break;
					case CARD_SWIPE_DETECTED:
						owner.get().listener.onCardSwipeDetected();
						break;
					case DECODE_CARD_SUCCESS:
						owner.get().state = CardReaderApi.ReaderState.STATE_IDLE;
						HashMap<String, String> extras = manager.readTask.getCardData();
						owner.get().listener.onCardDecoded(extras);
						break;

					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	}
}
