/*
 * Runs the microphone session: start opens an AudioRecord at 44100 Hz, 16-bit mono and hands it to
 * an AudioRecordLoop thread, and stop ends that loop and releases the recorder. The loop reads
 * running, capturing, buffer, detector and listener straight from this object. startCapture and
 * drainSamples mark out a span of raw audio, and reset swaps in a fresh SwipeDecoder.
 */
package unnamed;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioRecorder extends ControllableTask{
    protected boolean running = false;
    boolean capturing = false;
    AudioRecord recorder;
    SwipeDecoder detector;
    DataListener listener;
    private Thread recordThread;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * 16 is AudioFormat.CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT; the buffer is fifty times the
     * platform minimum for that format.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2)*50;
    protected boolean started = false;
    /**
     * Static, so start and stop calls on all recorders exclude one another.
     */
    private static final Object lock = new Object();

    protected AudioRecorder(DataListener listener){
        this.listener = listener;
        reset();
    }

    /**
     * Also run by the constructor, so a detector exists before start; a later call replaces it,
     * and the loop uses the new one from its next sample, losing any partial decode.
     */
    protected final void reset(){
        detector = new SwipeDecoder(ScanMode.SILENCE, AudioSettings.decoderThreshold, AudioSettings.decoderMinWidth, AudioSettings.decoderMaxWidth);
    }

    @Override
    protected final void start(){
        // A second start while running does nothing.
        if( running )
            return;
        synchronized( lock ) {
            running = true;
            try {
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Exception e) {}

            recorder = new AudioRecord(AudioSettings.audioSource,
                    44100, 16, 2, bufferSize);
            // State 0 means not yet initialised; waits 200 ms, then 1000 ms more, and then gives up
            // if the recorder is still not initialised.
            if (recorder.getState() == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (recorder.getState() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On failure running is cleared so a later start can retry, and no loop thread is
            // started.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
                running = false;
                return;
            }
            recorder.startRecording();
        }
        // Started outside the lock, once recording has begun.
        recordThread = new Thread(new AudioRecordLoop(this));
        recordThread.start();
    }

    @Override
    protected final void stop(){
        synchronized( lock ) {
            running = false;
            if (recordThread != null) {
                try {
                    // Joining lets the loop finish its current read before the recorder is
                    // released under it.
                    recordThread.join();
                } catch (InterruptedException e) {}
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {}
                recorder.release();
                recorder = null;
            }
        }
    }

    protected final void startCapture(){
        buffer.reset();
        capturing = true;
    }

    /**
     * Ends capture and returns the bytes written since startCapture as samples; bytes 0x34, 0x12
     * give 0x1234.
     */
    protected final short[] drainSamples(){
        capturing = false;
        byte[] audioData = buffer.toByteArray();

        buffer.reset();

        short[] shorts = new short[audioData.length / 2];

        // turn the captured bytes into little-endian 16-bit samples
        for (int i = 0; i < audioData.length; i += 2) {
            shorts[i / 2] = (short)((audioData[i] & 0xff) | (audioData[i + 1] & 0xff) << 8);
        }
        return shorts;
    }
}
