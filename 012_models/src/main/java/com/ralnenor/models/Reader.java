/*
 * Manages a card reader attached through the headset jack: it tries the shuttle, rambler and
 * walker drivers in turn until selectReaderType confirms one, then routes swipe requests to that
 * driver. Construction registers a headset-plug receiver, raises two audio stream volumes and
 * calls connect(), which starts with the preferred type or the type saved after the last
 * confirmation. Driver results come back through the send* methods and selectReaderType, which
 * post numbered messages to ReaderHandler; that handler calls the app's handlers and, on
 * device-not-supported, drives retryConnection toward the next type. pendingReaderType is the type
 * being tried and readerType the confirmed one, and destroyReaders resets both before each
 * attempt.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import sdk.util.logging.Logger;

import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;

public final class Reader {
    private AudioManager audioManager;
    private BroadcastReceiver headsetReceiver;
    Context context;
    /**
     * Receives every event through ReaderHandler; StopReader nulls it, after which ReaderHandler
     * drops every message.
     */
    ValvoNixDeviceHandler deviceHandler = null;
    /**
     * Null unless a constructor taking it was used; only the auto-config messages 9 to 11 call it.
     */
    ValvoNixAutoConfigHandler autoConfigHandler = null;
    RamblerReader ramblerReader;
    WalkerReader walkerReader;
    private ShuttleReader shuttleReader;
    private SharedPreferences preferences;
    private boolean autoConfigStarted = false;
    /**
     * Type currently being tried; each connect* method sets it after destroyReaders, because
     * destroyReaders resets it to AUTO_DETECT. retryConnection and sendAutoConfigFailed read it to
     * choose the next or the same attempt.
     */
    private ReaderType pendingReaderType = ReaderType.AUTO_DETECT;
    /**
     * Confirmed type; only selectReaderType moves it off AUTO_DETECT, and only while it is
     * AUTO_DETECT, so a confirmed type holds until destroyReaders.
     */
    private ReaderType readerType = ReaderType.AUTO_DETECT;
    /**
     * When not AUTO_DETECT, connect() ignores the saved last-used type and goes straight to this
     * one.
     */
    private ReaderType preferredReaderType = ReaderType.AUTO_DETECT;
    /**
     * Counts device-not-supported messages since the last connect(); isHeadsetReady turns false
     * once it equals the length of ReaderType.allTypes(), which ends the retry cycle.
     */
    int retryCount = 0;
    /**
     * Kept so a timeout set before any reader is confirmed can still be applied by
     * selectReaderType later.
     */
    private int swipeTimeout = -1;
    /**
     * Starts true and only ReaderHandler's begin-swipe case clears it, so that case restarts a
     * rambler swipe at most once per Reader.
     */
    boolean swipeRetryAllowed = true;
    /**
     * Volatile because connect(), driver callbacks and the handler all read or write it; connect()
     * refuses to start another attempt while it is true.
     */
    volatile boolean connecting = false;
    public static String serialNumber = "N/A";
    /**
     * Bound to the main looper, so the delayed walker check runs on the main thread whichever
     * thread opened the walker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * ReaderHandler's implicit super() binds it to the looper of the thread that builds this
     * Reader, so the app's callbacks arrive on that thread.
     */
    private final ReaderHandler eventHandler = new ReaderHandler(this);

    public final boolean hasAutoConfigHandler() {
        return this.autoConfigHandler != null;
    }

    public Reader(Context aContext, ValvoNixDeviceHandler aDeviceHandler) {
        this.deviceHandler = aDeviceHandler;
        this.initialize(aContext);
    }

    public Reader(Context aContext, ValvoNixDeviceHandler aDeviceHandler, ValvoNixAutoConfigHandler aAutoConfigHandler) {
        this.deviceHandler = aDeviceHandler;
        this.autoConfigHandler = aAutoConfigHandler;
        this.initialize(aContext);
    }

    /**
     * The key is mapped by ReaderType.fromKey with AUTO_DETECT as fallback, so an unknown key
     * behaves like the two-argument constructor.
     */
    public Reader(Context aContext, ValvoNixDeviceHandler aDeviceHandler, int aPreferredReaderType) {
        this.deviceHandler = aDeviceHandler;
        this.preferredReaderType = ReaderType.fromKey(aPreferredReaderType, ReaderType.AUTO_DETECT);
        this.initialize(aContext);
    }

    public Reader(Context aContext, ValvoNixDeviceHandler aDeviceHandler, ValvoNixAutoConfigHandler aAutoConfigHandler, int aPreferredReaderType) {
        this.preferredReaderType = ReaderType.fromKey(aPreferredReaderType, ReaderType.AUTO_DETECT);
        this.deviceHandler = aDeviceHandler;
        this.autoConfigHandler = aAutoConfigHandler;
        this.initialize(aContext);
    }

    /**
     * Order matters: the preferences and the audio manager must exist before connect(), which
     * reads both, so the first attempt starts only at the end of construction.
     */
    private void initialize(Context aContext) {
        this.context = aContext;
        this.headsetReceiver = new HeadsetReceiver(this);
        // This preferences file holds LAST_USED_READER_KEY, written by saveLastUsedReader and read
        // back by connect().
        this.preferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        // StopReader unregisters this receiver.
        this.context.registerReceiver(this.headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        this.configureAudio();
        this.connect();
    }

    /**
     * Synchronized together with the connecting flag so two calls cannot start parallel attempts.
     * retryCount resets here, giving each fresh connect the full number of retries; without a
     * wired headset it only posts the disconnected message.
     */
    final synchronized void connect() {
        Logger.log("Connecting...");
        if (this.audioManager.isWiredHeadsetOn()) {
            if (!this.connecting) {
                this.retryCount = 0;
                this.destroyReaders();
                this.connecting = true;
                if (this.preferredReaderType != ReaderType.AUTO_DETECT) {
                    this.connectReaderType(this.preferredReaderType, this.autoConfigStarted);
                } else {
                    // Example: if rambler was the last confirmed reader, its key is read back and
                    // the first attempt is rambler rather than shuttle; with no saved key the
                    // AUTO_DETECT default maps to shuttle.
                    int lastUsedReaderKey = this.preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.key);
                    this.connectReaderType(ReaderType.fromKey(lastUsedReaderKey, ReaderType.AUTO_DETECT), this.autoConfigStarted);
                }
            } else {
                Logger.log("Cannot connect: Reader is already connecting...");
            }

        } else {
            Logger.log("Cannot connect: No reader attached.");
            this.eventHandler.sendMessage(this.eventHandler.obtainMessage(2));
        }
    }

    /**
     * AUTO_DETECT shares the shuttle case, so shuttle is the starting point when nothing is
     * preferred or saved.
     */
    private void connectReaderType(ReaderType readerType, boolean shouldAutoConfig) {
        switch(readerType) {
            case AUTO_DETECT:
            case SHUTTLE_READER:
                this.connectShuttle(shouldAutoConfig);
                break;
            case RAMBLER_READER:
                this.connectRambler(shouldAutoConfig);
                break;
            case WALKER_READER:
                this.connectWalker(shouldAutoConfig);
        }

    }

    /**
     * Takes effect at once only if a shuttle or rambler is already confirmed; otherwise it waits
     * in swipeTimeout for selectReaderType.
     */
    public final void setSwipeTimeoutDuration(int aTimeout) {
        this.swipeTimeout = aTimeout;
        this.applySwipeTimeout();
    }

    /**
     * Dispatches on the confirmed type; with none confirmed it reports disconnected, which also
     * clears connecting and autoConfigStarted. The rambler is stopped before each new start.
     */
    public final void beginSwipe() {
        switch(this.readerType) {
            case AUTO_DETECT:
                Logger.log("No reader has been set");
                this.sendDisconnected();
                break;
            case SHUTTLE_READER:
                Logger.log("Shuttle is being used");
                shuttleReader.startSwipe();
                break;
            case RAMBLER_READER:
                Logger.log("Rambler is being used");
                ramblerReader.stopSwipe();
                ramblerReader.startSwipe();
                break;
            case WALKER_READER:
                Logger.log("Walker is being used");
                walkerReader.startSwipe();
        }

    }

    /**
     * The flag makes connect() open drivers with auto-configuration and makes retryConnection and
     * sendAutoConfigFailed reopen the same type instead of rotating. If an attempt is already
     * running, connect() returns at once but the flag still applies to later retries;
     * sendDisconnected clears it.
     */
    public final void startAutoConfigProcess() {
        this.autoConfigStarted = true;
        this.connect();
    }

    public static void loadReaderProfiles(Context aContext) {
        (new ReaderProfileLoader(aContext)).load();
    }

    public final String getReaderName() {
        return this.readerType.toString();
    }

    public final int getReaderType() {
        return this.readerType.key;
    }

    /**
     * Nulling both handlers makes ReaderHandler discard any message still queued or posted
     * afterwards.
     */
    public final void StopReader() {
        context.unregisterReceiver(this.headsetReceiver);

        this.destroyReaders();
        this.deviceHandler = null;
        this.autoConfigHandler = null;
        Logger.log("*** ValvoNix reader stopped ***");
    }

    /**
     * With no confirmed reader nothing is stopped, but the stop is still logged.
     */
    public final void StopSwipe() {
        switch(this.readerType) {
            case AUTO_DETECT:
            default:
                break;
            case SHUTTLE_READER:
                shuttleReader.stopSwipe();
                break;
            case RAMBLER_READER:
                ramblerReader.stopSwipe();
                break;
            case WALKER_READER:
                walkerReader.stopSwipe();
        }

        Logger.log("*** ValvoNix swipe stopped ***");
    }

    public final void destroy() {
        this.StopReader();
    }

    /**
     * Destroys whichever drivers exist for the types in ReaderType.allTypes(), then resets the
     * confirmed and pending types and connecting. Every connect* method calls it first, so at most
     * one driver is alive at a time.
     */
    final void destroyReaders() {
        Logger.log("*** DESTROYING READERS ***");
        ReaderType[] types;
        int count = (types = ReaderType.allTypes()).length;

        for(int index = 0; index < count; ++index) {
            ReaderType someReaderType = types[index];
            switch(someReaderType) {
                case SHUTTLE_READER:
                    if (this.shuttleReader != null) {
                        this.shuttleReader.destroy();
                        this.shuttleReader = null;
                    }
                    break;
                case RAMBLER_READER:
                    if (this.ramblerReader != null) {
                        this.ramblerReader.destroy();
                        this.ramblerReader = null;
                    }
                    break;
                case WALKER_READER:
                    if (this.walkerReader != null) {
                        this.walkerReader.destroy();
                        this.walkerReader = null;
                    }
            }
        }

        this.readerType = ReaderType.AUTO_DETECT;
        this.pendingReaderType = ReaderType.AUTO_DETECT;
        this.connecting = false;
    }

    public final void sendConnecting() { this.eventHandler.sendMessage(this.eventHandler.obtainMessage(0)); }

    /**
     * Confirms the driver that answered. connecting is cleared in every case, but the rest acts
     * only while nothing is confirmed, so a second confirmation is ignored. Example:
     * RAMBLER_READER sets readerType, saves its key and posts message 1, which reaches the app as
     * readerIsAttached; any other type tears all drivers down.
     */
    public final void selectReaderType(ReaderType selectedReaderType) {
        this.connecting = false;
        if (this.readerType == ReaderType.AUTO_DETECT) {
            if (selectedReaderType == ReaderType.SHUTTLE_READER) {
                Logger.log("**** SHUTTLE IS SET ****");
                this.readerType = ReaderType.SHUTTLE_READER;
                this.saveLastUsedReader(ReaderType.SHUTTLE_READER);
                this.eventHandler.sendMessage(this.eventHandler.obtainMessage(1));
            } else if (selectedReaderType == ReaderType.RAMBLER_READER) {
                Logger.log("**** RAMBLER IS SET ****");
                this.readerType = ReaderType.RAMBLER_READER;
                this.saveLastUsedReader(ReaderType.RAMBLER_READER);
                this.eventHandler.sendMessage(this.eventHandler.obtainMessage(1));
            } else if (selectedReaderType == ReaderType.WALKER_READER) {
                Logger.log("**** WALKER IS SET ****");
                this.readerType = ReaderType.WALKER_READER;
                this.saveLastUsedReader(ReaderType.WALKER_READER);
                this.eventHandler.sendMessage(this.eventHandler.obtainMessage(1));
            } else {
                Logger.log("**** NO READER TYPE IS SET ****");
                this.destroyReaders();
                this.readerType = ReaderType.AUTO_DETECT;
                this.pendingReaderType = ReaderType.AUTO_DETECT;
            }
            // Runs once readerType is set, so a stored timeout reaches the confirmed reader.
            this.applySwipeTimeout();
        }

    }

    /**
     * Clearing autoConfigStarted means the next connect() opens drivers without
     * auto-configuration.
     */
    public final void sendDisconnected() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(2));
        this.connecting = false;
        this.autoConfigStarted = false;
    }

    public final void sendBeginSwipe() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(3));
    }

    /**
     * The Card travels in Message.obj and is cast back in ReaderHandler.
     */
    public final void sendCardResponse(Card aCard) {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(4, aCard));
    }

    public final void sendSwipeError() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(5));
    }

    public final void sendSwipeTimeout() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(6));
    }

    /**
     * Message 7 is also the retry trigger: ReaderHandler counts it and calls retryConnection while
     * isHeadsetReady holds.
     */
    public final void sendDeviceNotSupported() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(7));
    }

    /**
     * Does nothing once retries are used up or the headset is gone, and never reconnects a
     * confirmed reader. During auto-config it reopens the pending type; otherwise it rotates.
     * Example: rambler unavailable in connectRambler leaves pending RAMBLER_READER, so this call
     * opens the walker without auto-configuration.
     */
    public final void retryConnection() {
        if (this.isHeadsetReady()) {
            int readerSet = this.readerType != ReaderType.AUTO_DETECT ? 1 : 0;
            if (readerSet != 0) {
                if (!this.isHeadsetReady()) {
                    this.eventHandler.sendMessage(this.eventHandler.obtainMessage(8));
                }
            } else if (this.autoConfigStarted) {
                switch(this.pendingReaderType) {
                    case AUTO_DETECT:
                        // With nothing pending there is no type to reconfigure, so it reports
                        // device-not-supported, which counts one retry.
                        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(7));
                        break;
                    case SHUTTLE_READER:
                        this.connectShuttle(true);
                        break;
                    case RAMBLER_READER:
                        this.connectRambler(true);
                        break;
                    case WALKER_READER:
                        this.connectWalker(true);
                }
            } else {
                // Move on to the next reader type: shuttle, rambler, walker, then shuttle again
                switch(this.pendingReaderType) {
                    case AUTO_DETECT:
                        if (!this.isHeadsetReady()) {
                            this.eventHandler.sendMessage(this.eventHandler.obtainMessage(8));
                        }

                        this.connectShuttle(false);
                        break;
                    case SHUTTLE_READER:
                        this.connectRambler(false);
                        break;
                    case RAMBLER_READER:
                        this.connectWalker(false);
                        break;
                    case WALKER_READER:
                        this.connectShuttle(false);
                }
            }

        }
    }

    /**
     * Boxed so it fits in Message.obj; ReaderHandler passes it on to autoConfigProgressUpdate.
     */
    public final void sendAutoConfigUpdate(int percentage) {
        Integer theUpdate = percentage;
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(9, theUpdate));
    }

    public final void sendAutoConfigFinished() {
        this.eventHandler.sendMessage(this.eventHandler.obtainMessage(10));
    }

    /**
     * A confirmed reader, or nothing pending while the headset is not ready, ends auto-config with
     * message 11. Otherwise the pending type is reopened with auto-configuration, where
     * AUTO_DETECT means shuttle.
     */
    public final void sendAutoConfigFailed() {
        int readerSet = this.readerType != ReaderType.AUTO_DETECT ? 1 : 0;
        if (readerSet != 0) {
            this.eventHandler.sendMessage(this.eventHandler.obtainMessage(11));
        } else if (this.pendingReaderType == ReaderType.AUTO_DETECT && !this.isHeadsetReady()) {
            this.eventHandler.sendMessage(this.eventHandler.obtainMessage(11));
        } else {
            this.connectReaderType(this.pendingReaderType, true);
        }

    }

    /**
     * Ready means a wired headset is present and retryCount has not reached the number of types.
     * Example: if allTypes() returned three types, the third device-not-supported message would
     * raise retryCount to 3 and this would return false.
     */
    final boolean isHeadsetReady() {
        if (!this.audioManager.isWiredHeadsetOn()) {
            return false;
        } else {
            return this.retryCount != ReaderType.allTypes().length;
        }
    }

    /**
     * destroyReaders runs first because it resets connecting and pendingReaderType, which are set
     * again after it. Availability is judged by WalkerCheckTask 1200 ms later rather than right
     * after open().
     */
    private void connectWalker(boolean shouldAutoConfig) {
        Logger.log("Connecting with walker attempt...");
        this.destroyReaders();
        this.connecting = true;
        this.pendingReaderType = ReaderType.WALKER_READER;
        this.walkerReader = new WalkerReader(this.context, this, shouldAutoConfig);
        this.walkerReader.open();
        this.mainHandler.postDelayed(new WalkerCheckTask(this), 1200L);
    }

    /**
     * Unlike the walker, availability is checked right after open(): if the rambler is absent,
     * retryConnection moves on, otherwise check() runs.
     */
    private void connectRambler(boolean shouldAutoConfig) {
        Logger.log("Connecting with rambler attempt...");
        this.destroyReaders();
        this.connecting = true;
        this.pendingReaderType = ReaderType.RAMBLER_READER;
        this.ramblerReader = new RamblerReader(this.context, this, shouldAutoConfig);
        this.ramblerReader.open();
        if (!this.ramblerReader.isAvailable()) {
            Logger.log("Rambler not connected");
            this.retryConnection();
        } else {
            Logger.log("Checking rambler...");
            this.ramblerReader.check();
        }
    }

    /**
     * Unlike the other two, nothing here checks availability or schedules a retry after connect().
     */
    private void connectShuttle(boolean shouldAutoConfig) {
        Logger.log("Connecting with shuttle attempt...");
        this.destroyReaders();
        this.connecting = true;
        this.pendingReaderType = ReaderType.SHUTTLE_READER;
        this.shuttleReader = new ShuttleReader(this.context, this, shouldAutoConfig);
        this.shuttleReader.connect();
    }

    /**
     * Only shuttle and rambler take the timeout; the rambler case falls through into the empty
     * cases, and AUTO_DETECT or walker leave the value stored and unused.
     */
    private void applySwipeTimeout() {
        switch(this.readerType) {
            case SHUTTLE_READER:
                shuttleReader.setSwipeTimeout(this.swipeTimeout);
                break;
            case RAMBLER_READER:
                ramblerReader.setSwipeTimeout(this.swipeTimeout);
            case AUTO_DETECT:
            case WALKER_READER:
        }

    }

    /**
     * apply() commits to memory at once and writes to disk asynchronously, so connect() in the
     * same process already sees the new key.
     */
    private void saveLastUsedReader(ReaderType readerType) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("LAST_USED_READER_KEY", readerType.key);
        editor.apply();
    }

    final void configureAudio() {
        // "audio" is the value of Context.AUDIO_SERVICE.
        this.audioManager = ((AudioManager)this.context.getSystemService("audio"));
        Logger.log("AUDIO MODES: \n mode: " + this.audioManager.getMode() + "\n mic mute: " + this.audioManager.isMicrophoneMute() + "\n music active: " + this.audioManager.isMusicActive());
        // Streams 3 and 2 are AudioManager.STREAM_MUSIC and STREAM_RING; each is set to its
        // maximum with flags 0, so no volume UI or sound is shown.
        this.audioManager.setStreamVolume(3, this.audioManager.getStreamMaxVolume(3), 0);
        this.audioManager.setStreamVolume(2, this.audioManager.getStreamMaxVolume(2), 0);
    }
}
