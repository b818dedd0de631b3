/*
 * Manages a card reader whose model may be unknown at start. It tries shuttle, rambler and walker
 * connections in turn, saves the confirmed model in shared preferences and drives swipes on it.
 * Construction registers a headset-plug receiver, raises the music volume and calls connect() at
 * once. setReaderType records a found model, and onConnectionAttemptFailed picks the next attempt
 * from attemptType, manualReaderType and forceAutoConfig. Events are posted as numbered messages
 * to a ReaderMessageHandler on the main looper rather than called directly.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;

import sdk.util.log.Logger;

public final class Reader {
    ValvoNixDeviceHandler deviceHandler = null;
    ValvoNixAutoConfigHandler autoConfigHandler = null;

    public static String serialNumber = "N/A";

    public final boolean hasAutoConfigHandler() {
        return this.autoConfigHandler != null;
    }

    Context context;

    private BroadcastReceiver headsetReceiver;
    private SharedPreferences preferences;
    /**
     * Set only by startAutoConfigProcess and cleared only by disconnect. While it is set, a failed
     * attempt retries the same model with auto-config instead of moving on to the next model.
     */
    private boolean forceAutoConfig = false;

    /**
     * Model of the attempt now running. Each connectX method sets it after destroyReaders resets
     * it, and onConnectionAttemptFailed and reconnect branch on it.
     */
    private volatile ReaderType attemptType = ReaderType.AUTO_DETECT;
    /**
     * Model chosen by the caller or confirmed by setReaderType. While it is AUTO_DETECT,
     * beginSwipe disconnects and setSwipeTimeoutDuration does nothing, and destroyReaders always
     * sets it back to AUTO_DETECT.
     */
    private volatile ReaderType manualReaderType = ReaderType.AUTO_DETECT;
    /**
     * Makes connect() refuse to start a second cycle. destroyReaders clears it, so each connectX
     * method saves and restores it around that call.
     */
    volatile boolean connecting = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler){
        this.deviceHandler = deviceHandler;

        setUp(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler){
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;

        setUp(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, int readerType){
        this.deviceHandler = deviceHandler;
        // Unknown codes fall back to AUTO_DETECT; setUp() calls connect(), which uses the
        // requested type for its first attempt.
        this.manualReaderType = ReaderType.fromCode(readerType, ReaderType.AUTO_DETECT);

        setUp(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler, int readerType){
        ReaderType manualReaderType = ReaderType.fromCode(readerType, ReaderType.AUTO_DETECT);

        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        this.manualReaderType = manualReaderType;

        setUp(context);
    }

    /**
     * Every constructor runs this, so a Reader starts connecting as soon as it is built. The
     * receiver registered here stays registered until destroy().
     */
    private void setUp(Context context) {
        this.context = context;

        this.headsetReceiver = new HeadsetPlugReceiver(this);
        this.preferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);

        this.context.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        Logger.log("AUDIO MODES: \n mode: "
                + audioManager.getMode() + "\n mic mute: "
                + audioManager.isMicrophoneMute() + "\n music active: "
                + audioManager.isMusicActive());
        // Stream 3 is AudioManager.STREAM_MUSIC, which is raised to its maximum with no UI flags.
        audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3), 0);

        this.connect();
    }

    WalkerReader walkerReader;
    private ShuttleReader shuttleReader;
    private RamblerReader ramblerReader;

    /**
     * Synchronized, and it does nothing while connecting is true, so overlapping calls start only
     * one attempt cycle.
     */
    final synchronized void connect() {
        Logger.log("connect()");
        if (!this.connecting) {
            Logger.log("Connecting...");
            // The type is copied before destroyReaders resets manualReaderType to AUTO_DETECT.
            // Without this copy, a manual type could never steer the first attempt.
            ReaderType requestedType = this.manualReaderType;
            this.destroyReaders();
            this.connecting = true;

            Logger.log("Connecting: forceRunAutoConfig " + this.forceAutoConfig);
            Logger.log("Connecting: readerTypeSet " + (requestedType != ReaderType.AUTO_DETECT)
                                   + " | lastUsedReaderType " + this.getLastUsedType() + " | manualReaderType " + requestedType);
            // Starts from the requested manual type if one is set, otherwise from the type saved
            // last time; AUTO_DETECT falls through to a shuttle attempt.
            this.connectWithType(requestedType != ReaderType.AUTO_DETECT ? requestedType : this.getLastUsedType(), this.forceAutoConfig);

            return;
        }

        Logger.log("Cannot connect: Reader is already connecting...");
    }

    /**
     * AUTO_DETECT has no model of its own, so it starts with the shuttle, the first model in the
     * shuttle, rambler, walker rotation.
     */
    private void connectWithType(ReaderType readerType, boolean runAutoConfig) {
        switch (readerType) {
            case AUTO_DETECT:
                this.connectShuttle(runAutoConfig);
                break;
            case SHUTTLE_READER:
                this.connectShuttle(runAutoConfig);
                break;
            case RAMBLER_READER:
                this.connectRambler(runAutoConfig);
                break;
            case WALKER_READER:
                this.connectWalker(runAutoConfig);
                break;
        }
    }

    /**
     * Only shuttle and rambler readers take a timeout, so for walker or AUTO_DETECT this call does
     * nothing.
     */
    public final void setSwipeTimeoutDuration(int timeMillis) {
        switch (this.manualReaderType) {
            case SHUTTLE_READER:
                this.shuttleReader.setSwipeTimeout(timeMillis);
                break;
            case RAMBLER_READER:
                this.ramblerReader.setSwipeTimeout(timeMillis);
                break;
        }
    }

    /**
     * A swipe needs a confirmed model: with AUTO_DETECT this disconnects instead, and otherwise it
     * starts a swipe on the matching reader object.
     */
    public final void beginSwipe() {
        switch (this.manualReaderType) {
            case AUTO_DETECT:
                Logger.log("No reader has been set");

                this.disconnect();

                break;
            case SHUTTLE_READER:
                Logger.log("Shuttle is being used");
                this.shuttleReader.startSwipe();

                break;
            case RAMBLER_READER:
                Logger.log("Rambler is being used");
                this.ramblerReader.startSwipe();

                break;
            case WALKER_READER:
                Logger.log("Walker is being used");
                this.walkerReader.startSwipe();

                break;
        }
    }

    /**
     * Auto-config stays on for this attempt and later ones until disconnect(). If an attempt is
     * already running, connect() ignores the call, but the flag stays set.
     */
    public final void startAutoConfigProcess() {
        this.forceAutoConfig = true;
        this.connect();
    }

    /**
     * Returns AUTO_DETECT when no model was saved, and onConnectionAttemptFailed and reconnect
     * treat that as having no model to fall back on.
     */
    private ReaderType getLastUsedType() {
        int code = this.preferences.getInt(Reader.LAST_USED_READER_KEY, ReaderType.AUTO_DETECT.code);

        return ReaderType.fromCode(code, ReaderType.AUTO_DETECT);
    }

    private void saveLastUsedType(ReaderType readerType) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(Reader.LAST_USED_READER_KEY, readerType.code);
        editor.apply();
    }

    private static final String LAST_USED_READER_KEY = "LAST_USED_READER_KEY";

    public static void loadReaderProfiles(Context context){
        ProfileResource resource = new ProfileResource(context);
        resource.load();
    }

    /**
     * Receives the numbered event messages posted below. It runs on the main looper, so every
     * message is handled on the main thread, whichever thread posted it.
     */
    private final Handler messageHandler = new ReaderMessageHandler(this, Looper.getMainLooper());

    /**
     * Reports the confirmed model, so it reads AUTO_DETECT during an attempt and after any
     * destroyReaders.
     */
    public final String getReaderName() {
        return this.manualReaderType.toString();
    }

    public final int getReaderType() { return this.manualReaderType.code; }

    public final void destroy() {
        this.context.unregisterReceiver(this.headsetReceiver);

        this.destroyReaders();
    }

    /**
     * Closes and drops every reader object, then resets both model fields and connecting.
     * forceAutoConfig and the saved preference are left as they were.
     */
    final void destroyReaders() {
        Logger.log("*** DESTROYING READERS ***");

        for (ReaderType type : ReaderType.values()) {
            switch (type) {
                case SHUTTLE_READER:
                    if (this.shuttleReader != null) {
                        this.shuttleReader.close();
                        this.shuttleReader = null;
                    }

                    break;
                case RAMBLER_READER:
                    if (this.ramblerReader != null) {
                        this.ramblerReader.close();
                        this.ramblerReader = null;
                    }

                    break;
                case WALKER_READER:
                    if (this.walkerReader != null) {
                        this.walkerReader.close();
                        this.walkerReader = null;
                    }

                    break;
            }
        }

        this.manualReaderType = ReaderType.AUTO_DETECT;
        this.attemptType = ReaderType.AUTO_DETECT;
        this.connecting = false;
    }

    /**
     * Codes posted by this class: 0 retry, 1 model set, 2 disconnect, 3 stop swipe, 4 card in obj,
     * 5 swipe failed, 6 swipe timeout, 7 not supported, 8 failed attempt with no saved model, 9
     * progress as an Integer in obj, 10 reconnecting, 11 reconnect with no model to retry.
     */
    public final void retryConnection() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(0));
    }

    /**
     * Acts only while manualReaderType is AUTO_DETECT, so once a model is set, a later call only
     * clears connecting. For example, SHUTTLE_READER sets the model, saves its code for the next
     * start and posts code 1.
     */
    public final void setReaderType(ReaderType readerType) {
        this.connecting = false;

        if (this.manualReaderType == ReaderType.AUTO_DETECT) {
            if (readerType == ReaderType.SHUTTLE_READER) {
                Logger.log("**** SHUTTLE IS SET ****");

                this.manualReaderType = ReaderType.SHUTTLE_READER;
                this.saveLastUsedType(ReaderType.SHUTTLE_READER);
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1));
            } else if (readerType == ReaderType.RAMBLER_READER) {
                Logger.log("**** RAMBLER IS SET ****");

                this.manualReaderType = ReaderType.RAMBLER_READER;
                this.saveLastUsedType(ReaderType.RAMBLER_READER);
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1));
            } else if (readerType == ReaderType.WALKER_READER) {
                Logger.log("**** WALKER IS SET ****");

                this.manualReaderType = ReaderType.WALKER_READER;
                this.saveLastUsedType(ReaderType.WALKER_READER);
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1));
            } else {
                // Any other value, such as AUTO_DETECT, closes every reader without saving
                // anything, so a model saved on an earlier run is kept.
                Logger.log("**** NO READER TYPE IS SET ****");

                this.destroyReaders();
                this.manualReaderType = ReaderType.AUTO_DETECT;
                this.attemptType = ReaderType.AUTO_DETECT;
            }
        }
    }

    /**
     * This is the only place forceAutoConfig is cleared. No reader is closed here; only code 2 is
     * posted.
     */
    public final void disconnect() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(2));

        this.connecting = false;
        this.forceAutoConfig = false;
    }

    public final void stopSwipe() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(3));
    }

    public final void sendCard(Card card) {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(4, card));
    }

    public final void notifySwipeFailed() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(5));
    }

    public final void notifySwipeTimeout() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(6));
    }

    public final void notifyDeviceNotSupported() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(7));
    }

    /**
     * Decides what follows a failed attempt. In manual mode it never retries, and it posts code 8
     * only when no model was ever saved.
     */
    public final void onConnectionAttemptFailed() {
        boolean isManualMode = (this.manualReaderType != ReaderType.AUTO_DETECT);

        if (isManualMode) {
            if (this.getLastUsedType() == ReaderType.AUTO_DETECT) {
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(8));
            }

            return;
        }

        if (this.forceAutoConfig) {
            // Auto-config retries the reader type that was just attempted
            switch (this.attemptType) {
                case AUTO_DETECT:
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(7));
                    break;
                case SHUTTLE_READER:
                    this.connectShuttle(true);
                    break;
                case RAMBLER_READER:
                    this.connectRambler(true);
                    break;
                case WALKER_READER:
                    this.connectWalker(true);
                    break;
            }

            return;
        }

        // Otherwise move on to the next reader type: shuttle, rambler, walker, shuttle
        switch (this.attemptType) {
            case AUTO_DETECT:
                // attemptType is still AUTO_DETECT only if no connectX has run since the last
                // reset, and code 8 goes out only when no saved model exists either.
                if (this.getLastUsedType() == ReaderType.AUTO_DETECT) {
                    this.messageHandler.sendMessage(this.messageHandler.obtainMessage(8));
                }

                break;
            case SHUTTLE_READER:
                // forceAutoConfig is false on this path, so the next model is tried without
                // auto-config. For example, a failed shuttle attempt leads to
                // connectRambler(false).
                this.connectRambler(this.forceAutoConfig);
                break;
            case RAMBLER_READER:
                this.connectWalker(this.forceAutoConfig);
                break;
            case WALKER_READER:
                this.connectShuttle(this.forceAutoConfig);
                break;
        }
    }

    public final void notifyAutoConfigProgress(int progress) {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(9, Integer.valueOf(progress)));
    }

    public final void notifyReconnecting() {
        this.messageHandler.sendMessage(this.messageHandler.obtainMessage(10));
    }

    /**
     * Manual mode never reconnects by itself and posts code 11 instead. Otherwise it retries
     * attemptType with auto-config on; AUTO_DETECT with a saved model goes through connectWithType
     * to a shuttle attempt, whatever model was saved.
     */
    public final void reconnect() {
        boolean isManualMode = (this.manualReaderType != ReaderType.AUTO_DETECT);

        if (isManualMode) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(11));
            return;
        }

        boolean noLastUsed = (attemptType == ReaderType.AUTO_DETECT && this.getLastUsedType() == ReaderType.AUTO_DETECT);

        if (noLastUsed) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(11));
        } else {
            this.connectWithType(this.attemptType, true);
        }
    }

    public static void onIdleA() {
    }

    public static void onIdleB() {
    }

    public static void onIdleC() {
    }

    /**
     * Unlike the rambler and shuttle attempts, a walker attempt also posts WalkerTimeoutTask to
     * run 1200 ms later on the main looper.
     */
    private void connectWalker(boolean runAutoConfig) {
        Logger.log("Connecting with walker attempt...");

        // destroyReaders clears connecting, so its value is saved and put back to keep a running
        // cycle marked as connecting.
        boolean wasConnecting = this.connecting;
        this.destroyReaders();
        this.connecting = wasConnecting;
        this.attemptType = ReaderType.WALKER_READER;
        this.walkerReader = new WalkerReader(this.context, this, runAutoConfig);
        this.walkerReader.connect();

        WalkerTimeoutTask task = new WalkerTimeoutTask(this);
        this.mainHandler.postDelayed(task, 1200L);
    }

    private void connectRambler(boolean runAutoConfig) {
        Logger.log("Connecting with rambler attempt...");

        boolean wasConnecting = this.connecting;
        this.destroyReaders();
        this.connecting = wasConnecting;
        this.attemptType = ReaderType.RAMBLER_READER;
        this.ramblerReader = new RamblerReader(this.context, this, runAutoConfig);
        this.ramblerReader.connect();

        // check() runs only if connect() already reports the rambler connected; otherwise this
        // attempt only logs.
        if (this.ramblerReader.isConnected()) {
            Logger.log("Checking rambler...");
            this.ramblerReader.check();
        } else Logger.log("Rambler not connected");
    }

    private void connectShuttle(boolean runAutoConfig) {
        Logger.log("Connecting with shuttle attempt...");

        boolean wasConnecting = this.connecting;
        this.destroyReaders();
        this.connecting = wasConnecting;
        this.attemptType = ReaderType.SHUTTLE_READER;
        this.shuttleReader = new ShuttleReader(this.context, this, runAutoConfig);
        this.shuttleReader.connect();
    }
}
