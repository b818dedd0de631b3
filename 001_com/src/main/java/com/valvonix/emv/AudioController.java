/*
 * Manages microphone capture of 16-bit mono PCM at 44100 Hz and the background thread that decodes
 * it. startRecording creates and starts an AudioRecord, then launches an AudioReadTask that keeps
 * reading while recording is true. stopRecording clears that flag, joins the thread and releases
 * the recorder. beginCapture and takeSamples mark a window in which the read thread also copies
 * raw bytes into buffer. The read thread also writes decoder, skipSamples, ready and errorCount,
 * which this class holds.
 */
package com.valvonix.emv;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioController {
    protected static final byte[] header = new byte[]{0, 0, 0, 0};
    /**
     * Fifty times the platform's minimum buffer for the same rate, channel and encoding that are
     * passed to each AudioRecord.
     */
    private static final int bufferSize = (AudioRecord.getMinBufferSize(44100, 16, 2) * 50);
    /**
     * Static, so every instance runs start and stop on one shared monitor.
     */
    private static final Object lock = new Object();
    TonePacket decoder;
    CipherNameMiddle owner;
    AudioRecord recorder;
    private Thread thread;
    boolean recording = false;
    /**
     * Counts bytes, not samples; AudioReadTask sets it and discards whole reads until it reaches
     * zero or below.
     */
    int skipSamples;
    boolean capturing = false;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected boolean ready = false;
    protected int errorCount = 0;

    protected AudioController(CipherNameMiddle owner) {
        this.owner = owner;
        resetDecoder();
    }

    protected final void resetDecoder() {
        // Replaces the decoder outright, so any partly assembled packet is dropped.
        this.decoder = new TonePacket(ToneType.SILENCE, DeviceState.packetSize, DeviceState.dataMode, DeviceState.dataOffset);
    }

    protected final boolean isRecording() {
        return this.recording;
    }

    protected final void startRecording() {
        if (!this.recording) {
            synchronized (lock) {
                this.recording = true;
                // The first constructor argument, the audio source, is taken from
                // DeviceState.repeatCount.
                this.recorder = new AudioRecord(DeviceState.repeatCount, 44100, 16, 2, bufferSize);
                // State 0 means the recorder is uninitialized. It waits 200 ms once and tries a new
                // recorder. If that one is also uninitialized, recording does not start.
                if (this.recorder.getState() == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.recorder.release();
                    this.recorder = new AudioRecord(DeviceState.repeatCount, 44100, 16, 2, bufferSize);
                }
                if (this.recorder.getState() == 0) {
                    this.recorder.release();
                    this.recorder = null;
                    this.recording = false;
                    return;
                }
                this.recorder.startRecording();
            }
            // The thread starts after recording has been set true, so its loop sees the flag on
            // its first check.
            this.thread = new Thread(new AudioReadTask(this));
            this.thread.start();
        }
    }

    protected final void beginCapture() {
        this.buffer.reset();
        this.capturing = true;
    }

    protected final short[] takeSamples() {
        this.capturing = false;
        byte[] bytes = this.buffer.toByteArray();
        this.buffer.reset();
        // little-endian 16-bit PCM
        short[] samples = new short[(bytes.length / 2)];
        for (int i = 0; i < bytes.length; i += 2) {
            samples[i / 2] = (short) ((bytes[i] & 255) | ((bytes[i + 1] & 255) << 8));
        }
        return samples;
    }

    protected final void stopRecording() {
        synchronized (lock) {
            this.recording = false;
            if (this.thread != null) {
                try {
                    // Joining first lets the read loop finish its current read and exit before the
                    // recorder is stopped and released.
                    this.thread.join();
                } catch (InterruptedException e) {
                }
            }
            if (this.recorder != null) {
                try {
                    // Exceptions from stop are ignored so that release still runs and the field is
                    // cleared.
                    this.recorder.stop();
                } catch (Exception e2) {
                }
                this.recorder.release();
                this.recorder = null;
            }
        }
    }
}
