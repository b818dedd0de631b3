/*
 * Records mono 16-bit PCM at 44100 Hz on a background thread and passes the samples to a
 * ToneDetector, which reports detected data and silence through the DataCallback given at
 * construction. start2 opens and starts the AudioRecord under a class-wide lock and then starts
 * the read loop. stop clears the recording flag, joins that thread, and only then stops and
 * releases the recorder. startCapture and takeSamples bracket an optional raw copy of the same
 * stream, kept in a ByteArrayOutputStream.
 */
package com.ralnenor;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioRecorder extends InputPump {
	private static final Object lock = new Object();
	/**
	 * The arguments 16 and 2 are the values of AudioFormat.CHANNEL_IN_MONO and ENCODING_PCM_16BIT,
	 * the format opened in start2; the internal buffer is fifty times the platform minimum.
	 */
	private static final int bufferSize = 50 * AudioRecord.getMinBufferSize(44100, 16, 2);

	private AudioRecord audioRecord;
	private Thread recordThread;
	private DataCallback listener;
	private ToneDetector toneDetector;
	private ByteArrayOutputStream buffer;
	protected boolean recording = false;
	protected boolean muted = false;
	/**
	 * True while recorded audio samples are being collected.
	 */
	private boolean collecting = false;

	protected AudioRecorder(DataCallback callback) {
		super();
		this.buffer = new ByteArrayOutputStream();
		this.listener = callback;
		this.resetDetector();
	}

	protected final void resetDetector() {
		// Starts a fresh detector in SILENCE at 44100 Hz, so any partly decoded state is dropped.
		this.toneDetector = new ToneDetector(ToneDetector.ToneState.SILENCE, AudioConstants.detectorThreshold, 44100, AudioConstants.detectorWindow, null, AudioConstants.detectorLimit);
	}

	/**
	 * Start recording the audio input on a separate thread.
	 */
	@Override
	protected final void start2() {
		if (recording) {
			return;
		}
		
		synchronized (lock) {
			this.recording = true;
			
			try {
				if (audioRecord != null) {
					audioRecord.stop();
				}
			}
			catch (Exception ex) {
				// ignore
			}
			
			audioRecord = new AudioRecord(AudioConstants.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			// State 0 means the recorder is not yet initialized; it waits 200 ms and then up to
			// 1000 ms more, and gives up if it is still not initialized.
			if (audioRecord.getState() == 0) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (audioRecord.getState() == 0) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			if (audioRecord.getState() == 0) {
				audioRecord.release();
				audioRecord = null;
				// Clearing the flag lets a later start2 call try again, because the early return
				// at the top fires only while recording is true.
				recording = false;
				return;
			}

			audioRecord.startRecording();
		}
		
		this.recordThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				byte[] audioBuffer = new byte[4096];
				// 26460 bytes is 0.3 s of mono 16-bit audio at 88200 bytes per second; these reads
				// are dropped before detection or capture.
				int bytesDiscarded = 26460;	// bytes skipped at the start of recording
				
				while (recording) {
					int size = audioRecord.read(audioBuffer, 0, audioBuffer.length);
					
					if (bytesDiscarded > 0) {
						bytesDiscarded -= size;
						continue;
					}
					
					if (size <= 0) {
						continue;
					}
					
					if (collecting) {
						buffer.write(audioBuffer, 0, size);
					}
					
					for (int i = 0; i < size - 1; i += 2) {
						// Samples are little-endian, so bytes 0x34 then 0x12 give 0x1234; the
						// bound size - 1 leaves an unpaired last byte unused.
						short shortSample = (short)((int)audioBuffer[i] & 255 | ((int)audioBuffer[i + 1] & 255) << 8);
						byte[] dataRead = null;
						// Callbacks run on this recording thread; onDataDetected comes before
						// onDataReceived, and onSilence fires for every sample while the detector
						// reports silence.
						if (toneDetector.addSample(shortSample)) {
							listener.onDataDetected();
							dataRead = toneDetector.getData();
							listener.onDataReceived(dataRead);
						}

						if (toneDetector.isSilent()) {
							listener.onSilence();
						}
					}
				}
			}
		});
		
		this.recordThread.start();
	}

	/**
	 * Stop recording the audio input.
	 */
	@Override
	protected final void stop() {
		synchronized (lock) {
			this.recording = false;
			
			if (this.recordThread != null) {
				try {
					// Joining first means the thread has finished its last read before the
					// recorder is stopped and released.
					this.recordThread.join();
				} catch (InterruptedException e) {
					// ignore
				}
			}
			
			if (this.audioRecord != null) {
				try {
					this.audioRecord.stop();
				} catch (Exception e) {
					// ignore
				}
				
				this.audioRecord.release();
				this.audioRecord = null;
			}
		}
	}

	protected final void startCapture() {
		this.buffer.reset();
		this.collecting = true;
	}

	protected final short[] takeSamples() {
		this.collecting = false;
		byte[] bytes = this.buffer.toByteArray();
		this.buffer.reset();
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < bytes.length; i += 2) {
			// Uses the same little-endian pairing as the live loop; the reset means the next
			// capture starts empty.
			samples[i / 2] = (short) ((bytes[i] & 255) | ((bytes[i + 1] & 255) << 8));
		}
		return samples;
	}
}
