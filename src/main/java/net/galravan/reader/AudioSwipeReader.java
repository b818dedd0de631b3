/*
 * Runs one exchange with an audio-jack card reader on its own thread. run raises the music volume,
 * starts 44.1 kHz microphone recording, plays a command signal built by SwipeSignal, then decodes
 * recorded chunks through SwipeDecoder until it gets a frame, a timeout, an error or a stop. Each
 * outcome goes through finishWith, which releases the recorder and track, restores the volume
 * captured at construction and posts the status to the handler. decodeResult, ksn and cardData
 * hold the results for the getters to read after the final status message. stop may be called from
 * another thread; it only clears the volatile flags, and the read loop notices this on its next
 * pass.
 */
package net.galravan.reader;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class AudioSwipeReader implements Runnable {
    private static final int SAMPLES_PER_CHUNK;
    private static final int CHUNK_SIZE;
    private static final int HALF_CHUNK;
    private final int channelMode;
    private final Status readerConfig;
    private final Model decodeConfig;
    private Handler handler;
    private Context context;
    private SwipeSignal.Command commandType;
    private AudioManager audioManager;
    private int targetVolume;
    private int originalVolume;
    private boolean skipCheck;
    private byte[] commandSignal;
    private SwipeDecoder signalDecoder;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private SwipeStatus status;
    private ReaderController.DecodeResult decodeResult;
    private String ksn;
    private HashMap cardData;
    private int timeoutChunks;
    /**
     * These are volatile because stop writes them from another thread while run reads them.
     */
    private volatile boolean running;
    private volatile boolean interrupted;

    static {
        // This is the number of chunks per second: 100 normally, and 25 on API level 7, the XT702
        // model or Sony Ericsson devices. CHUNK_SIZE is then 441 or 1764 samples (10 ms or 40 ms
        // at 44100 Hz). HALF_CHUNK is half a second of chunks: 50, or 12 after 12.5 is truncated.
        SAMPLES_PER_CHUNK = Build.VERSION.SDK_INT != 7 && !Build.MODEL.equalsIgnoreCase("XT702") && !Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson") ? 100 : 25;
        CHUNK_SIZE = 44100 / SAMPLES_PER_CHUNK;
        HALF_CHUNK = (int) (0.5D * (double) SAMPLES_PER_CHUNK);
    }

    public AudioSwipeReader(Handler handlerMsg, Context context, SwipeSignal.Command command, double timeLimit, boolean skipCheck) {
        this.channelMode = DeviceQuirks.getVolumeLevel();
        this.readerConfig = DeviceQuirks.decodeModeFor(false);
        this.decodeConfig = DeviceQuirks.getAudioType();
        this.commandSignal = null;
        this.signalDecoder = new SwipeDecoder(this.readerConfig, 2000, 44100, this.decodeConfig, null, this.channelMode);
        this.ksn = "";
        this.cardData = new HashMap();
        this.handler = handlerMsg;
        this.context = context;
        this.commandType = command;
        // The limit is counted in chunks, with half a second added: a timeLimit of 10 s at 100
        // chunks per second gives (10 + 0.5) * 100 = 1050 chunks. It applies to every command
        // except GET_KSN, whose limit decodeSwipe derives from the command length.
        this.timeoutChunks = (int) ((timeLimit + 0.5D) * (double) SAMPLES_PER_CHUNK);
        this.running = false;
        this.status = SwipeStatus.IDLE;
        this.audioManager = (AudioManager) this.context.getSystemService("audio");
        // Stream 3 is the music stream. Its volume at construction, not at run time, is what
        // restoreVolume returns to.
        this.originalVolume = this.audioManager.getStreamVolume(3);
        // getVolumeOffset is zero or negative, so the target is at or below the maximum; a maximum
        // of 15 with offset -3 gives 12.
        this.targetVolume = this.audioManager.getStreamMaxVolume(3) + DeviceQuirks.getVolumeOffset();
        // A true argument forces the field to false; otherwise DeviceQuirks.isSpecialDevice
        // decides. run passes the value to SwipeSignal.buildCommand.
        this.skipCheck = skipCheck ? false : DeviceQuirks.isSpecialDevice();
    }

    /**
     * This only clears flags. decodeSwipe checks running on each chunk and interrupted after a
     * frame is decoded, and finishWith does the cleanup. Any later notifyState overwrites the
     * status set here.
     */
    final void stop() {
        this.interrupted = true;
        this.running = false;
        this.status = SwipeStatus.INTERRUPTED;
    }

    public final void run() {
        this.interrupted = false;
        this.running = true;
        // -19 is Android's urgent-audio thread priority.
        android.os.Process.setThreadPriority(-19);
        // Recording starts before the command plays, so input arriving during and right after
        // playback is captured. Every failed step still goes through finishWith, which also
        // restores the volume.
        if (!this.setVolume(this.targetVolume)) {
            this.finishWith(SwipeStatus.FAIL_TO_START, "Volume warning not accepted");
        } else if (!this.initRecorder(44100)) {
            this.finishWith(SwipeStatus.FAIL_TO_START, "Failed to start recording");
        } else if (!this.startRecorder()) {
            this.finishWith(SwipeStatus.FAIL_TO_START, "Failed to start command");
        } else {
            this.commandSignal = SwipeSignal.buildCommand(this.commandType, this.skipCheck);
            // A null or empty signal leaves nothing to play and ends with FAIL_TO_START.
            if (this.commandSignal != null && this.commandSignal.length != 0) {
                if (!this.drainRecording()) {
                    this.finishWith(SwipeStatus.FAIL_TO_START, "Failed to start command");
                } else {
                    byte[] commandSignal = this.commandSignal;
                    if (!this.initTrack(commandSignal)) {
                        this.finishWith(SwipeStatus.FAIL_TO_START, "Failed to start command");
                    } else {
                        this.decodeSwipe();
                    }
                }
            } else {
                this.finishWith(SwipeStatus.FAIL_TO_START, "Failed to start command");
            }
        }
    }

    // Discards about one second of input on devices that need a longer start-up delay.
    private boolean drainRecording() {
        if (!DeviceQuirks.needsExtendedDelay) {
            return true;
        } else {
            short[] shorts = new short[CHUNK_SIZE];
            // This is one second of chunks: 100 reads of 441 samples, or 25 reads of 1764. The
            // samples are discarded and only a failed read matters. A stop during the drain still
            // returns true, and decodeSwipe then reports INTERRUPTED.
            int drainChunks = (int) (1.0D * (double) SAMPLES_PER_CHUNK);

            while (this.running && drainChunks-- > 0) {
                int samplesRead;
                if ((samplesRead = this.audioRecord.read(shorts, 0, CHUNK_SIZE)) <= 0) {
                    this.finishWith(SwipeStatus.ERROR, "Record failed");
                    return false;
                }
            }

            return true;
        }
    }

    private void decodeSwipe() {
        short[] shorts = new short[CHUNK_SIZE];
        // This is the playback time of the command in seconds. The command is 8-bit stereo PCM at
        // 44100 Hz, which is 88200 bytes per second, so 8820 bytes give 0.1 s.
        double commandSignalLength = (double) this.commandSignal.length / 88200.0D;
        int chunkCounter = 0;
        int maxChunks = HALF_CHUNK;
        boolean timeout = false;
        if (this.commandType == SwipeSignal.Command.GET_KSN) {
            // At 100 chunks per second with 0.1 s of command, this gives 50 + (int)((0.1 + 0.124)
            // * 100) = 72 chunks, about 0.72 s.
            maxChunks += (int) ((commandSignalLength + FrameCode.COMMAND_GET_KSN.getDuration()) * (double) SAMPLES_PER_CHUNK);
        } else {
            maxChunks = this.timeoutChunks;
        }

        // Only ENABLE_SWIPE reports RECORDING_CARD; every other command reports RECORDING_KSN.
        // decodeSamples checks this status before sending CARD_SWIPE_DETECTED.
        if (this.commandType == SwipeSignal.Command.ENABLE_SWIPE) {
            this.notifyState(SwipeStatus.RECORDING_CARD, "");
        } else {
            this.notifyState(SwipeStatus.RECORDING_KSN, "");
        }

        this.cardDetected = false;

        // Each pass does one blocking read of a full chunk and then decodes it.
        while (this.running) {
            int samplesRead;
            if ((samplesRead = this.audioRecord.read(shorts, 0, shorts.length)) <= 0) {
                this.finishWith(SwipeStatus.ERROR, "Record failed");
                return;
            }

            ++chunkCounter;
            byte[] frame = this.decodeSamples(shorts, shorts.length);
            // The chunk limit applies only until the decoder first reaches data. After that, the
            // run times out only when a chunk yields no frame and the decoder is back in IDLE,
            // however many chunks have passed.
            if (this.cardDetected) {
                timeout = frame.length == 0 && this.signalDecoder.getState() == ReaderState.IDLE;
            } else {
                timeout = chunkCounter >= maxChunks;
            }

            if (timeout) {
                if (this.commandType == SwipeSignal.Command.GET_KSN) {
                    this.finishWith(SwipeStatus.NO_KSN_DETECTED, "");
                } else {
                    this.finishWith(SwipeStatus.TIMEOUT, "");
                }

                return;
            }

            if (frame.length > 0) {
                SwipeStatus statusKsn;
                byte[] frame240;
                // A frame counts as decoded when extractFrame returns more than one byte.
                // decodeResult then starts as DECODE_SUCCESS and drops to DECODE_UNKNOWN_ERROR
                // when the KSN is empty or the card fields are incomplete.
                if ((frame240 = CardDataParser.extractFrame(frame)) != null && frame240.length > 1) {
                    this.decodeResult = ReaderController.DecodeResult.DECODE_SUCCESS;
                    if (this.commandType == SwipeSignal.Command.GET_KSN) {
                        this.ksn = CardDataParser.getKsn(frame240);
                        if (this.ksn.equalsIgnoreCase("")) {
                            this.decodeResult = ReaderController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            statusKsn = SwipeStatus.DECODE_KSN_FAIL;
                        } else {
                            statusKsn = SwipeStatus.DECODE_KSN_SUCCESS;
                        }
                    } else {
                        CardDataParser.fillFields(frame240, this.cardData);
                        if (!CardDataParser.hasRequiredFields(frame240, this.cardData)) {
                            this.decodeResult = ReaderController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            statusKsn = SwipeStatus.DECODE_CARD_FAIL;
                        } else {
                            statusKsn = SwipeStatus.DECODE_CARD_SUCCESS;
                        }
                    }
                } else {
                    // Without a usable frame, the result comes from toDecodeResult. For a card
                    // command, a frame that isFrame240 accepts is still reported as a timeout,
                    // with DECODE_SUCCESS.
                    this.decodeResult = CardDataParser.toDecodeResult(frame240);
                    if (this.commandType == SwipeSignal.Command.GET_KSN) {
                        statusKsn = SwipeStatus.DECODE_KSN_FAIL;
                    } else if (CardDataParser.isFrame240(frame240)) {
                        this.decodeResult = ReaderController.DecodeResult.DECODE_SUCCESS;
                        statusKsn = SwipeStatus.TIMEOUT;
                    } else {
                        statusKsn = SwipeStatus.DECODE_CARD_FAIL;
                    }
                }

                // This is checked after decoding, so a stop that arrived while this chunk was
                // being processed reports INTERRUPTED instead of the decode outcome.
                if (this.interrupted) {
                    this.finishWith(SwipeStatus.INTERRUPTED, "Interrupted");
                    return;
                }

                if (statusKsn == SwipeStatus.TIMEOUT) {
                    this.finishWith(SwipeStatus.TIMEOUT, "Card swipe Timeout");
                    return;
                }

                // The message names the decode result for every outcome except DECODE_SWIPE_FAIL,
                // whose message is empty.
                if (this.decodeResult == ReaderController.DecodeResult.DECODE_SWIPE_FAIL) {
                    this.finishWith(statusKsn, "");
                } else {
                    this.finishWith(statusKsn, "DecodeResult: " + this.decodeResult.name());
                }

                return;
            }
        }

        // This is reached only after stop cleared running, since every finishWith call inside the
        // loop returns at once.
        this.finishWith(SwipeStatus.INTERRUPTED, "Interrupted.");
    }

    // Feeds samples to the decoder until a complete frame is available; reports a card swipe once.
    private byte[] decodeSamples(short[] samples, int count) {
        byte[] frame;
        int index = 0;

        while (true) {
            if (index >= count) {
                frame = new byte[0];
                break;
            }

            short sample = samples[index];
            // On the first completed frame, the rest of the chunk is never fed to the decoder and
            // those samples are dropped. A chunk with no completed frame returns an empty array.
            if (this.signalDecoder.decodeSample(sample)) {
                frame = this.signalDecoder.getBuffer();
                break;
            }

            // This runs at most once per decodeSwipe. cardDetected is set whatever the byte is,
            // which switches decodeSwipe to its idle-based timeout.
            if (!this.cardDetected && this.signalDecoder.getState() == ReaderState.DATA && this.signalDecoder.isComplete()) {
                byte formatId = this.signalDecoder.getByte();
                // The byte is compared numerically with 0x06 and 0x52, so any value in that range
                // counts, listed format or not. Bytes of 0x80 and above are negative as Java bytes
                // and fail.
                if (formatId >= FrameCode.FORMAT_ID_6.getCode() && formatId <= FrameCode.FORMAT_ID_52.getCode()) {
                    if (this.status == SwipeStatus.RECORDING_CARD) {
                        this.notifyState(SwipeStatus.CARD_SWIPE_DETECTED, "");
                    }
                }

                this.cardDetected = true;
            }

            ++index;
        }

        return frame;
    }

    /**
     * running is cleared first so the decode loop stops. Recorder, track and volume are released
     * before the handler is told, so a receiver sees the final status only after the audio
     * hardware is released.
     */
    private void finishWith(SwipeStatus status, String message) {
        this.running = false;
        this.endRecorder();
        this.releaseTrack();
        this.restoreVolume();
        this.notifyState(status, message);
    }

    private void notifyState(SwipeStatus newStatus, String message) {
        this.status = newStatus;
        // The what field is 2 for every status; arg1 and arg2 both carry the ordinal and obj
        // carries the message, so receivers map numbers back through SwipeStatus order.
        Message msg = this.handler.obtainMessage(2, this.status.ordinal(), this.status.ordinal(), message);
        this.handler.sendMessage(msg);
    }

    // Fails if the first attempt is not accepted; the second attempt only shows the volume UI.
    private boolean setVolume(int target) {
        if (this.audioManager.getStreamVolume(3) != target) {
            this.audioManager.setStreamVolume(3, target, 16);
            if (this.audioManager.getStreamVolume(3) != target) {
                this.audioManager.setStreamVolume(3, target, 1);
                return false;
            }
        }

        return true;
    }

    private void restoreVolume() {
        if (this.audioManager.getStreamVolume(3) != this.originalVolume) {
            this.audioManager.setStreamVolume(3, this.originalVolume, 16);
        }
    }

    private boolean initRecorder(int sampleRate) {
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }

        // This records from the microphone as 16-bit PCM into a 220500-byte buffer, about 2.5 s of
        // mono audio at 44100 Hz. State 0 means initialisation failed, and the recorder is
        // released.
        this.audioRecord = new AudioRecord(1, sampleRate, 2, 2, 220500);
        if (this.audioRecord == null) {
            return false;
        } else if (this.audioRecord.getState() == 0) {
            this.audioRecord.release();
            this.audioRecord = null;
            return false;
        } else {
            return true;
        }
    }

    private boolean startRecorder() {
        if (this.audioRecord == null) {
            return false;
        } else if (this.audioRecord.getState() == 0) {
            return false;
        } else {
            this.audioRecord.startRecording();
            return true;
        }
    }

    private void endRecorder() {
        if (this.audioRecord != null) {
            // stop is skipped on an uninitialised recorder, where it would throw; release runs
            // either way.
            if (this.audioRecord.getState() != 0) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    private boolean initTrack(byte[] command) {
        this.releaseTrack();
        // This builds a static-mode track on the music stream, sized to the command as 8-bit
        // stereo PCM at 44100 Hz and played at full gain on both channels. Success requires play
        // state 3, playing. finishWith frees the track through releaseTrack.
        this.audioTrack = new AudioTrack(3, 44100, 12, 3, command.length, 0);
        this.audioTrack.write(command, 0, command.length);
        this.audioTrack.setStereoVolume(1.0F, 1.0F);
        if (this.audioTrack == null) {
            return false;
        } else if (this.audioTrack.getState() == 0) {
            this.audioTrack.release();
            this.audioTrack = null;
            return false;
        } else {
            this.audioTrack.play();
            return this.audioTrack.getPlayState() == 3;
        }
    }

    private void releaseTrack() {
        if (this.audioTrack != null) {
            // stop runs only on an initialised track (state 1), since it throws otherwise.
            if (this.audioTrack.getState() == 1) {
                this.audioTrack.stop();
            }

            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    /**
     * decodeSamples sets this when the decoder first reaches data, and each decodeSwipe resets it.
     * It chooses between the chunk-limit timeout and the idle-decoder timeout.
     */
    private boolean cardDetected;

    /**
     * This is null until decodeSwipe handles a frame; read it after the final status message.
     */
    final ReaderController.DecodeResult getDecodeResult() {
        return this.decodeResult;
    }

    /**
     * This stays empty unless a GET_KSN run yields a KSN from getKsn.
     */
    final String getKsn() {
        return this.ksn;
    }

    /**
     * This returns the same map that decodeSwipe passes to CardDataParser.fillFields.
     */
    final HashMap getCardData() {
        return this.cardData;
    }

    /**
     * This takes effect only if called before run, which passes targetVolume to setVolume.
     */
    final void setTargetVolume(int value) {
        this.targetVolume = value;
    }

    /**
     * This overrides the constructor's choice and is read only when run builds the command.
     */
    final void setSkipCheck(boolean check) {
        this.skipCheck = check;
    }
}
