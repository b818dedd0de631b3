/*
 * Drives one command exchange with the reader on its own thread. run raises the music volume,
 * opens the recorder, plays the encoded command tone, then reads fixed-size frames and feeds every
 * sample to a SignalDecoder. This goes on until the decoder completes a packet, the frame budget
 * runs out, or stopReading clears the running flag. Completed packets go to CardSwipeParser, whose
 * output sets the decode status, the KSN or the card-data map. Each exit path ends in finish,
 * which releases both audio objects, restores the saved volume and posts the final ReaderState to
 * the handler; callers then read results through the getters.
 */
package app.cardreader;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.HashMap;

// Records audio from mic in mono 44100 16-bit and demodulates the reader's response
final class CardSwipeReader implements Runnable {

    // Frames per second: 25 on SDK 7 and a few models, 100 otherwise
    private static final int FRAME_DIVISOR = (Build.VERSION.SDK_INT == 7)
            || Build.MODEL.equalsIgnoreCase("XT702")
            || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")
            ? 25 : 100;

    // Samples per frame at 44100 Hz
    private static final int BUFFER_SIZE = 44100 / FRAME_DIVISOR;
    // Frames in half a second
    private static final int HALF_BUFFER_SIZE = (int) (0.5 * FRAME_DIVISOR);

    private Handler handler;
    private Command command;
    // Frames to record before timing out
    private int timeoutSamples;

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    private AudioManager audioManager;
    private int maxVolume;
    private int savedVolume;

    private Context context;
    private boolean usesLegacyTone;

    /**
     * Encoded command bytes from ToneEncoder; decodeSwipe also uses their length to size the KSN
     * timeout.
     */
    private byte[] samples = null;

    private final int decoderKind = DeviceQuirks.getDecoderKind();
    private final SignalFilter signalFilter = DeviceQuirks.getSignalFilter();
    private final ToneTable toneTable = DeviceQuirks.getToneTable();
    private SignalDecoder signalDecoder;

    /**
     * running and interrupted are written by stopReading from another thread and polled by the
     * reader thread, hence volatile; swipeDetected is only touched on the reader thread.
     */
    private volatile boolean running;
    private volatile boolean interrupted;
    private boolean swipeDetected;

    /**
     * Stays null until a packet is parsed, so getDecodeStatus returns null after a timeout, an
     * interruption before any packet, or a failure to start.
     */
    private DecodeResult decodeStatus;
    private String ksn = "";
    /**
     * Filled by CardSwipeParser.fillFields and never replaced, so every run of this instance
     * writes into the same map.
     */
    private HashMap cardData = new HashMap();
    private volatile ReaderState state;

    // Public constructor
    public CardSwipeReader(Handler handler, Context ctx, Command command, double readTimeout, boolean legacyTone) {
        this.signalDecoder = new SignalDecoder(this.signalFilter, this.toneTable, this.decoderKind);
        this.samples = null;
        this.swipeDetected = false;
        this.handler = handler;
        this.context = ctx;
        this.command = command;
        // Adds half a second to the requested timeout and converts it to frames: a 10 s timeout at
        // 100 frames per second gives (10 + 0.5) * 100 = 1050 frames.
        this.timeoutSamples = (int) ((readTimeout + 0.5) * FRAME_DIVISOR);
        this.running = false;
        this.state = ReaderState.IDLE;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is captured here rather than in run, so finish restores the level the stream
        // had when the reader was created.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The device offset is zero or negative, so on listed devices run sets the stream a few
        // steps below its maximum; a maximum of 15 with offset -3 gives 12.
        maxVolume = maxVolume + DeviceQuirks.getVolumeOffset();
        // The command encoding is chosen by device model through DeviceQuirks.isSpecialDevice.
        this.usesLegacyTone = DeviceQuirks.isSpecialDevice();
    }

    final void stopReading() {
        // This only sets flags; the read loop sees them after its current blocking read returns.
        // The interrupted flag is what decodeSwipe checks once a packet has arrived.
        this.interrupted = true;
        this.running = false;
        // State is set directly without posting a message; the handler hears of the interruption
        // only when finish later runs on the reader thread.
        this.state = ReaderState.INTERRUPTED;
    }

