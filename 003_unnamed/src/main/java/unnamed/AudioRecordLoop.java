/*
 * Reads 16-bit mono PCM in 4096-byte blocks while the recorder's running flag stays true, drops
 * the first 0.3 s, copies raw bytes into the capture buffer while capturing is set, and feeds each
 * sample to the SwipeDecoder, passing decoded bytes and completion on to the listener.
 */
package unnamed;

final class AudioRecordLoop implements Runnable{

    private AudioRecorder recorder;

    AudioRecordLoop(AudioRecorder recorder){
        this.recorder = recorder;
    }

    @Override
    public final void run(){
        byte[] buffer = new byte[4096];
        // bytes discarded right after recording starts
        int drop = 26460;
        while( recorder.running ) {
            int read = recorder.recorder.read(buffer, 0, buffer.length);
            if (drop > 0) {
                drop -= read;
            } else {
                if (read > 0) {
                    if (recorder.capturing) {
                        recorder.buffer.write(buffer, 0, read);
                    }
                    // Bytes are little-endian pairs; an odd trailing byte is skipped.
                    for (int i = 0; i < read - 1; i += 2) {
                        short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8);
                        byte[] data = null;
                        if (recorder.detector.addSample(sample)) {
                            recorder.listener.onAudioDecoded();
                            data = recorder.detector.getDecodedBytes();
                            recorder.listener.onDataReceived(data);
                        }
                        // Checked after every sample, whether or not a decode just happened.
                        if (recorder.detector.isComplete()) {
                            recorder.listener.onDecoderFinished();
                        }
                    }
                }
            }
        }
    }

}
