/*
 * Worker thread that takes AudioSender's queued messages one at a time in FIFO order and turns
 * each one into sound. It waits on queueLock until a message arrives or it is stopped, and it
 * records each DeviceCommand as currentCommand. It then forces the music stream volume and either
 * writes into the shared stream track or builds a static track and sleeps through its playback.
 * Finally it arms a timeout for the current command.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class SenderThread extends Thread {
		
	private AudioSender owner;
	boolean stopped = false;
	
	SenderThread(AudioSender owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// stopThreads sets stopped and notifies queueLock, so both loops end without a message
		// being taken.
		while (!stopped) {
			Message msg;
			synchronized (owner.queueLock) {
				while ( !stopped && 
					(owner.queue.size() <= 0) ) {
					
					try {
						owner.queueLock.wait();
					} catch (InterruptedException e) {}					

				}
				if ( stopped )
					break;
				// The message is taken under queueLock, so a stop check and the removal cannot
				// race with another wake-up.
				msg = (Message)(owner.queue.remove(0));
			}
			
			// Sending anything cancels the running timeout, which the new send replaces below.
			if ( owner.timeoutThread != null ) {
				owner.timeoutThread.cancelled = true;
				owner.timeoutThread = null;
			}
			
			if ( msg instanceof DeviceCommand )
				owner.currentCommand = (DeviceCommand)msg;
			
			byte[] data = msg.toBytes();
			
			synchronized (owner.writeLock) {
	
				AudioManager audioManager = (AudioManager) owner.context.getSystemService(
					Context.AUDIO_SERVICE);
				
				int maxVolume = audioManager.getStreamMaxVolume(
					AudioManager.STREAM_MUSIC);
				// change volume offset
				maxVolume -= Settings.volumeOffset;
				if( owner.boostVolume ) {
					maxVolume = Math.min(audioManager.getStreamMaxVolume(
						AudioManager.STREAM_MUSIC), maxVolume + 4);
				}

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
				int volume = audioManager.getStreamVolume(
					AudioManager.STREAM_MUSIC);
				
				// If the system did not apply the level, a warning is posted and the volume is set
				// again with flag 1, AudioManager.FLAG_SHOW_UI.
				if ( volume != maxVolume ) {
					owner.listener.postErrorEvent(
						Constants.VOLUME_WARNING_NOT_ACCEPTED,
						"");
					volume = maxVolume;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
				}

				if ( !Settings.streamMode ) {
		
					if ( owner.audioTrack != null ) {
						try {
							owner.audioTrack.stop();
							owner.audioTrack.release();
							owner.audioTrack = null;
						} catch (Exception e) {}
					}
					
					int bufferSize = AudioTrack.getMinBufferSize(
						44100,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_8BIT);
					int audioLength = data.length;
					// A static track must hold the whole message, so the buffer is never smaller
					// than the data.
					int finalBufferSize = Math.max(bufferSize, audioLength);
					owner.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						44100,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_8BIT,
						finalBufferSize,
						AudioTrack.MODE_STATIC );
					owner.audioTrack.setStereoVolume(1, 1);
					owner.audioTrack.write(data, 0, data.length);
					try {
						owner.audioTrack.play();
					} catch (Exception e) {}
					
					// wait until the static buffer has been played
					int duration = (int)(Math.ceil(1000.0 *
						data.length /
						88200.0));
					// 44100 Hz stereo at 8 bits is 88200 bytes per second, so 8820 bytes sleep 100
					// + 30 = 130 ms; sleeping while holding writeLock keeps the next write from
					// cutting the playback off.
					duration += 30;
					try {
						sleep(duration);
					} catch (InterruptedException e) { e.printStackTrace(); }

				} else {

					try {
						// In stream mode the write blocks until the data is queued in the track; a
						// failure is swallowed and the message is lost.
						owner.audioTrack.write(data, 0, data.length);
					} catch (Exception e) {}

				}
				
			}
			
			// The timeout starts only after the write or sleep returns, so it measures time after
			// the audio has been sent.
			if (owner.currentCommand != null && owner.currentCommand instanceof DeviceCommand) {
				owner.startTimeoutThread(owner.currentCommand);
			}
				
		}
	}
}
