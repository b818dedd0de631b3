/*
 * Turns a byte array into an 8-bit stereo PCM tone signal and plays it once through a static
 * AudioTrack at 44100 Hz. Each send call works on a new thread. It picks preamble lengths and the
 * carrier frequency, builds the signal with ToneGenerator and reports the expected duration to the
 * DataCallback. Then, under a class-wide lock, it sets the music stream volume, replaces the
 * previous track and sleeps for the signal's length. Because the lock is held through that sleep,
 * overlapping sends play one after another.
 */
package com.ralnenor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * <p>Uses the {@link AudioTrack} API on the Android {@link AudioManager} to
 * send audio signals to the card reader.</p>
 */
class AudioToneSender extends DataSender {
	private static final String TAG = AudioToneSender.class.getName();
	private static final Object lock = new Object();
	
	/**
	 * The reader interface.
	 */
	private EmvConstants reader;
	
	/**
	 * A listener which receives messages about send events.
	 */
	private DataCallback dataListener;
	
	/**
	 * When set, the output volume is raised by four steps.
	 */
	private boolean boostVolume;
	
	private AudioTrack audioTrack;

	protected AudioToneSender(EmvConstants reader, DataCallback callback) {
		this.reader = reader;
		this.dataListener = callback;
	}
	
	@Override
	protected final void send(final byte[] data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				double outputFrequency = 0;
				int preambleLength = AudioConstants.preambleLength;
				int postambleLength = AudioConstants.postambleLength;
				
				if (DeviceProfile.longPreamble || DataCallback.doublePreamble) {
					preambleLength = preambleLength << 1;	// Double the length
				}
				
				if (dataListener.highFrequency) {
					outputFrequency = AudioConstants.highOutputFrequency;
				}
				else {
					// Default
					outputFrequency = 3000.0;
				}

				// 3.675 is 11025 / 3000, so both lengths grow by the ratio of this frequency to
				// the 3000 Hz default; a length of 10, for instance, becomes ceil(36.75) = 37.
				if (outputFrequency == 11025) {
					preambleLength = (int) Math.ceil((double) preambleLength * 3.675);
					postambleLength = (int) Math.ceil((double) postambleLength * 3.675);
				}

				log(
						"[sendData] [run] preambleLength : " + preambleLength + ", postambleLength : " + postambleLength
								+ ", outputFrequency : " + outputFrequency);

				byte[] signal;
				// This range picks the low-tone option for the 3000 Hz default; any other
				// frequency uses the high-tone option.
				if (outputFrequency > 2999 && outputFrequency < 3001) {
					// 2.99 kHz - 3.01 kHz
					signal = ToneGenerator.generate(data, outputFrequency, false, preambleLength, postambleLength, AudioConstants.lowToneOption);
				}
				else {
					signal = ToneGenerator.generate(data, outputFrequency, false, preambleLength, postambleLength, AudioConstants.highToneOption);
				}

				// Stereo 8-bit output uses two bytes per frame, so one second is 88200 bytes; an
				// 8820-byte signal gives 100 ms, plus 30 = 130 ms.
				int bytesPerSecond = 44100 * 2;

				int sampleLength = signal.length;
				int duration = (int) Math.ceil((double) sampleLength * 1000.0 / (double) bytesPerSecond);
				duration += 30;	// 30 ms tail
				// The duration is reported before playback, while an earlier send may still hold
				// the lock.
				AudioToneSender.this.dataListener.onSendDuration(duration);
				
				synchronized (lock) {
					AudioManager audioManager = (AudioManager) AudioToneSender.this.reader.getContext().getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					// Reduce volume by configured amount
					int volumeAdjust = maxVolume - AudioConstants.volumeReduction;

					// When boosted, raise by four steps, capped at the stream maximum
					if (AudioToneSender.this.boostVolume) {
						volumeAdjust = Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volumeAdjust + 4);
					}

					// With a maximum of 15 and a reduction of 3, for instance, the target is 12,
					// or 15 when boosted, because 16 is capped.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeAdjust, 0);

					int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					
					// If the system kept a different level, the reader gets
					// VOLUME_WARNING_NOT_ACCEPTED and the same level is requested again with flag
					// 1, AudioManager.FLAG_SHOW_UI.
					if (currentVolume != volumeAdjust) {
						AudioToneSender.this.reader.notifyEvent(EmvConstants.ReaderEvent.VOLUME_WARNING_NOT_ACCEPTED, "");
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeAdjust, 1);
					}
					
					if (AudioToneSender.this.audioTrack != null) {
						try {
							AudioToneSender.this.audioTrack.stop();
							AudioToneSender.this.audioTrack.release();
							AudioToneSender.this.audioTrack = null;
						} catch (Exception e) {
							// ignore
						}
					}
					
					int minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
					// MODE_STATIC plays from a buffer written before play, so the buffer must hold
					// the whole signal; the platform minimum is the floor for short signals.
					int bufferSize = Math.max(minSize, signal.length);
					
					AudioToneSender.this.audioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
					AudioToneSender.this.audioTrack.setStereoVolume(1.0f, 1.0f);
					AudioToneSender.this.audioTrack.write(signal, 0, signal.length);
					
					try {
						AudioToneSender.this.audioTrack.play();
					}
					catch (Exception e) {
						// ignore
					}
					

					/**
					 * Wait until the signal is complete while holding the lock.
					 */
					try {
						Thread.sleep(duration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected final void reset() {
		if (this.audioTrack != null) {
			try {
				this.audioTrack.stop();
				this.audioTrack.release();
				this.audioTrack = null;
			} catch (IllegalStateException e) {
				// ignore
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * The next send reads this flag when it sets the volume.
	 */
	protected final void toggleBoost() {
		this.boostVolume = !this.boostVolume;
	}

	protected final void disableBoost() {
		this.boostVolume = false;
	}

	// Diagnostic messages are discarded.
	private void log(String message) {
	}
}
