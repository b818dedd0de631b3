/*
 * Turns queued messages into 44100 Hz 8-bit stereo PCM sent through an AudioTrack, and tracks the
 * one DeviceCommand that is waiting for a device response. enqueue adds to the shared synchronized
 * queue and wakes the SenderThread waiting on queueLock. That thread sets currentCommand, writes
 * the audio, then starts a TimeoutThread, which on expiry either re-queues the command or gives
 * up. retry applies the same resend policy on demand, and clearIfMatched ends the wait when a
 * matching response arrives. The constructor starts no sender thread: restart is what creates and
 * starts the SenderThread.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AudioSender {

	/**
	 * Held by SenderThread around volume setup and each audio write, so two writes never
	 * interleave on the track.
	 */
	final Object writeLock = new Object();
	/**
	 * Monitor the SenderThread waits on while the queue is empty; every add to the queue is
	 * followed by a notify on it.
	 */
	final Object queueLock = new Object();
	DeviceCallback listener;
	protected static final byte[] SILENCE_DATA =
		new byte[]{100, 100, 105, 110, 103, (byte)0x00};
	protected static final byte[] WAKE_DATA =
		new byte[]{(byte)0xc4, (byte)0x4b, (byte)0x86, 0x6e};
	List queue = Collections.synchronizedList(new ArrayList());
	DeviceCommand currentCommand;
	/**
	 * Reset to false when a new DeviceCommand is enqueued; while true, retry and TimeoutThread
	 * allow only one resend before waking DeviceCallback.lock instead.
	 */
	boolean waitingForResponse = false;
	private SenderThread senderThread;
	TimeoutThread timeoutThread;
	Context context;
	boolean boostVolume;
	AudioTrack audioTrack;
	/**
	 * Resend counter, reset by every accepted enqueue; outside waitingForResponse it allows up to
	 * 4 resends.
	 */
	int retryCount;
	
	protected AudioSender(DeviceCallback _listener, Context context) {
		this.listener = _listener;
		this.context = context;
		
		if ( Settings.streamMode ) {
			if ( audioTrack != null ) {
				try {
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
				} catch (Exception e) {}
			}
			
			// The buffer is the platform minimum for this format; any failure while building the
			// track is swallowed, so audioTrack may stay null or not playing.
			int bufferSize = AudioTrack.getMinBufferSize(
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT);
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT,
					bufferSize,
					AudioTrack.MODE_STREAM);
				audioTrack.setStereoVolume(1, 1);
				audioTrack.play();
			} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Unlike the constructor, exceptions from creating the new stream-mode track reach the caller
	 * here.
	 */
	protected final void resetAudioTrack() {
		if ( audioTrack != null ) {
			try {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			} catch (Exception e) {}
		}
		if ( Settings.streamMode ) {
			int bufferSize = AudioTrack.getMinBufferSize(
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1, 1);
			audioTrack.play();
		}
	}
	
	protected final boolean enqueue(Message msg) {
		// A second DeviceCommand is refused while one is pending, but non-command messages are
		// always queued.
		if ( currentCommand != null && msg instanceof DeviceCommand )
			return false;
		else {
			if ( msg instanceof DeviceCommand )
				waitingForResponse = false;
			
			// Any accepted message restarts the resend budget, including one that is not a
			// command.
			retryCount = 0;
			
			// The list is synchronized on its own, so the add needs no queueLock; the notify is
			// what wakes the sender.
			queue.add(msg);
			synchronized ( queueLock ) {
				queueLock.notify();
			}
			return true;
		}
	}
	
	void startTimeoutThread(DeviceCommand c) {
		if ( timeoutThread != null ) {
			timeoutThread.cancelled = true;
			timeoutThread = null;
		}
		// The timeout holds a copy, and that copy's priority is forced to 1 unless its command
		// code is 80.
		DeviceCommand finalCommand = (DeviceCommand)c.copy();
		if ( finalCommand.getCommandCode() != 80 )
			finalCommand.setPriority((byte)1);
		timeoutThread = new TimeoutThread(this, finalCommand);
		timeoutThread.start();
	}
	
	/**
	 * Returns -1 when no command is pending.
	 */
	protected final byte getCurrentCommandCode() {
		byte commandCode;
		if ( currentCommand != null )
			commandCode = currentCommand.getCommandCode();
		else
			commandCode = (byte)-1;
		return commandCode;
	}
	
	protected final void clearCurrentCommand() {
		currentCommand = null;
		if ( timeoutThread != null ) {
			timeoutThread.cancelled = true;
			timeoutThread = null;
		}
	}
	
	/**
	 * Clears when the response code equals the pending code, or is -122 while -121 is pending; a
	 * status of -15 clears even when nothing is pending.
	 */
	protected final void clearIfMatched(Response r) {
		if ( currentCommand != null && (
			(r.getCommandCode() == currentCommand.getCommandCode()) ||
			(r.getCommandCode() == -122 && 
				currentCommand.getCommandCode() == -121) ) ||
			(r.getStatus() == -15) )
			clearCurrentCommand();
	}
	
	/**
	 * Resends at once using TimeoutThread's budget but without toggling volume boost; for example,
	 * with retryCount 0 to 3 the command is re-queued, and at 4 CRC_ERROR is posted.
	 */
	protected final void retry() {
		if ( currentCommand != null ) {
			if ( timeoutThread != null ) {
				timeoutThread.cancelled = true;
				timeoutThread = null;
			}
			// Saved before clearCurrentCommand nulls the field.
			DeviceCommand finalCommand = currentCommand;
			clearCurrentCommand();
			if ( waitingForResponse ) {
				if ( retryCount > 0 ) {
					synchronized (DeviceCallback.lock) {
					   DeviceCallback.lock.notify();
					}
				}
				else {
					retryCount++;
					queue.add(finalCommand);
					synchronized ( queueLock ) {
						queueLock.notify();
					}
				}
			}
			else if ( retryCount < 4 ) {
				retryCount++;
				queue.add(finalCommand);
				synchronized ( queueLock ) {
					queueLock.notify();
				}
			}
			else {
				listener.postErrorEvent(
					Constants.CRC_ERROR, "");
			}
		}
	}
	
	protected final void restart() {
		// stopThreads clears currentCommand, so it is saved and restored here and its timeout
		// re-armed after the new track is built.
		DeviceCommand pendingCommand = currentCommand;
		stopThreads();
		currentCommand = pendingCommand;
		senderThread = new SenderThread(this);
		senderThread.start();
		
		if ( Settings.streamMode ) {
			if ( audioTrack != null ) {
				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Exception e) {}
			}
			
			int bufferSize = AudioTrack.getMinBufferSize(
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1, 1);
			audioTrack.play();
		}
		
		if ( currentCommand != null )
			startTimeoutThread(currentCommand);
	}
	
	/**
	 * Only sets the flag and notifies the sender so it leaves its wait; it does not wait for the
	 * thread to exit.
	 */
	protected final void stopThreads() {
		if ( senderThread != null ) {
			senderThread.stopped = true;
			synchronized (queueLock) {
				queueLock.notify();
			}
			senderThread = null;
		}
		clearCurrentCommand();
	}
	
	/**
	 * SenderThread reads this to raise the volume by up to 4 steps.
	 */
	protected final void toggleBoostVolume() {
		boostVolume = !boostVolume;
	}
	
	protected final void resetBoostVolume() {
		boostVolume = false;
	}
	
}