    @Override
    public final void run() {
        // Both flags are reset here, so a stopReading call made before this thread starts is
        // overwritten.
        interrupted = false;
        running = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The stream is raised to the device-adjusted maximum before playback so the command tone
        // plays at the level the offset table sets.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume != maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 16);
        }

        int recInit;
        int playInit;
        // A recorder left from an earlier run is stopped and released before a new one is created.
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }
        // The 220500-byte buffer holds 2.5 s of 16-bit mono audio at 44100 Hz (44100 × 2 × 2.5).
        this.audioRecord = new AudioRecord(1, 44100, 2, 2, 220500);
        CardSwipeReader reader = this;
        Object object = this.audioRecord;
        // An instance whose state reads 0 after construction is released and the run ends with
        // FAIL_TO_START.
        if (object == null) {
            recInit = 0;
        } else if (reader.audioRecord.getState() == 0) {
            this.audioRecord.release();
            this.audioRecord = null;
            recInit = 0;
        } else {
            recInit = 1;
        }
        if (recInit == 0) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start recording");
            return;
        }
        // Recording starts before the command is played, so the reply that follows playback is
        // already being captured.
        reader = this;
        object = this.audioRecord;
        if (object == null) {
            recInit = 0;
        } else if (reader.audioRecord.getState() == 0) {
            recInit = 0;
        } else {
            reader.audioRecord.startRecording();
            recInit = 1;
        }
        if (recInit == 0) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
            return;
        }
        // A null or empty command ends the run before any tone plays.
        this.samples = ToneEncoder.buildCommand(this.command, this.usesLegacyTone);
        if (this.samples == null || this.samples.length == 0) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
            return;
        }

        boolean bl = this.primeRecorder();
        if (!bl) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
            return;
        }
        byte[] byteData = this.samples;
        int byteSize = byteData.length;
        reader = this;
        // Any previous track is paused, flushed and released before a new one replaces it.
        if (this.audioTrack != null) {
            reader.audioTrack.pause();
            reader.audioTrack.flush();
            reader.audioTrack.release();
            reader.audioTrack = null;
        }
        playInit = byteSize;
        // The track buffer is exactly the command's byte length, and the whole command is written
        // before play is called.
        reader.audioTrack = new AudioTrack(3, 44100, 12, 3, playInit, 0);
        this.audioTrack.write(byteData, 0, byteSize);
        this.audioTrack.setStereoVolume(1.0f, 1.0f);
        object = this.audioTrack;
        if (object == null) {
            playInit = 0;
        } else if (reader.audioTrack.getState() == 0) {
            this.audioTrack.release();
            this.audioTrack = null;
            playInit = 0;
        } else {
            this.audioTrack.play();
            playInit = this.audioTrack.getPlayState() != 3 ? 0 : 1;
        }
        if (playInit == 0) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start command");
            return;
        }
        // decodeSwipe runs on this same thread and returns only after finish has been called.
        this.decodeSwipe();
    }

    /**
     * Reads only on devices flagged needsWildfireTuning; elsewhere it returns true at once.
     */
    private boolean primeRecorder() {
        if (DeviceQuirks.needsWildfireTuning) {
            int pre;
            short[] discardBuf = new short[BUFFER_SIZE];
            int count = BUFFER_SIZE;

            // Read and discard one second of frames
            for (int frames = (int) (1.0 * FRAME_DIVISOR); running && frames > 0; frames--) {
                // If stopReading clears running during this loop it ends early and still returns
                // true, so run goes on to playback and decodeSwipe then ends as INTERRUPTED.
                pre = this.audioRecord.read(discardBuf, 0, count);
                if (pre <= 0) {
                    this.finish(ReaderState.ERROR, "Record failed");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads one frame at a time and feeds each sample to the decoder; when a packet completes
     * partway through a frame the break drops the rest of that frame, and the frame still counts
     * toward the limit.
     */
    private void decodeSwipe() {
        short[] audioBuffer = new short[BUFFER_SIZE];
        int bufferSize = BUFFER_SIZE;
        // Timeout in frames
        int maxSamples;
        // Converts the command's byte length to seconds at 88200 bytes per second.
        double cmdDuration = (double) this.samples.length / 88200.0;
        int halfSamples = HALF_BUFFER_SIZE;
        // A KSN request waits half a second plus the command length plus the protocol's response
        // time: a 44100-byte command (0.5 s) with a 1.0 s response time at 100 frames per second
        // gives 50 + 150 = 200 frames; other commands use the constructor's timeout.
        maxSamples = command == Command.GET_KSN
                ? halfSamples + (int) ((cmdDuration + ProtocolCode.COMMAND_GET_KSN.getResponseTime()) * FRAME_DIVISOR)
                : this.timeoutSamples;
        int totalSamples = 0;
        byte[] packet;

        // Any command other than ENABLE_SWIPE is reported as RECORDING_KSN.
        ReaderState state = command == Command.ENABLE_SWIPE
                ? ReaderState.RECORDING_CARD
                : ReaderState.RECORDING_KSN;
        this.postState(state, "");
        this.swipeDetected = false;

        while (this.running) {
            int read = this.audioRecord.read(audioBuffer, 0, audioBuffer.length);
            if (read <= 0) {
                this.finish(ReaderState.ERROR, "Record failed");
                return;
            }
            totalSamples++;
            packet = new byte[0];
            short[] byteData = audioBuffer;
            int byteSize = byteData.length;

            for (int byteIndex = 0; byteIndex < byteSize; byteIndex = byteIndex + 1) {
                short currentByte = byteData[byteIndex];
                if (this.signalDecoder.addSample(currentByte)) {
                    packet = this.signalDecoder.getPacket();
                    break;
                }

                // CARD_SWIPE_DETECTED is posted only for format ids in the FORMAT_ID_6 to
                // FORMAT_ID_52 range while waiting for a card, but the flag is set either way, so
                // this check fires at most once per run.
                if (!this.swipeDetected
                        && this.signalDecoder.getMode() == ChannelMode.DATA
                        && this.signalDecoder.isFormatIdReady()) {
                    byte formatId = this.signalDecoder.getFormatId();
                    if (formatId >= ProtocolCode.FORMAT_ID_6.getCode()
                            && formatId <= ProtocolCode.FORMAT_ID_52.getCode()
                            && this.state == ReaderState.RECORDING_CARD) {
                        this.postState(ReaderState.CARD_SWIPE_DETECTED, "");
                    }
                    this.swipeDetected = true;
                }
            }

            // Before a swipe, the run ends when the frame count reaches maxSamples; once a swipe
            // has started the frame limit no longer applies, and it ends only if the decoder falls
            // back to IDLE in a frame that produced no packet.
            boolean stopListening = (this.swipeDetected && packet.length == 0
                    && this.signalDecoder.getMode() == ChannelMode.IDLE)
                    || (!this.swipeDetected && totalSamples >= maxSamples);
            if (stopListening) {
                // Neither ending carries a result: a KSN request reports NO_KSN_DETECTED, anything
                // else TIMEOUT.
                if (command == Command.GET_KSN) {
                    this.finish(ReaderState.NO_KSN_DETECTED, "");
                    return;
                }
                this.finish(ReaderState.TIMEOUT, "");
                return;
            }

            if (packet.length > 0) {
                ReaderState resultState;
                byte[] parsed = CardSwipeParser.parseResponse(packet);
                // A parse result longer than one byte counts as decoded and is then checked for a
                // non-empty KSN or for the required card fields.
                if (parsed != null && parsed.length > 1) {
                    this.decodeStatus = DecodeResult.DECODE_SUCCESS;
                    if (this.command == Command.GET_KSN) {
                        this.ksn = CardSwipeParser.getKsn(parsed);
                        if (this.ksn.equalsIgnoreCase("")) {
                            this.decodeStatus = DecodeResult.DECODE_UNKNOWN_ERROR;
                            resultState = ReaderState.DECODE_KSN_FAIL;
                        } else {
                            resultState = ReaderState.DECODE_KSN_SUCCESS;
                        }
                    } else {
                        CardSwipeParser.fillFields(parsed, this.cardData);
                        if (!CardSwipeParser.hasRequiredFields(parsed, this.cardData)) {
                            this.decodeStatus = DecodeResult.DECODE_UNKNOWN_ERROR;
                            resultState = ReaderState.DECODE_CARD_FAIL;
                        } else {
                            resultState = ReaderState.DECODE_CARD_SUCCESS;
                        }
                    }
                } else {
                    // Shorter or null results are mapped to a status; a cancelled swipe is recast
                    // as a successful decode that ends in TIMEOUT.
                    this.decodeStatus = CardSwipeParser.toDecodeResult(parsed);
                    if (command == Command.GET_KSN) {
                        resultState = ReaderState.DECODE_KSN_FAIL;
                    } else if (CardSwipeParser.isCancelled(parsed)) {
                        this.decodeStatus = DecodeResult.DECODE_SUCCESS;
                        resultState = ReaderState.TIMEOUT;
                    } else {
                        resultState = ReaderState.DECODE_CARD_FAIL;
                    }
                }

                // An interruption takes priority over any decoded result, so a packet completed
                // after stopReading is still reported as INTERRUPTED.
                if (this.interrupted) {
                    this.finish(ReaderState.INTERRUPTED, "Interrupted");
                    return;
                }
                if (resultState == ReaderState.TIMEOUT) {
                    this.finish(ReaderState.TIMEOUT, "Card swipe Timeout");
                    return;
                }
                // A swipe failure finishes with an empty message instead of the status name.
                if (this.decodeStatus == DecodeResult.DECODE_SWIPE_FAIL) {
                    this.finish(resultState, "");
                    return;
                }
                if (resultState == ReaderState.DECODE_KSN_SUCCESS || resultState == ReaderState.DECODE_CARD_SUCCESS) {
                    this.finish(resultState, "DecodeResult: " + this.decodeStatus.name());
                } else {
                    this.finish(resultState, "DecodeResult: " + this.decodeStatus.name());
                }
                return;
            }
        }
        // Reached when stopReading clears running between frames.
        this.finish(ReaderState.INTERRUPTED, "Interrupted.");
    }


    /**
     * Clears running, stops each audio object only if it was initialized, releases both, and puts
     * the music volume back to the level saved in the constructor before the final state is
     * posted.
     */
    private void finish(ReaderState newState, String message) {
        this.running = false;
        if (this.audioRecord != null) {
            if (this.audioRecord.getState() != 0) {
                this.audioRecord.stop();
            }
            this.audioRecord.release();
            this.audioRecord = null;
        }
        if (this.audioTrack != null) {
            if (this.audioTrack.getState() != 0) {
                this.audioTrack.pause();
                this.audioTrack.flush();
            }
            this.audioTrack.release();
            this.audioTrack = null;
        }
        if (this.audioManager.getStreamVolume(3) != this.savedVolume) {
            this.audioManager.setStreamVolume(3, this.savedVolume, 16);
        }
        this.postState(newState, message);
    }

    /**
     * Stores the state in the volatile field and sends message code 2 with the state ordinal in
     * both arg1 and arg2 and the text as obj; the handler receives it on its own looper, not on
     * this thread.
     */
    private void postState(ReaderState newState, String message) {
        this.state = newState;
        Handler handler = this.handler;
        Message o = handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), message);
        handler.sendMessage(o);
    }

    final DecodeResult getDecodeStatus() {
        return this.decodeStatus;
    }

    final String getKsn() {
        return this.ksn;
    }

    /**
     * Returns the live map rather than a copy, so a later run of this instance writes into the map
     * the caller holds.
     */
    final HashMap getCardData() {
        return this.cardData;
    }
}
