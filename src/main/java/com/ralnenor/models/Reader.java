/*
 * Finds and drives a card reader plugged into the wired headset jack, choosing among Shuttle,
 * Rambler and Walker reader objects and relaying their events to the app's device and auto-config
 * handlers. connect() starts a search with the preferred type or the type saved in shared
 * preferences. Each private connect method creates one reader object, and when a reader is not
 * found, restartReader() tries the next type in the cycle Shuttle, Rambler, Walker, Shuttle. A
 * type becomes the current readerType only through selectReaderType(), which also saves it. The
 * CardReaderCallbacks methods turn reader events into numbered messages for a ReaderHandler or
 * into direct handler calls.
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
import android.util.Log;

import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Reader implements CardReaderCallbacks {
    /* Public Variables */
    public static String serialNumber = "N/A";

    /**
     * Static, so every Reader instance shares it. destroyReaders on any instance releases it, and
     * the static selectApplication works on whichever Walker was last created; that method needs
     * one to exist.
     */
    private static WalkerReader walkerReader;


    private ShuttleReaderController shuttleReader;
    RamblerReader ramblerReader;



    /**
     * Holds the application context taken in initialize, not the context passed to the
     * constructor. It is used for preferences, the headset receiver, the audio service and every
     * reader object.
     */
    Context context;

    ValvoNixDeviceHandler deviceHandler = null;
    ValvoNixAutoConfigHandler autoConfigHandler = null;

    private BroadcastReceiver headsetReceiver;
    private SharedPreferences preferences;
    /**
     * Reset to 0 by connect. isHeadsetReady reports not ready once this equals the number of
     * ReaderType constants, which stops restartReader from trying more types.
     */
    int attempts = 0;
    private AudioManager audioManager;

    /**
     * Set by startAutoConfigProcess and cleared by resetReader. connect passes it to the readers
     * as alreadyAutoDetected, and it decides which cycle restartReader follows.
     */
    private boolean autoConfigRequested = false;

    /**
     * The type whose reader object is currently being tried; restartReader uses it to pick the
     * next type. destroyReaders and a failed selectReader put it back to AUTO_DETECT.
     */
    private ReaderType connectingType = ReaderType.AUTO_DETECT;
    /**
     * The confirmed type, set only by selectReader. AUTO_DETECT here means no reader is usable
     * yet, so isReaderReady is false, swipe calls return early and EMV calls report an error.
     */
    private ReaderType readerType = ReaderType.AUTO_DETECT;
    /**
     * Set by the constructors that take a reader type. When it is not AUTO_DETECT, connect starts
     * with it instead of the type saved in preferences.
     */
    private ReaderType preferredType = ReaderType.AUTO_DETECT;

    /**
     * Set from the constructor's wait argument. When it is true and no type is confirmed,
     * restartReader posts message 8 instead of trying the next type.
     */
    private boolean bypassWait = false;
    /**
     * -1 means no timeout was asked for. Any other value is kept so that selectReader applies it
     * again to each reader it confirms.
     */
    private int swipeTimeout = -1;

    private HashMap cache = null;
    boolean enabled = true;
    /**
     * Volatile so that a write on one thread is seen on others. It stops connect from starting a
     * second search while one runs, and destroyReaders, resetReader and selectReaderType clear it.
     */
    volatile boolean connecting = false;
    /**
     * Asks ReaderHandler to restart the next Rambler swipe once; nothing here sets it.
     */
    boolean restartSwipe = false;

    public boolean hasAutoConfigHandler() {
        return (autoConfigHandler != null);
    }

    public boolean isReaderSet() {
        return (readerType != ReaderType.AUTO_DETECT);
    }

    /**
     * Shared instance returned by getDefault(Context).
     */
    static volatile Reader instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads from both constructing one. Only the first caller's context is
     * used; later contexts are ignored until tearDown clears the instance.
     */
    public static Reader getDefault(Context context) {
        if (instance == null) {
            synchronized (Reader.class) {
                if (instance == null) {

                    instance = new Reader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes to this Reader and returns it.
     */
    public Reader setDeviceHandler(ValvoNixDeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
        return this;
    }

    public Reader setAutoConfigHandler(ValvoNixAutoConfigHandler autoConfigHandler) {
        this.autoConfigHandler = autoConfigHandler;
        return this;
    }

    /**
     * This will tear down the instance of the Reader that was setup
     */
    public static void tearDown() {
        // StopReader unregisters the receiver and releases the readers before the reference is
        // dropped, so the next getDefault builds a new Reader and starts connecting again.
        if (instance != null) {
            instance.StopReader();
            instance = null;
        }
    }

    /**
     * This will select the given application from the list
     */
    public static void selectApplication(int index) {
        walkerReader.selectApplication(index);
    }


    /** Initialization **/

    Reader(Context context) {
        // Package-private and used by getDefault. Both handlers stay null until the setters run,
        // so callbacks from the connection started here find no handler before then.
        initialize(context);
    }

    /** Device Handler Only Constructor **/
    public Reader(Context context, ValvoNixDeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;

        initialize(context);
    }

    /**
     * Constructor with an auto configuration handler.
     **/
    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler) {
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;

        initialize(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, int readerType) {
        this.deviceHandler = deviceHandler;
        // AUTO_DETECT is passed to fromInteger as the fallback. In that case connect uses the
        // saved type, as if no type were given.
        this.preferredType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        initialize(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler, int readerType) {
        this.preferredType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;

        initialize(context);
    }

    public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler, int readerType, boolean wait) {
        this.bypassWait = wait;
        this.preferredType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;

        initialize(context);
    }

    private void initialize(Context context) {
        // Order matters. Every constructor sets its handler and type fields before calling this,
        // because connect at the end already reads preferredType. registerHeadsetReceiver has to
        // come before connect because it runs configureAudio, which assigns the audioManager that
        // connect reads. The messageHandler field is initialized before any constructor body runs,
        // so it is ready here.
        this.context = context.getApplicationContext();
        headsetReceiver = createHeadsetReceiver();
        preferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        registerHeadsetReceiver();
        connect();
    }



    /* Connection */
    final synchronized void connect() {
        Logger.log("Connecting...");

        // With no wired headset it posts message 2 and returns, leaving connecting and the readers
        // as they were.
        if (!audioManager.isWiredHeadsetOn()) {
            Logger.log("Cannot connect: No reader attached.");

            messageHandler.sendMessage(messageHandler.obtainMessage(2));
            return;
        }

        if (!connecting) {
            attempts = 0;

            // destroyReaders clears connecting, so the flag is set only after it. attempts was
            // reset just before, so isHeadsetReady allows a full new search.
            destroyReaders();

            connecting = true;

            // Example: with preferredType RAMBLER_READER the search starts at connectRambler. With
            // AUTO_DETECT and nothing saved, loadLastReaderType gives AUTO_DETECT and
            // connectToType starts with the Shuttle.
            if (preferredType != ReaderType.AUTO_DETECT) {
                connectToType(preferredType, autoConfigRequested);
            }
            else {
                connectToType(loadLastReaderType(), autoConfigRequested);
            }

        } else {
            Logger.log("Cannot connect: Reader is already connecting...");
        }
    }

    private void connectToType(ReaderType type, boolean alreadyAutoDetected) {
        // AUTO_DETECT and SHUTTLE_READER both start with the Shuttle, the first type in the cycle
        // that restartReader walks through.
        switch (type) {
            case AUTO_DETECT:
                connectShuttle(alreadyAutoDetected);
                break;
            case SHUTTLE_READER:
                connectShuttle(alreadyAutoDetected);
                break;
            case RAMBLER_READER:
                connectRambler(alreadyAutoDetected);
                break;
            case WALKER_READER:
                connectWalker(alreadyAutoDetected);
                break;
        }
    }

    /**
     * Sets the swipe timeout on the connected reader.
     */
    public void setSwipeTimeoutDuration(int timeoutDuration) {
        //Guard
        if (!isReaderReady(true)) return;

        // Stored before it is applied, so selectReader can apply it again when a reader is
        // confirmed later, for example after a reconnect.
        swipeTimeout = timeoutDuration;
        applySwipeTimeout(readerType);
    }

    /**
     * Starts a swipe on the connected reader.
     */
    public void beginSwipe() {
        //Guard
        if (!isReaderReady(true)) return;

        // The Rambler is stopped and then started again, so each swipe begins from a stopped
        // reader.
        switch (readerType) {
            case AUTO_DETECT:
                Logger.log("No reader has been set");
                resetReader();
                break;
            case SHUTTLE_READER:
                Logger.log("Shuttle is being used");
                shuttleReader.prepareSwipe();
                break;
            case RAMBLER_READER:
                Logger.log("Rambler is being used");
                ramblerReader.stopReader();
                ramblerReader.checkDeviceAndStart();
                break;
            case WALKER_READER:
                Logger.log("Walker is being used");
                walkerReader.startCardCheck();
                break;
        }
    }


    /**
     * Returns whether a reader of the current type exists.
     *
     *      Auto Detect always returns false and never sends a message.
     *
     * @param shouldSendNoReaderProcessing whether to post the no-reader message when not ready
     * @return true if the reader is ready
     */
    private boolean isReaderReady(boolean shouldSendNoReaderProcessing) {
        boolean ready = false;

        switch(readerType) {
            case SHUTTLE_READER:
                ready = (shuttleReader != null);
                break;

            case RAMBLER_READER:
                ready = (ramblerReader != null);
                break;

            case WALKER_READER:
                ready = (walkerReader != null);
                break;

            case AUTO_DETECT:
                ready = false;
                shouldSendNoReaderProcessing = false;
                break;
        }

        // Message 2 is the same message that resetReader and connect post when no reader is
        // attached.
        if(!ready && shouldSendNoReaderProcessing) {
            messageHandler.sendMessage(messageHandler.obtainMessage(2));
        }

        return ready;
    }

    public void startAutoConfigProcess() {
        // The flag is set before connect so that the readers are created with alreadyAutoDetected
        // true and restartReader follows the auto-config cycle. If a search is already running,
        // connect only logs, but the flag still steers restartReader for that search.
        autoConfigRequested = true;
        connect();
    }

    public static void loadReaderProfiles(Context c) {
        ProfileResource pr = new ProfileResource(c);
        pr.fetchProfiles();
    }

    public String getReaderName() {
        return readerType.toString();
    }

    public int getReaderType() {
        return readerType.value;
    }

    public void connectReader(ReaderType type) {
        // Unlike connect, this skips the headset check and the attempts reset. destroyReaders also
        // clears connecting and readerType, so the chosen type has to be confirmed again through
        // selectReaderType.
        destroyReaders();

        connectToType(type, false);
    }

    public void StopReader() {
        Log.d("Debug", "stopReader()");
        // The shared instance is left in place; tearDown clears it after calling this.
        unregisterHeadsetReceiver();
        destroyReaders();

        deviceHandler = null;
        autoConfigHandler = null;

        Logger.log("*** ValvoNix reader stopped ***");
    }

    /**
     * Public terminations
     */
    public void StopSwipe() {
        //Guard
        if(!isReaderReady(true))
            return;

        switch (readerType) {
            case SHUTTLE_READER:
                shuttleReader.restartReader();
                break;
            case RAMBLER_READER:
                ramblerReader.stopReader();
                break;
            case WALKER_READER:
                walkerReader.stopDevice();
                break;
        }

        Logger.log("*** ValvoNix swipe stopped ***");
    }

    public void destroy() {
        Log.d("Debug", "destroy()");
        StopReader();
    }

    /**
     * Releases whichever reader objects exist and resets readerType, connectingType and
     * connecting. The private connect methods call it during a search and restore connecting right
     * after.
     */
    final void destroyReaders() {
        Logger.log("*** DESTROYING READERS ***");

        if (shuttleReader != null) {
            shuttleReader.disconnectDevice();
            shuttleReader = null;
        }

        if (ramblerReader != null) {
            ramblerReader.releaseReader();
            ramblerReader = null;
        }

        if (walkerReader != null) {
            walkerReader.destroyReader();
            walkerReader = null;
        }

        readerType = ReaderType.AUTO_DETECT;
        connectingType = ReaderType.AUTO_DETECT;
        connecting = false;
    }

    public void sendStartMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(0));
    }

    public void selectReaderType(ReaderType type) {
        // connecting is cleared in every case. A type is confirmed only while none is set, so a
        // second report after a reader is confirmed does not replace it.
        connecting = false;

        if (readerType == ReaderType.AUTO_DETECT) {
            selectReader(type);
        }
    }

    /**
     * Reports that no reader is processing and clears the connection state.
     */
    public void resetReader() {
        messageHandler.sendMessage(messageHandler.obtainMessage(2));

        // autoConfigRequested is cleared as well, so the next connect uses the normal cycle unless
        // startAutoConfigProcess is called again.
        connecting = false;
        autoConfigRequested = false;
    }
    public void sendPollMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(3));
    }
    public void sendCardMessage(Card card) {
        messageHandler.sendMessage(messageHandler.obtainMessage(4, card));
    }
    public void sendSwipeMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(5));
    }
    public void sendBeginSwipeMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(6));
    }
    public void sendResetMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(7));
    }

    /**
     * Moves on to the next reader type, or reports that none could be used.
     */
    public void restartReader() {
        // Returns when the headset is gone or attempts has reached the number of reader types.
        if(!isHeadsetReady()) return;

        // A confirmed reader is never replaced here; only a search with no confirmed type moves on
        // to another type.
        if(isReaderSet()) {
            if (isHeadsetReady()) {

            }
            else {
                messageHandler.sendMessage(messageHandler.obtainMessage(8));
            }
        } else if(bypassWait) {
            messageHandler.sendMessage(messageHandler.obtainMessage(8));
        }
        else {
            if (autoConfigRequested) {
                // Auto-config cycle: Shuttle, then Rambler, then Walker, then back to Shuttle,
                // each created with alreadyAutoDetected true. When nothing is being tried it posts
                // message 7, the same message sendResetMessage posts.
                switch (connectingType) {
                    // Try the next reader type in turn
                    case AUTO_DETECT:
                        messageHandler.sendMessage(messageHandler.obtainMessage(7));
                        break;

                    case SHUTTLE_READER:
                        connectRambler(true);
                        break;

                    case RAMBLER_READER:
                        connectWalker(true);
                        break;

                    case WALKER_READER:
                        connectShuttle(true);
                        break;
                }
            } else {
                // The normal cycle uses the same order with alreadyAutoDetected false. Example:
                // connectRambler finds no device and calls this with connectingType
                // RAMBLER_READER, so connectWalker runs; if the Walker is not connected either,
                // the next call starts the Shuttle.
                switch (connectingType) {
                    // Try the next reader type in turn
                    case AUTO_DETECT:
                        if (!isHeadsetReady()) {
                            messageHandler.sendMessage(messageHandler.obtainMessage(8));
                        }

                        connectShuttle(false);
                        break;

                    case SHUTTLE_READER:
                        connectRambler(false);
                        break;

                    case RAMBLER_READER:
                        connectWalker(false);
                        break;

                    case WALKER_READER:
                        connectShuttle(false);
                        break;
                }
            }
        }
    }

    public void sendTimeoutMessage(int timeoutCount) {
        messageHandler.sendMessage(messageHandler.obtainMessage(9, Integer.valueOf(timeoutCount)));
    }

    public void sendCloseMessage() {
        messageHandler.sendMessage(messageHandler.obtainMessage(10));
    }

    void notifyAutoConfigFailed() {
        messageHandler.sendMessage(messageHandler.obtainMessage(11));
    }

    public void resumeSwipe() {
        // Posts message 11 when a type is confirmed, or when nothing is being tried and the
        // headset check fails. Otherwise it retries the type being tried, with alreadyAutoDetected
        // true.
        if (isReaderSet()) {
            messageHandler.sendMessage(messageHandler.obtainMessage(11));
        } else if (connectingType == ReaderType.AUTO_DETECT && !isHeadsetReady()) {
            messageHandler.sendMessage(messageHandler.obtainMessage(11));
        } else {
            connectToType(connectingType, true);
        }
    }

    /* Private connection methods */

    final boolean isHeadsetReady() {
        // Not ready when no wired headset is on, or when attempts equals
        // ReaderType.values().length; any other value of attempts counts as ready.
        if (!audioManager.isWiredHeadsetOn()) {
            return false;
        }

        if (attempts != ReaderType.values().length) {
            return true;
        }

        return false;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void connectWalker(boolean alreadyAutoDetected) {
        Logger.log("Connecting with walker attempt...");

        // destroyReaders clears connecting, so the value is saved and put back to keep the running
        // search marked as in progress; the Rambler and Shuttle methods do the same.
        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;

        connectingType = ReaderType.WALKER_READER;

        // This assigns the static field, so this Walker is the one that every Reader instance and
        // selectApplication see.
        walkerReader = new WalkerReader(context, alreadyAutoDetected, this);

        Log.d("debug", "walkerreadermanager setreader called");
        walkerReader.initReader();

        // A Walker that reports a device asks for its KSN. Otherwise restartReader moves the
        // search to the next type.
        if((walkerReader != null) && walkerReader.isDeviceConnected()) {
            Logger.log("Checking walker...");

            walkerReader.requestKsn();
        } else {
            Logger.log("Walker not connected...");
            restartReader();
        }
    }

    private void connectRambler(boolean alreadyAutoDetected) {
        Logger.log("Connecting with rambler attempt...");

        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;

        connectingType = ReaderType.RAMBLER_READER;
        ramblerReader = new RamblerReader(context, this, alreadyAutoDetected);
        ramblerReader.initReader();

        // If no Rambler device is found, restartReader moves on, normally to the Walker.
        if(ramblerReader.isDeviceConnected()) {
            Logger.log("Checking rambler...");

            ramblerReader.requestKsn();
        } else {
            Logger.log("Rambler not connected");

            restartReader();
        }
    }

    private void connectShuttle(boolean alreadyAutoDetected) {
        Logger.log("Connecting with shuttle attempt...");

        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;

        connectingType = ReaderType.SHUTTLE_READER;
        // No connection check or restartReader call follows here, unlike the Walker and Rambler
        // methods.
        shuttleReader = new ShuttleReaderController(context, this, alreadyAutoDetected);
        shuttleReader.connectDevice();
    }

    private void selectReader(ReaderType type) {
        // The timeout is applied before readerType changes, through the reader object of the given
        // type, so that object has to exist when its type is confirmed.
        if (swipeTimeout != -1) applySwipeTimeout(type);

        if (type == ReaderType.SHUTTLE_READER) {
            Logger.log("**** SHUTTLE IS SET ****");
            readerType = ReaderType.SHUTTLE_READER;
            saveLastReaderType(ReaderType.SHUTTLE_READER);
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else if (type == ReaderType.RAMBLER_READER) {
            Logger.log("**** RAMBLER IS SET ****");
            readerType = ReaderType.RAMBLER_READER;
            saveLastReaderType(ReaderType.RAMBLER_READER);
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else if (type == ReaderType.WALKER_READER) {
            Logger.log("**** WALKER IS SET ****");
            readerType = ReaderType.WALKER_READER;
            saveLastReaderType(ReaderType.WALKER_READER);
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else {
            Logger.log("**** NO READER TYPE IS SET ****");
            destroyReaders();
            readerType = ReaderType.AUTO_DETECT;
            connectingType = ReaderType.AUTO_DETECT;
        }
    }

    private void applySwipeTimeout(ReaderType type) {
        // AUTO_DETECT matches no case, so nothing is applied for it.
        switch(type) {
            case SHUTTLE_READER:
                shuttleReader.setAudioLevel(swipeTimeout);
                break;
            case RAMBLER_READER:
                ramblerReader.setTimeoutSeconds(swipeTimeout);
                break;
            case WALKER_READER:
                walkerReader.setSwipeTimeout(swipeTimeout);
                break;
        }

    }

    private ReaderType loadLastReaderType() {
        // A missing key yields AUTO_DETECT's value. The stored value goes through fromInteger with
        // AUTO_DETECT as the fallback.
        return ReaderType.fromInteger(preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.value), ReaderType.AUTO_DETECT);
    }

    private void saveLastReaderType(ReaderType type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_USED_READER_KEY", type.value);
        // apply writes the preference in the background, so this call does not block.
        editor.apply();
    }

    /* Headset Receiver */

    private void registerHeadsetReceiver() {
        // Listens for ACTION_HEADSET_PLUG broadcasts through an AuxiliaryReceiver that holds this
        // Reader, then sets up audio.
        this.context.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        configureAudio();
    }

    final void configureAudio() {
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        Logger.log("AUDIO MODES: \n mode: " + audioManager.getMode() + "\n mic mute: " + audioManager.isMicrophoneMute() + "\n music active: " + audioManager.isMusicActive());
        // The music and ring streams are set to their maximum volume with flags 0, so no volume UI
        // is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    private void unregisterHeadsetReceiver() {
        try {
            this.context.unregisterReceiver(this.headsetReceiver);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) { }
    }

    private BroadcastReceiver createHeadsetReceiver() {
        return new AuxiliaryReceiver(this);
    }

    /* MESSAGE Handler */
    private final ReaderHandler messageHandler = new ReaderHandler(this);

    /**
     * EMV METHODS
     *
     */
    public void beginEMVTransaction(double amount, HashMap chargeHashMap) {
        Logger.log("EMV: beginEMVTransaction: amount " + amount + ", chargeHashMap: " + chargeHashMap);

        // EMV transactions run only on a confirmed Walker. Otherwise the device handler, if set,
        // gets EMV_READER_NOT_CONNECTED.
        if (readerType == ReaderType.WALKER_READER) {
            walkerReader.startTransaction(amount, chargeHashMap);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(ValvoNixErrors.EMV_READER_NOT_CONNECTED.getError());
        }
    }

    public void emvProcessTransaction(boolean success) {
        // PROCESSING is sent before the reader type is checked, so the handler may see it followed
        // by the not-connected error.
        if (deviceHandler != null) deviceHandler.emvMessage(CFEMVMessage.PROCESSING);

        if (readerType == ReaderType.WALKER_READER) {
            walkerReader.continueTransaction(success);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(ValvoNixErrors.EMV_READER_NOT_CONNECTED.getError());
        }
    }

    @Override
    public void onReaderAttached() {
        this.resetReader();
    }

    @Override
    public void onCardRead(Card card) {
        this.sendCardMessage(card);
    }

    @Override
    public void onError(ValvoNixError error) {
        Logger.log("EMV: walkerEMVError: " + error.toString());

        // Errors are compared by reference with the instances getError returns. A timeout or a
        // busy reader restarts the search, and the error is then passed to the device handler, if
        // set, with a null card.
        if (error == ValvoNixErrors.DEVICE_TIMEOUT.getError() || error == ValvoNixErrors.READER_BUSY.getError()) {
            restartReader();
        }

        if (deviceHandler != null) deviceHandler.readerCardResponse(null, error);
    }



    @Override
    public void onReaderReady() {
        Logger.log("EMV: walkerEMVRequestAmount");

        if (deviceHandler != null) deviceHandler.emvAmountRequested();
    }

    @Override
    public void onDevicesFound(ArrayList list) {
        Logger.log("EMV: walkerEMVRequestSelectAID: " + list);

        if (deviceHandler != null) deviceHandler.emvRequestApplicationSelection(list);
    }

    @Override
    public void onStatusMessage(String last4, String cardType) {
        Logger.log("EMV: walkerEMVCard: last4: " + last4 + " ,cardType: " + cardType);

        if (deviceHandler != null) deviceHandler.emvCardResponse(last4, cardType);
    }

    /**
     * @return true if an auto configuration handler is set.
     */
    @Override
    public boolean isCancelled() {
        return autoConfigHandler != null;
    }

    @Override
    public void onReaderConnected() {
        this.sendPollMessage();
    }

    @Override
    public void onProgress(int value) {
        this.sendTimeoutMessage(value);
    }

    @Override
    public void onPinRequested() {
        this.sendCloseMessage();
    }

    @Override
    public void onProcessing() {
      this.resumeSwipe();
    }

    @Override
    public void onMessage(String message) {
        // Assigns the static serialNumber through this, so every instance shares the value.
        this.serialNumber = message;
    }


    @Override
    public void onSwipeTimeout() {
        Logger.log("Walker Reader Swipe Detected");
    }

    @Override
    public void onDeviceNotSupported() {
        this.sendSwipeMessage();
    }

    @Override
    public void onReconnecting() {
        this.sendBeginSwipeMessage();
    }

    @Override
    public void onCardInserted() {
        deviceHandler.readerBatteryLow();
    }

    @Override
    public void onCardRemoved() {
        // Confirms the Walker through selectReaderType, which also saves it as the last used type.
        this.selectReaderType(ReaderType.WALKER_READER);
    }

    @Override
    public void onEmvMessage(CFEMVMessage walkerMessage) {
        Logger.log("EMV: walkerEMVDisplayMessage: " + walkerMessage);

        if (deviceHandler != null) deviceHandler.emvMessage(walkerMessage);
    }

    @Override
    public void onEmvTransaction(EmvTransaction transaction) {
        Logger.log("EMV: walkerUpdateReaderState: " + transaction.toString());
    }

    @Override
    public void onTransactionsLoaded(List list) {
        Logger.log("EMV: walkerCAPKList: " + list);
    }

    @Override
    public void onSignatureRequired() {
        try {
            // A null deviceHandler shows up here as a NullPointerException, which the catch
            // absorbs.
            deviceHandler.emvCardRemoved();
        } catch (NullPointerException e) {}
    }

    @Override
    public void onTransactionApproved() {
        deviceHandler.emvCardDipped();
    }

    @Override
    public void onTransactionDeclined() {
        deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER);
    }

    @Override
    public void onEmvOnlineResult(CFEMVMessage walkerMessage, Charge charge, Boolean status) {
        Logger.log("walkerTransactionResult("+walkerMessage.name() + ") called");
        if (deviceHandler != null) deviceHandler.emvTransactionResult(charge, status, walkerMessage);
    }

    @Override
    public void onEmvStateChanged(CFEMVTransactionState walkerUpdateReaderState) {
        // Waiting for a dip reconnects the Walker through connectReader, which first releases
        // every reader and clears readerType.
        if (walkerUpdateReaderState == CFEMVTransactionState.WAITING_FOR_DIP) {
            Logger.log("Reader: walkerOnPowerDown: restarting reader");
            connectReader(ReaderType.WALKER_READER);
        }
    }

}
