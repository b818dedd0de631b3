/*
 * Sends an encoded tone command to an audio-jack card reader through the speaker and decodes the
 * reader's reply from the microphone, on whatever thread calls run(). run() raises the music
 * volume to a device-adjusted target, opens a 44100 Hz recorder, may discard a warm-up second,
 * plays the command as a static 8-bit stereo track, then hands off to readAndDecode().
 * readAndDecode() feeds each recorded block to the decoder until a frame arrives, a timeout hits
 * or stop() clears running. Every exit goes through finish(), which frees both audio objects,
 * restores the saved volume and posts the last ReadEvent; sendState() also posts intermediate
 * events, and results are read afterwards through the getters.
 */
package com.ralnenor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class CardReadTask implements Runnable {

private final int bufferSize = DeviceSettings.getGainBoost();
private final EncodingConfig.FrameMode detectorMode = DeviceSettings.modeFor(false);
private final EncodingConfig.EncodingProfile decoderType = DeviceSettings.getProfile();
/**
 * Built once per task and kept across blocks, so decoder state carries over from one recorded
 * block to the next inside readAndDecode().
 */
private EncodingConfig decoder = new EncodingConfig(detectorMode, 2000, 44100, decoderType, null, bufferSize);

/**
 * Blocks per second: 25 on API level 7, the XT702 model or Sony Ericsson devices, otherwise 100;
 * every read, warm-up count and timeout below is counted in these blocks.
 */
private static final int blockDivisor = ((Build.VERSION.SDK_INT == 7 ||
        Build.MODEL.equalsIgnoreCase("XT702") ||
        Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100);
/**
 * Samples per block: 441 (10 ms) at a divisor of 100, or 1764 (40 ms) at 25.
 */
private static final int blockSize = 44100 / blockDivisor;
/**
 * Blocks in half a second: 50 at a divisor of 100, and 12 at 25 because the cast truncates 12.5.
 */
private static final int halfBlockSize = (int) (0.5 * blockDivisor);


private ToneEncoder.Command commandType;
private byte[] commandData = null;
/**
 * Volatile because stop() may be called from another thread while run() polls it in the warm-up
 * and read loops; finish() also clears it.
 */
private volatile boolean running; // Used by a stop function
/**
 * Set only by stop(); checked after a frame is parsed, so a stop during decoding reports
 * INTERRUPTED instead of the decoded result.
 */
private volatile boolean interrupted;
private int timeoutBlocks;
private Context context;
private AudioManager audioManager;
private int savedVolume;
private int targetVolume;

private Handler handler;

// Decode results
private DecodeResults.DecodeError decodeResult;
/**
 * Stays empty unless a GET_KSN reply parses; an empty value after parsing is treated as a failed
 * KSN read.
 */
private String ksn = "";
private HashMap<String,String> cardData = new HashMap<>();


private AudioRecord recorder;
private AudioTrack playbackTrack;
/**
 * Last event posted by sendState(), or INTERRUPTED after stop(); readAndDecode() compares it with
 * RECORDING_CARD before announcing a swipe.
 */
private ReadEvent state;
private boolean useQuirkFlag;

/**
 * Constructor for Task sending a command to the card reader and decoding
 * its audio response.
 * <p/>
 * - The handler parameter receives the state changes of the task, including
 * the final result.
 *
 * @param h       Handler
 * @param context Application context
 * @param commandType      Target command reader operation to send to the reader
 * @param timeout Timeout in seconds
 * @param quirk   Quirk mode
 */
public CardReadTask(Handler h, Context context, ToneEncoder.Command commandType, double timeout, boolean quirk) {
    this.handler = h;
    this.context = context;
    this.commandType = commandType;

    // Adds a half-second margin and converts to blocks: a 10 s timeout at 100 blocks per second
    // gives (10 + 0.5) * 100 = 1050 blocks.
    this.timeoutBlocks = (int) ((timeout + 0.5) * blockDivisor);

    this.running = false;
    this.state = ReadEvent.IDLE;
    audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    // Captured at construction, so finish() restores the volume that was set before this task was
    // created.
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Offsets from DeviceSettings are zero or negative, e.g. a maximum of 15 with an offset of -3
    // gives 12.
    targetVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + DeviceSettings.getVolumeOffset();
    // Passing quirk = true forces the flag off; otherwise the flag comes from the model list in
    // DeviceSettings.needsVolumeWorkaround().
    useQuirkFlag = quirk ? false : DeviceSettings.needsVolumeWorkaround();
}

/**
 * Only raises flags: the loops see running go false after their current read returns, and
 * readAndDecode() then ends with INTERRUPTED. A stop() before run() starts has no effect because
 * run() resets both flags.
 */
final void stop() {
    interrupted = true;
    running = false;
    state = ReadEvent.INTERRUPTED;
}

@Override
public final void run() {


    // Card-read operation has been launched.
    interrupted = false;
    running = true;
    boolean ok;

    // Runs recording and decoding at the platform's urgent-audio thread priority.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    // Set the playback volume to the target level. If it cannot be set,
    // quit recording immediately.
    ok = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == targetVolume;
    // If the first set does not take, the volume is set again with FLAG_SHOW_UI so the system
    // shows its volume panel; ok is not re-read after that call, so only the first attempt decides
    // whether the task starts.
    if (!ok) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_VIBRATE);
        ok = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == targetVolume);
        if (!ok)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
    }
    if (!ok) {
        this.finish(ReadEvent.FAIL_TO_START, "Volume warning not accepted");
        return;
    }

    // Start audio recording.
    if (recorder != null) {
        // A recorder left from an earlier run is stopped and released before a new one is created.
        recorder.stop();
        recorder.release();
    }

    // 44100 Hz, 16-bit mono input with a buffer of 220500 bytes (2.5 seconds).
    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
            220500);

    ok = recorder != null;
    if (ok) {
        // A constructor failure leaves the recorder uninitialized rather than throwing; it is
        // released and nulled so finish() skips it.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            recorder = null;
            ok = false;
        }
    }
    if (!ok) {
        this.finish(ReadEvent.FAIL_TO_START, "Failed to start recording");
        return;
    }
    ok = !(recorder == null) && !(recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
    if (ok) {
        // Recording starts before the command is played, so the reply that follows the command is
        // already being captured.
        recorder.startRecording();
    }
    if (!ok) {
        this.finish(ReadEvent.FAIL_TO_START, "Failed to start command");
        return;
    }

    // Build the tone command for the command type and quirk mode flag
    commandData = ToneEncoder.buildCommand(commandType, useQuirkFlag);

    ok = true;
    // A null or empty command from ToneEncoder ends the task before anything is played.
    if (commandData == null || commandData.length == 0) ok = false;

    if(ok == false){
        finish(ReadEvent.FAIL_TO_START, "Failed to start command");
        return;
    }
    // Warm up the audio source, if necessary, for the device.
    if (!warmUpRecorder()) {
        finish(ReadEvent.FAIL_TO_START, "Failed to start command");
        return;
    }

    // play the encoded tone command
    byte[] buffer = commandData;

    // Release any previous track
    releaseTrack();

    // The buffer size equals the command length; 8-bit stereo at 44100 Hz is 88200 bytes per
    // second, so a 44100-byte command plays for half a second. In MODE_STATIC the whole command is
    // written before play().
    playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
            buffer.length, AudioTrack.MODE_STATIC);

    playbackTrack.write(buffer, 0, buffer.length);
    playbackTrack.setStereoVolume(1.0F, 1.0F);

    ok = playbackTrack != null;

    if (ok) {

        if (playbackTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            playbackTrack.release();
            playbackTrack = null;
            ok = false;
        }
    }
    if (ok) {
        playbackTrack.play();
        // Success is judged by the play state reported right after play().
        ok = (playbackTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    if (ok == false) {
        finish(ReadEvent.FAIL_TO_START, "Failed to start command");
        return;
    }

    // readAndDecode() ends every one of its paths with finish(), so the task is fully reported
    // when this returns.
    readAndDecode();
    return;
}

/*
 * Reads and discards one second of audio on devices that need a warm up.
 */
    private boolean warmUpRecorder() {


        // Devices outside DeviceSettings.needsSilentStart skip the warm-up entirely.
        if (!DeviceSettings.needsSilentStart) return true;

        short[] buffer = new short[blockSize];
        int samplesRead;
        double warmUpTime = 1.0;

        // One second of blocks: 100 reads of 441 samples, or 25 reads of 1764.
        int warmUpBlocks = (int) (warmUpTime * blockDivisor);
        // Stops early if stop() clears running, and still returns true in that case.
        while (running && warmUpBlocks-- > 0) {
            samplesRead = recorder.read(buffer, 0, blockSize);
            // A read returning zero or a negative error code ends the task with ERROR.
            if (samplesRead <= 0) {
                finish(ReadEvent.ERROR, "Record failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Set once the decoder reaches DATA with a first byte; from then on the block-count timeout no
     * longer applies, and only the decoder falling back to IDLE without a frame ends the wait.
     */
    private boolean dataSeen = false;

    private void readAndDecode() {
        int samplesRead;
        short[] buffer = new short[blockSize];
        int totalBlocks = 0;

        // Playing time of the command, at 88200 bytes per second for 8-bit stereo at 44100 Hz.
        double encodedLengthSeconds = commandData.length / 88200.;

        // For GET_KSN the caller's timeout is replaced, e.g. a 0.5 s command and a 1 s response
        // time at 100 blocks per second give 50 + 150 = 200 blocks.
        int maxBlocks = timeoutBlocks;
        if (commandType == ToneEncoder.Command.GET_KSN) {
            // Blocks covering the played command, the expected response time and a half-second margin.
            maxBlocks = halfBlockSize + (int) ((encodedLengthSeconds + CardResponseParser.FrameType.COMMAND_GET_KSN.getResponseTime()) * blockDivisor);
        }

        if (commandType == ToneEncoder.Command.ENABLE_SWIPE) {
            // Waiting for a card swipe
            sendState(ReadEvent.RECORDING_CARD, "");
        } else {
            sendState(ReadEvent.RECORDING_KSN, "");
        }

        dataSeen = false;

        byte[] decodedFrame = null;

        while (running) {
            samplesRead = recorder.read(buffer, 0, blockSize);
            if (samplesRead <= 0) {
                this.finish(ReadEvent.ERROR, "Record failed");
                return;
            }

            totalBlocks++;

            decodedFrame = null;

            // Samples are fed one at a time; processSample() returning true means a full frame is
            // ready, and the rest of the block is not fed.
            for (short s : buffer) {
                if (decoder.processSample(s)) {
                    decodedFrame = decoder.getFrame();
                    break;
                }

                if (!dataSeen) {
                    if (decoder.getState() == SwipeDecoder.DecoderState.DATA && decoder.hasFirstByte()) {
                        byte byte0 = decoder.getFirstByte();

                        // A first byte between FORMAT_ID_6 and FORMAT_ID_52 while waiting for a
                        // swipe announces the swipe; this happens at most once per read because
                        // dataSeen is set right after.
                        if (byte0 >= CardResponseParser.FrameType.FORMAT_ID_6.getCode()    &&
                                byte0 <= CardResponseParser.FrameType.FORMAT_ID_52.getCode()   &&
                                state == ReadEvent.RECORDING_CARD) {

                            // Card being swiped.
                            sendState(ReadEvent.CARD_SWIPE_DETECTED, "");
                        }
                        dataSeen = true;
                    }
                }
            }

            // An empty array marks a block without a frame, so the checks below need no null test.
            if (decodedFrame == null) decodedFrame = new byte[0];

            // Data was seen but the decoder went back to IDLE without producing a frame.
            boolean noiseOrNoData = (dataSeen && decodedFrame.length == 0 && decoder.getState() == SwipeDecoder.DecoderState.IDLE);

            // The block-count limit only applies while no data has been seen.
            boolean timedOut = noiseOrNoData || (!dataSeen && totalBlocks >= maxBlocks);

            if (timedOut) {

                // GET_KSN waits report NO_KSN_DETECTED; all other commands report TIMEOUT.
                if (commandType == ToneEncoder.Command.GET_KSN) {

                    finish(ReadEvent.NO_KSN_DETECTED, "");
                    return;
                }

                finish(ReadEvent.TIMEOUT, "");
                return;
            }

            if (decodedFrame != null && decodedFrame.length > 0) break;
        }

        if (decodedFrame != null && decodedFrame.length > 0) {


            byte[] frameData;
            ReadEvent readState = ReadEvent.IDLE;

            // A null parse result or one of at most one byte counts as a failed decode.
            if ((frameData = CardResponseParser.parseFrame(decodedFrame)) == null || frameData.length <= 1) {
                decodeResult = CardResponseParser.decodeError(frameData);

                if (commandType == ToneEncoder.Command.GET_KSN) {
                    // KSN request command failed.
                    readState = ReadEvent.DECODE_KSN_FAIL;
                } else {
                    // Swipe command failed.
                    readState = ReadEvent.DECODE_CARD_FAIL;

                    // A bare swipe frame is reported as a swipe timeout.
                    if (CardResponseParser.isSwipeFrame(frameData)) {
                        decodeResult = DecodeResults.DecodeError.DECODE_SUCCESS;
                        readState = ReadEvent.TIMEOUT;
                    }
                }
            } else {

                // Frame response successfully parsed
                decodeResult = DecodeResults.DecodeError.DECODE_SUCCESS;

                if (commandType == ToneEncoder.Command.GET_KSN) {
                    // Extract KSN from command response.
                    ksn = CardResponseParser.extractKsn(frameData);
                    // A reply that parses but yields an empty KSN is reported as DECODE_KSN_FAIL
                    // with DECODE_UNKNOWN_ERROR.
                    if(ksn.equalsIgnoreCase("")){
                        decodeResult = DecodeResults.DecodeError.DECODE_UNKNOWN_ERROR;
                        readState = ReadEvent.DECODE_KSN_FAIL;
                    }
                    else{
                        readState = ReadEvent.DECODE_KSN_SUCCESS;
                    }
                } else {
                    // Extract the card data from the command response into the HashMap.
                    CardResponseParser.fillCardData(frameData, cardData);

                    // Card data is filled into the map first and then checked; a failed check
                    // keeps whatever fillCardData() put in the map.
                    boolean invalidMagStripe = !CardResponseParser.validateCardData(frameData, cardData);

                    if(invalidMagStripe){
                        decodeResult = DecodeResults.DecodeError.DECODE_UNKNOWN_ERROR;
                        readState = ReadEvent.DECODE_CARD_FAIL;
                    }else{
                        readState = ReadEvent.DECODE_CARD_SUCCESS;
                    }
                }
            }


            // A stop() during decoding wins over any parsed result.
            if (interrupted) {
                finish(ReadEvent.INTERRUPTED, "Interrupted");
                return;
            }

            if(readState == ReadEvent.TIMEOUT){
                finish(ReadEvent.TIMEOUT, "Card swipe Timeout");
                return;
            }

            //Finish and report what happened.
            if(decodeResult == DecodeResults.DecodeError.DECODE_SWIPE_FAIL){
                // DECODE_SWIPE_FAIL is reported with an empty message.
                finish(readState, "");
                return;
            }

            // Message example: "DecodeResult: DECODE_SUCCESS".
            finish(readState, "DecodeResult: " + decodeResult.name());
            return;

        }

        // Reached only when the loop ends without a frame, which means stop() cleared running.
        finish(ReadEvent.INTERRUPTED, "Interrupted.");
        return;


}
/**
 * Frees the recorder and track and restores the volume before posting, so the handler's final
 * event arrives after the audio objects are already released.
 */
private void finish(ReadEvent readEvent, String msg) {
        running = false;
        // Card-read operation has been finished or aborted.
        if (recorder != null) {
            // stop() is only called on an initialized recorder; release() runs in both cases.
            if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) recorder.stop();
            recorder.release();
            recorder = null;
        }
        // Release the track
        releaseTrack();

        // The saved volume is written back only if the current volume differs.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != savedVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
        }

        // Finally, report the final state
        sendState(readEvent, msg);
    }

/**
 * Records the state and posts message code 2 with the state ordinal in both arg1 and arg2 and the
 * info string as obj.
 */
private void sendState(ReadEvent state, String info) {

    this.state = state;
    Message m = handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), info);
    handler.sendMessage(m);

}
private void releaseTrack() {
    if (playbackTrack != null) {

        // Only an initialized track is stopped before release; an uninitialized one is just
        // released.
        if (playbackTrack.getState() == AudioTrack.STATE_INITIALIZED)
            playbackTrack.stop();

        playbackTrack.release();
        playbackTrack = null;
    }
    return;
}

/**
 * decodeResult stays null when the task ends before a frame is parsed.
 */
final DecodeResults.DecodeError getDecodeResult() {
    return decodeResult;
}
final String getKsn() {
    return ksn;
}
/**
 * Returns the task's own map, not a copy.
 */
final HashMap<String, String> getCardData() {
    return cardData;
}
/**
 * targetVolume is read at the start of run(), so this must be called before the task runs; it
 * overrides the device-derived value set in the constructor.
 */
final void setTargetVolume(int targetVolume) {
    this.targetVolume = targetVolume;
}
/**
 * Read when run() builds the command, so it must be set before run() starts; it overrides the
 * constructor's choice.
 */
final void setQuirkFlag(boolean useQuirkFlag) {
    this.useQuirkFlag = useQuirkFlag;
}




/**
 * Ordinals are what sendState() sends to the handler, so reordering the constants changes the
 * values receivers see.
 */
enum ReadEvent {
    IDLE, FAIL_TO_START, ERROR, INTERRUPTED, TIMEOUT, NO_DEVICES_DETECTED,
    NO_KSN_DETECTED, RECORDING_KSN, RECORDING_CARD, CARD_SWIPE_DETECTED, DECODE_KSN_SUCCESS,
    DECODE_CARD_SUCCESS, DECODE_KSN_FAIL, DECODE_CARD_FAIL }

}
