/*
 * Coordinates a single card reader on the wired headset jack. It tries the Shuttle, Rambler and
 * Walker drivers until one confirms, then routes swipe and EMV calls to whichever driver
 * connected. A plug receiver or connectReader starts an attempt; each try method tears down the
 * previous driver, records attemptType and sets connecting, and deviceTimeout moves on in the
 * order Rambler, Shuttle, Walker, Rambler. When a driver confirms, setReader2 fixes readerType,
 * persists it for the next start and posts a message. Driver events become numbered messages on
 * ReaderHandler, which calls the app's device or auto-config handler on its looper thread; Walker
 * EMV callbacks mostly call the device handler directly.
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
import android.os.Message;

import com.ralnenor.CapkEntry;
import com.ralnenor.CardReaderManager;
import com.ralnenor.EmvReaderState;
import com.ralnenor.Logger;
import com.ralnenor.ProfileResource;
import com.ralnenor.RamblerReaderHandler;
import com.ralnenor.ShuttleReaderHandler;
import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.interfaces.ValvoNixReaderRequestHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Walker driver's callback interface, so the CardReaderManager built in
 * tryWalkerReader2 reports back through the overrides at the end of this class.
 */
public final class Reader implements CardReaderManager.ReaderCallbacks {

    /**
     * Built lazily by getDefault. It is volatile so the double-checked lock there hands other
     * threads a fully constructed Reader. tearDown resets it to null, so the next getDefault
     * builds a fresh one.
     */
    static volatile Reader instance;
    /**
     * Static, unlike the other two drivers, so every Reader instance shares it: a Walker attempt
     * or destroyReaders on any instance replaces or clears it for all of them.
     */
    private static CardReaderManager walkerReader;
    private ShuttleReaderHandler shuttleReader;
    private RamblerReaderHandler ramblerReader;

    private Context appContext;

    private BroadcastReceiver headsetReceiver;
    private SharedPreferences preferences;

    private AudioManager audioManager;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Incremented only when ReaderHandler handles the not-supported message. isDeviceAvailable
     * gives up once it equals the number of ReaderType constants, and connectReader resets it to
     * zero.
     */
    private int failedAttempts = 0;
    /**
     * Milliseconds that readerConnecting waits before reporting not supported if connecting is
     * still set; 30000 is thirty seconds.
     */
    private int connectionTimeout = 30000;

    /**
     * Set by startAutoConfigProcess and cleared by readerDisconnected. It is passed to each driver
     * attempt and switches deviceTimeout to its auto-config fallback branch.
     */
    private boolean autoConfigMode = false;

    /**
     * attemptType is the driver currently being tried and chooses the next fallback in
     * deviceTimeout. readerType changes only when a driver confirms, and it gates swipe and EMV
     * calls. preferredReaderType, when not AUTO_DETECT, replaces the last-used lookup in
     * connectReader.
     */
    private ReaderType attemptType = ReaderType.AUTO_DETECT;
    private ReaderType readerType = ReaderType.AUTO_DETECT;
    private ReaderType preferredReaderType = ReaderType.AUTO_DETECT;

    /**
     * When true and no reader is selected, deviceTimeout reports a device timeout instead of
     * trying the next driver.
     */
    private boolean forceTimeout = false;
    /**
     * Holds -1 until setSwipeTimeoutDuration is called; setReader2 pushes whatever value is held
     * here to a Shuttle or Rambler driver when it connects.
     */
    private int swipeTimeoutDuration = -1;
    private boolean swipeHasTimeout;

    private HashMap<String, Object> configExtras = null;

    private ValvoNixDeviceHandler deviceHandler = null;
    private ValvoNixAutoConfigHandler autoConfigHandler = null;

    private boolean enabled = true;

    /**
     * Read and written from the watchdog and check timers, the plug receiver and the handler
     * thread, hence volatile. Each try method sets it; connect, disconnect, not-supported and
     * device-timeout messages clear it.
     */
    private volatile boolean connecting = false;

    /**
     * Public and static, so one value exists per process; the Walker showStatus callback updates
     * it.
     */
    public static String serialNumber = "N/A";

    public static Reader getDefault(final Context context) {
        // The unsynchronized check skips the lock once an instance exists. The second check inside
        // the lock stops two threads that both saw null from building two Readers. The instance
        // built here has no handlers until the setters are called.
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
     * Sets the handler on this object and returns it.
     */
    public Reader setDeviceHandler(ValvoNixDeviceHandler valvoNixDeviceHandler) {
        // Replaces any earlier handler. ReaderHandler reads this field as each message is
        // dispatched, so queued messages reach the new handler, and with null they are only
        // logged.
        this.deviceHandler = valvoNixDeviceHandler;
        return this;
    }

    public Reader setAutoConfigHandler(ValvoNixAutoConfigHandler valvoNixAutoConfigHandler) {
        this.autoConfigHandler = valvoNixAutoConfigHandler;
        return this;
    }

    public static void tearDown() {
        if (instance != null) {
            // StopReader unregisters the receiver, tears down the drivers, and notifies and drops
            // the handlers before the singleton is discarded.
            instance.StopReader();
            instance = null;
        }
    }

    public static void selectApplication(int number) {
        // Forwards the chosen application index to the current Walker driver, so a Walker attempt
        // must exist when this is called.
        walkerReader.selectApplication(number);
    }

    public boolean hasAutoConfigHandler() {
        return autoConfigHandler != null;
    }

    public boolean hasReaderSelected() {
        // AUTO_DETECT here means no driver has confirmed yet; setReader2 is the only place that
        // stores a concrete type.
        return readerType != ReaderType.AUTO_DETECT;
    }

    Reader(final Context context) {
        // Used by getDefault; handlers are attached afterwards through the chainable setters.
        Reader.this.commonInit(context);
    }

    public Reader(final Context context,
                  ValvoNixDeviceHandler valvoNixDeviceHandler) {
        this.deviceHandler = valvoNixDeviceHandler;
        Reader.this.commonInit(context);
    }

    public Reader(final Context context,
                  ValvoNixDeviceHandler valvoNixDeviceHandler,
                  ValvoNixAutoConfigHandler valvoNixAutoConfigHandler) {
        this.deviceHandler = valvoNixDeviceHandler;
        this.autoConfigHandler = valvoNixAutoConfigHandler;

        Reader.this.commonInit(context);
    }

    public Reader(final Context context,
                  ValvoNixDeviceHandler valvoNixDeviceHandler,
                  final int readerType) {
        this.deviceHandler = valvoNixDeviceHandler;
        // An unrecognised integer falls back to AUTO_DETECT, which makes connectReader use the
        // last persisted reader instead.
        this.preferredReaderType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        Reader.this.commonInit(context);
    }

    public Reader(final Context context,
                  ValvoNixDeviceHandler valvoNixDeviceHandler,
                  ValvoNixAutoConfigHandler valvoNixAutoConfigHandler,
                  final int readerType) {

        this.preferredReaderType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        this.deviceHandler = valvoNixDeviceHandler;
        this.autoConfigHandler = valvoNixAutoConfigHandler;

        Reader.this.commonInit(context);
    }

    public Reader(final Context context,
                  ValvoNixDeviceHandler valvoNixDeviceHandler,
                  ValvoNixAutoConfigHandler valvoNixAutoConfigHandler,
                  final int readerType,
                  final boolean timeout) {

        // The fields are assigned before commonInit, because commonInit schedules connectReader,
        // which reads preferredReaderType, and that leads on to deviceTimeout, which reads
        // forceTimeout.
        forceTimeout = timeout;

        this.preferredReaderType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        this.deviceHandler = valvoNixDeviceHandler;
        this.autoConfigHandler = valvoNixAutoConfigHandler;

        Reader.this.commonInit(context);
    }

    private void commonInit(final Context context) {
        Logger.log("Reader: commonInit");

        // The application context is kept rather than the caller's, so the long-lived singleton
        // and its registered receiver do not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        this.headsetReceiver = createHeadsetReceiver();
        // Holds the last confirmed reader type under LAST_USED_READER_KEY; saveLastUsedReader
        // writes it and getLastUsedReaderType reads it.
        this.preferences = this.appContext.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);

        // Must come before the delayed connect. registerHeadsetReceiver calls setAudioToMax, which
        // assigns audioManager, and connectReader dereferences audioManager first. The handler
        // field is already set here, because field initializers run before any constructor body.
        registerHeadsetReceiver();

        (new Thread() {
            @Override
            public void run() {
                // Because run() is called directly on this Thread object, the body executes on the
                // constructing thread. A Looper is prepared only if that thread has none, and
                // connectReader is posted to it 500 ms later.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectReader();
                    }
                }, 500);
            }
        }).run();
    }

    private synchronized void connectReader() {
        Logger.log("Connecting...");

        // The method is synchronized, so the receiver and startAutoConfigProcess cannot both pass
        // the connecting check and start two attempts. With no headset plugged in, message 2
        // reports a disconnect and nothing is tried.
        if (!this.audioManager.isWiredHeadsetOn()) {
            Logger.log("Reader: connect: Cannot connect - No reader attached.");
            this.handler.sendMessage(this.handler.obtainMessage(2));
        } else if (!connecting) {
            failedAttempts = 0;
            // destroyReaders clears connecting, so it is set again afterwards to mark this attempt
            // as in progress.
            destroyReaders();
            connecting = true;

            if (this.preferredReaderType != ReaderType.AUTO_DETECT) {
                connectWithReaderType(this.preferredReaderType, autoConfigMode);
            } else {
                // Find last used device
                final ReaderType lastType = getLastUsedReaderType();
                // With nothing stored, the default is AUTO_DETECT, which connectWithReaderType
                // maps to the Rambler driver, the start of the fallback cycle.
                connectWithReaderType(lastType, autoConfigMode);
            }
        } else {
            Logger.log("Reader: connect: Cannot connect - Reader is already connecting...");
        }
    }

    private void connectWithReaderType(ReaderType type, boolean forAutoConfig) {
        // AUTO_DETECT starts with Rambler exactly like RAMBLER_READER. Shuttle attempts take no
        // auto-config flag.
        switch (type) {
            case AUTO_DETECT: {
                tryRamblerReader(forAutoConfig);
                break;
            }
            case SHUTTLE_READER: {
                tryShuttleReader();
                break;
            }
            case RAMBLER_READER: {
                tryRamblerReader(forAutoConfig);
                break;
            }
            case WALKER_READER: {
                tryWalkerReader2(forAutoConfig);
                break;
            }
        }
    }

    /// Sets the swipe timeout value for the shuttle and rambler readers
    ///
    /// Deprecated in v3.2
    @Deprecated
    public void setSwipeTimeoutDuration(final int timeout) {
        Logger.log("Reader: setSwipeTimeoutDuration (deprecated in v3.2");

        // Returns quietly when no reader is selected. If a type is selected but its driver is
        // null, message 2 reports a disconnect.
        if (!checkReaderConnected(true)) return;

        swipeTimeoutDuration = timeout;
        // Only Shuttle and Rambler have a duration setter; for Walker the value is stored but not
        // applied.
        setReaderTimeoutDuration2(readerType);
    }

    /// Enables or disables the swipe timeout on the connected reader
    public void swipeHasTimeout(final boolean timeout) {
        Logger.log("Reader: swipeHasTimeout - " + timeout);

        if (!checkReaderConnected(true)) return;

        // The stored value is also applied again by setReader2 whenever a driver next connects.
        swipeHasTimeout = timeout;
        setReaderHasTimeout2(readerType);
    }

    /// Starts the swipe process on the connected reader
    public void beginSwipe() {
        Logger.log("Reader: beginSwipe");

        // checkReaderConnected returns false for AUTO_DETECT, so only a confirmed driver with a
        // live object gets the start call below.
        if (!checkReaderConnected(true)) return;

        switch (readerType) {
            case AUTO_DETECT: {
                Logger.log("No reader has been set");
                readerDisconnected();
                break;
            }
            case SHUTTLE_READER: {
                Logger.log("Shuttle is being used");
                this.shuttleReader.startCardRead();
                break;
            }
            case RAMBLER_READER: {
                Logger.log("Rambler is being used");
                this.ramblerReader.startReading();
                break;
            }
            case WALKER_READER: {
                Logger.log("Walker is being used");
                walkerReader.ensureReaderReady();
                break;
            }
        }
    }

    private boolean checkReaderConnected(boolean callCallback) {
        // Connected here only means the driver object for the selected type exists; the hardware
        // itself is not queried. For AUTO_DETECT the callback is suppressed, so callers return
        // silently instead of sending message 2.
        boolean connected = false;
        switch (readerType) {
            case AUTO_DETECT: {
                connected = false;
                callCallback = false;
                break;
            }
            case SHUTTLE_READER: {
                connected = (shuttleReader != null);
                break;
            }
            case RAMBLER_READER: {
                connected = (ramblerReader != null);
                break;
            }
            case WALKER_READER: {
                connected = (walkerReader != null);
                break;
            }
        }

        if (!connected && callCallback) {
            // report the reader as disconnected
            this.handler.sendMessage(this.handler.obtainMessage(2));
        }

        return connected;
    }

    /// Starts connecting to the reader with auto-configuration enabled
    public void startAutoConfigProcess() {
        Logger.log("Reader: startAutoConfigProcess");

        // Set before connectReader, so this attempt and every fallback in deviceTimeout create
        // drivers in auto-config mode. If an attempt is already running, connectReader only logs,
        // and the flag stays set.
        autoConfigMode = true;

        connectReader();
    }

    public static void loadReaderProfiles(final Context context) {
        // Static and independent of the singleton: it builds a ProfileResource from the given
        // context and asks it to fetch profiles.
        final ProfileResource resource = new ProfileResource(context);
        resource.fetchProfiles();
    }

    public void getReaderInfo(ValvoNixReaderRequestHandler callback) {
        // Only a Walker reader answers this request; for any other type the callback is never
        // invoked.
        if (this.readerType == ReaderType.WALKER_READER) {
            walkerReader.requestDeviceInfo(callback);
        }
    }

    public String getReaderName() {
        // Before any driver confirms, this reports the AUTO_DETECT constant.
        return this.readerType.toString();
    }

    public String getReaderPublicName() {
        return this.readerType.getPublicName();
    }

    public int getReaderType() {
        // Returns the same numeric value that is persisted in preferences and accepted by the int
        // constructors.
        return this.readerType.value;
    }

    public void StopReader() {
        Logger.log("Reader: stopReader");

        // Unregistering first stops plug events from starting a connection while drivers are torn
        // down. The disconnect is reported directly, not through ReaderHandler, and then both
        // handlers are dropped, so later messages are only logged.
        unregisterHeadsetReceiver();

        destroyReaders();

        if (this.deviceHandler != null) {
            this.deviceHandler.readerIsDisconnected();
        }

        this.deviceHandler = null;
        this.autoConfigHandler = null;
    }

    public void StopSwipe() {
        Logger.log("Reader: StopSwipe");

        // Only a confirmed reader whose driver object exists is stopped; with AUTO_DETECT the
        // method returns without any callback.
        if (!checkReaderConnected(true)) return;

        switch (readerType) {
            case SHUTTLE_READER: {
                this.shuttleReader.cancelCardRead();
                break;
            }
            case RAMBLER_READER: {
                this.ramblerReader.stopIfActive();
                break;
            }
            case WALKER_READER:
                walkerReader.stopSwipe();
                break;
            default:
                break;
        }
    }

    public void destroy() {
        Logger.log("Reader: destroy");

        // Same effect as StopReader; unlike tearDown, the singleton reference is left in place.
        StopReader();
    }

    public void getCapkList(ValvoNixReaderRequestHandler callback) {
        Logger.log("Reader: getCapkList");

        // As with getReaderInfo, other reader types get no callback at all.
        if (this.readerType == ReaderType.WALKER_READER) {
            walkerReader.requestCapkList(callback);
        }
    }

    private void destroyReaders() {
        Logger.log("Reader: destroyReaders");

        // Each driver is shut down with its own method and then nulled, so repeated calls do
        // nothing further and every try method can call this before creating a new driver.
        if (this.shuttleReader != null) {
            this.shuttleReader.disconnect();
            this.shuttleReader = null;
        }

        if (this.ramblerReader != null) {
            this.ramblerReader.stopReader();
            this.ramblerReader = null;
        }

        if (walkerReader != null) {
            walkerReader.destroyReader();
            walkerReader = null;
        }

        // reset the reader types
        this.readerType = ReaderType.AUTO_DETECT;
        // Clearing readerType makes hasReaderSelected false and makes checkReaderConnected fail
        // until a driver confirms again. Clearing connecting lets connectReader and the plug
        // receiver start a new attempt.
        this.attemptType = ReaderType.AUTO_DETECT;

        this.connecting = false;
    }

    ///
    /// Callback Methods
    ///
    public void readerConnecting() {
        Logger.log("Reader: readerConnecting");

        // Message 0 makes ReaderHandler call readerIsAttached on the device handler.
        this.handler.sendMessage(this.handler.obtainMessage(0));

        // Any earlier watchdog is cancelled first, so only one connection timer is pending at a
        // time.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }

        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread after connectionTimeout. If no driver has
                // confirmed by then, message 7 reports not supported and also increments
                // failedAttempts.
                if (connecting) {
                    deviceNotSupported();
                }
            }
        };

        this.timer.schedule(this.timerTask, this.connectionTimeout);
    }

    public void readerConnected2(ReaderType type) {
        Logger.log("Reader: readerConnected(" + type.toString() + ")");

        connecting = false;

        // Only the first confirmation is applied; while a type is selected, later confirmations
        // neither re-save it nor resend message 1.
        if (this.readerType == ReaderType.AUTO_DETECT) {
            setReader2(type);
        }
    }

    public void readerDisconnected() {
        Logger.log("Reader: readerDisconnected");

        // Also cancels the connection watchdog, so a disconnect during connecting does not later
        // report not supported. Clearing autoConfigMode means the next attempt runs in normal mode
        // unless auto-config is started again.
        this.handler.sendMessage(this.handler.obtainMessage(2));

        connecting = false;
        autoConfigMode = false;

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    public void readyToSwipe() {
        Logger.log("Reader: readyToSwipe");

        // ReaderHandler only logs message 3; the device handler is not called.
        this.handler.sendMessage(this.handler.obtainMessage(3));
    }

    public void swipeCompleted(Card card) {
        Logger.log("Reader: swipeCompleted");

        // The Card travels as the message object and is passed to readerCardResponse with a null
        // error.
        this.handler.sendMessage(this.handler.obtainMessage(4, card));
    }

    public void swipeFailed() {
        Logger.log("Reader: swipeFailed");

        this.handler.sendMessage(this.handler.obtainMessage(5));
    }

    public void swipeTimeout() {
        Logger.log("Reader: swipeTimeout");

        this.handler.sendMessage(this.handler.obtainMessage(6));
    }

    public void deviceNotSupported() {
        Logger.log("Reader: deviceNotSupported");

        this.handler.sendMessage(this.handler.obtainMessage(7));
    }

    public void deviceTimeout() {
        Logger.log("Reader: deviceTimeout");

        // Stops here when the headset is unplugged or failedAttempts has reached the number of
        // ReaderType constants.
        if (!isDeviceAvailable()) {
            return;
        }

        if (hasReaderSelected()) {
            if (!isDeviceAvailable()) {
                this.handler.sendMessage(this.handler.obtainMessage(8));
            }
        } else if (forceTimeout) {
            this.handler.sendMessage(this.handler.obtainMessage(8));
        } else {
            // The next driver follows from the one that just failed: Rambler, then Shuttle, then
            // Walker, then Rambler again. For example, a Rambler that does not start calls this
            // from tryRamblerReader with attemptType RAMBLER_READER, so tryShuttleReader runs
            // next. The auto-config branch keeps the same order but passes true to the drivers
            // that take it.
            if (autoConfigMode) {
                switch (attemptType) {
                    case AUTO_DETECT: {
                        // With no attempt recorded, auto-config has no driver to continue from, so
                        // it reports not supported.
                        this.handler.sendMessage(this.handler.obtainMessage(7));
                        break;
                    }
                    case SHUTTLE_READER: {
                        tryWalkerReader2(true);
                        break;
                    }
                    case RAMBLER_READER: {
                        tryShuttleReader();
                        break;
                    }
                    case WALKER_READER: {
                        tryRamblerReader(true);
                        break;
                    }
                }
            } else {
                switch (attemptType) {
                    case AUTO_DETECT: {
                        if (!isDeviceAvailable()) {
                            this.handler.sendMessage(this.handler.obtainMessage(8));
                        }

                        // Starts the cycle from Rambler when no attempt has been recorded yet.
                        tryRamblerReader(false);

                        break;
                    }
                    case SHUTTLE_READER: {
                        tryWalkerReader2(false);
                        break;
                    }
                    case RAMBLER_READER: {
                        tryShuttleReader();
                        break;
                    }
                    case WALKER_READER: {
                        tryRamblerReader(false);
                        break;
                    }
                }
            }
        }
    }

    public void autoConfigUpdate2(int progress) {
        Logger.log("Reader: autoConfigUpdate(" + progress + ")");

        // Boxed so it can travel in Message.obj; ReaderHandler passes it to
        // autoConfigProgressUpdate.
        this.handler.sendMessage(this.handler.obtainMessage(9, Integer.valueOf(progress)));
    }

    public void autoConfigFinished() {
        Logger.log("Reader: autoConfigFinished");

        this.handler.sendMessage(this.handler.obtainMessage(10));
    }

    public void autoConfigFailed() {
        Logger.log("Reader: stopReader");

        // With a reader already selected, the failure is final. Otherwise the same driver is
        // retried in auto-config mode when one was being tried or the device is still available.
        // Message 11 is sent only when no attempt is recorded and the device is unavailable.
        if (hasReaderSelected()) {
            this.handler.sendMessage(this.handler.obtainMessage(11));
        } else {
            if (attemptType != ReaderType.AUTO_DETECT ||
                    isDeviceAvailable()) {
                connectWithReaderType(attemptType, true);
            } else {
                this.handler.sendMessage(this.handler.obtainMessage(11));
            }
        }
    }

    ///
    /// Helper Methods
    ///

    /// Return true if the device is available and not considered useless
    private boolean isDeviceAvailable() {
        // Without a wired headset reported by AudioManager, the device counts as unavailable and
        // nothing is tried.
        if (!this.audioManager.isWiredHeadsetOn())
            return false;

        // failedAttempts counts not-supported reports. Once it equals the number of ReaderType
        // constants, the device stays unavailable until connectReader resets the count.
        if (failedAttempts == ReaderType.values().length)
            return false;
        else
            return true;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void tryWalkerReader2(boolean forAutoConfig) {
        Logger.log("Reader: tryWalkerReader(" + forAutoConfig + ")");

        // destroyReaders clears connecting and both types, so connecting and attemptType must be
        // set after it.
        destroyReaders();
        connecting = true;

        attemptType = ReaderType.WALKER_READER;
        walkerReader = new CardReaderManager(this.appContext, forAutoConfig, this);

        walkerReader.initializeReader();

        // A separate Timer gives the manager 100 ms to become ready. The task runs on that timer's
        // thread and cancels the timer in both branches, so it fires once.
        final Timer checkTimer = new Timer();

        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (walkerReader != null && walkerReader.isReaderReady()) {
                    Logger.warn("Reader: tryWalkerReader: checking walker...");
                    // The connection is confirmed later by onKsnStored, which calls
                    // readerConnected2 with WALKER_READER.
                    walkerReader.requestKsn();
                    checkTimer.cancel();
                } else {
                    Logger.warn("Reader: tryWalkerReader: walker not connected...");
                    checkTimer.cancel();
                    // If the Walker is not ready in time, attemptType is WALKER_READER, so
                    // deviceTimeout tries Rambler next.
                    deviceTimeout();
                }
            }
        }, 100);
    }

    private void tryRamblerReader(boolean forAutoConfig) {
        Logger.log("Reader: tryRamblerReader");

        destroyReaders();
        connecting = true;

        attemptType = ReaderType.RAMBLER_READER;
        ramblerReader = new RamblerReaderHandler(this.appContext, this, forAutoConfig);
        ramblerReader.startReader();

        // Checked immediately after startReader. If the reader is running, a KSN request is sent.
        // Otherwise deviceTimeout runs on this same thread and, with attemptType RAMBLER_READER,
        // tries Shuttle.
        if (ramblerReader.isReaderRunning()) {
            Logger.log("Reader: tryRamblerReader: checking rambler...");
            ramblerReader.retryKsn();
        } else {
            Logger.log("Reader: tryRamblerReader: rambler not connected...");
            deviceTimeout();
        }
    }

    private void tryShuttleReader() {
        Logger.log("Reader: tryShuttleReader");

        destroyReaders();
        connecting = true;
        attemptType = ReaderType.SHUTTLE_READER;
        this.shuttleReader = new ShuttleReaderHandler(this.appContext, this);
        // Unlike the Walker and Rambler attempts, no readiness check follows the start here.
        this.shuttleReader.startConnection();
    }

    private void setReader2(ReaderType type) {
        Logger.log("Reader: setReader(" + type.toString() + ")");

        // Timeout settings are applied before readerType changes and use the driver field for the
        // given type, so that driver must exist when a connection is confirmed.
        setReaderTimeoutDuration2(type);
        setReaderHasTimeout2(type);

        // Each concrete type is stored, persisted as the last used reader for the next
        // connectReader, and reported with message 1, which calls readerIsConnected(true, null).
        switch (type) {
            case SHUTTLE_READER: {
                Logger.log("Reader: setReader: shuttle is set...");

                this.readerType = ReaderType.SHUTTLE_READER;
                saveLastUsedReader(ReaderType.SHUTTLE_READER);

                this.handler.sendMessage(this.handler.obtainMessage(1));
                break;
            }
            case RAMBLER_READER: {
                Logger.log("Reader: setReader: rambler is set...");

                this.readerType = ReaderType.RAMBLER_READER;
                saveLastUsedReader(ReaderType.RAMBLER_READER);

                this.handler.sendMessage(this.handler.obtainMessage(1));
                break;
            }
            case WALKER_READER: {
                Logger.log("Reader: setReader: walker is set...");

                this.readerType = ReaderType.WALKER_READER;
                saveLastUsedReader(ReaderType.WALKER_READER);

                this.handler.sendMessage(this.handler.obtainMessage(1));
                break;
            }
            default: {
                Logger.log("Reader: setReader: no reader set...");

                // Any other type, AUTO_DETECT included, means nothing usable connected, so all
                // drivers are torn down.
                destroyReaders();

                // reset reader:
                this.readerType = ReaderType.AUTO_DETECT;
                this.attemptType = ReaderType.AUTO_DETECT;
                break;
            }
        }
    }

    private void setReaderTimeoutDuration2(ReaderType type) {
        Logger.log("Reader: setReaderTimeoutDuration(" + type.toString() + ")");

        // Walker and AUTO_DETECT match no case, so no duration is sent to them.
        switch (type) {
            case SHUTTLE_READER: {
                this.shuttleReader.setSwipeTimeout(this.swipeTimeoutDuration);
                break;
            }
            case RAMBLER_READER: {
                this.ramblerReader.setCustomTimeout(this.swipeTimeoutDuration);
                break;
            }
        }
    }

    private void setReaderHasTimeout2(ReaderType type) {
        Logger.log("Reader: setReaderHasTimeout(" + type.toString() + ")");

        // Unlike the duration, the enable flag is also sent to the Walker manager.
        switch (type) {
            case SHUTTLE_READER: {
                Logger.log("Reader: setReaderHasTimeout: shuttle: setting to " + this.swipeHasTimeout);
                this.shuttleReader.overrideSwipeTimeout(this.swipeHasTimeout);
                break;
            }
            case RAMBLER_READER: {
                Logger.log("Reader: setReaderHasTimeout: rambler: setting to " + this.swipeHasTimeout);
                this.ramblerReader.setSwipeTimeoutEnabled(this.swipeHasTimeout);
                break;
            }
            case WALKER_READER: {
                Logger.log("Reader: setReaderHasTimeout: walker: setting to " + this.swipeHasTimeout);
                walkerReader.setSwipeTimeoutOverride(this.swipeHasTimeout);
                break;
            }
        }
    }

    private ReaderType getLastUsedReaderType() {
        // A missing key yields AUTO_DETECT's value, and any stored value that fromInteger does not
        // recognise also maps to AUTO_DETECT.
        int value = this.preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.value);

        return ReaderType.fromInteger(value, ReaderType.AUTO_DETECT);
    }

    private void saveLastUsedReader(ReaderType type) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("LAST_USED_READER_KEY", type.value);
        // apply() writes the preference asynchronously, so saving does not block the calling
        // thread.
        editor.apply();
    }

    private void registerHeadsetReceiver() {
        this.appContext.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        setAudioToMax();
    }

    private void setAudioToMax() {
        // This is the only place audioManager is assigned: first on registration, then again on
        // each plug event.
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        Logger.log("Reader: SetAudioToMax: mode = " + audioManager.getMode() +
                ", mute = " + audioManager.isMicrophoneMute() +
                ", music active = " + audioManager.isMusicActive());

        // Flag 0 raises the music and ring streams to their maximum without showing any volume UI.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        this.audioManager.setStreamVolume(AudioManager.STREAM_RING,
                this.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    private void unregisterHeadsetReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored, so StopReader may run more than once.
            this.appContext.unregisterReceiver(this.headsetReceiver);
        } catch (final IllegalStateException ise) {
            ise.printStackTrace();
        } catch (final IllegalArgumentException e) {
            // receiver not registered
        }
    }

    private BroadcastReceiver createHeadsetReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset-plug broadcast carries state 1 when plugged in; a missing extra
                // counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (plugged) {
                    Logger.log("Rader: getBroadcastReceiver: onAuxiliaryConnected");

                    setAudioToMax();

                    // readerConnecting sends message 0 and starts the watchdog before the connect
                    // check. The app therefore hears about the attachment even when an attempt is
                    // already running and connectReader is skipped.
                    Reader.this.readerConnecting();

                    if (!Reader.this.connecting)
                        Reader.this.connectReader();
                } else {
                    Logger.log("Rader: getBroadcastReceiver: onAuxiliaryDisconnected");

                    // The disconnect is reported and the watchdog cancelled before the drivers are
                    // destroyed.
                    Reader.this.readerDisconnected();
                    Reader.this.destroyReaders();
                }
            }
        };
    }

    ///
    /// Reader Handler
    ///
    static class ReaderHandler extends Handler {

        /**
         * A weak reference lets the Reader be collected while messages are still queued; such
         * messages are then dropped.
         */
        private final WeakReference<Reader> readerRef;

        public ReaderHandler(final Reader reader) {
            // The no-argument Handler constructor binds to the Looper of the constructing thread,
            // here the thread creating the Reader, so every handler callback below runs there.
            super();
            this.readerRef = new WeakReference<Reader>(reader);
        }

        @Override
        public void handleMessage(final Message message) {
            Logger.log("Reader: ReaderHandler: handleMessage(" + message.toString() + ")");

            final Reader reader = this.readerRef.get();

            if (reader != null) {
                // A fresh ProfileResource is made for each message and released on connect, on
                // not-supported, and on both auto-config endings.
                final ProfileResource resource = new ProfileResource(reader.appContext);

                // With no device handler attached, every message, auto-config ones included, is
                // only logged.
                if (reader.deviceHandler == null) {
                    Logger.log("Reader: ReaderHandler: valvoNixDeviceHandler = null");
                } else {
                    ValvoNixError error = null;

                    Logger.log("Reader: ReaderHandler: handleMessage: " + message.what + " : " + message.toString());

                    switch (message.what) {
                        case 0: {
                            Logger.log("Reader: ReaderHandler: handleMessage: readerIsConnecting");

                            reader.deviceHandler.readerIsAttached();
                            break;
                        }
                        case 1: {
                            Logger.log("Reader: ReaderHandler: handleMessage: readerConnected");

                            resource.release();

                            // Clearing connecting here turns the pending watchdog task into a
                            // no-op when it fires.
                            reader.connecting = false;
                            reader.deviceHandler.readerIsConnected(true, null);
                            break;
                        }
                        case 2: {
                            Logger.log("Reader: ReaderHandler: handleMessage: readerIsDisconnected");

                            reader.deviceHandler.readerIsDisconnected();
                            break;
                        }
                        case 12: {
                            Logger.log("Reader: ReaderHandler: handleMessage: readerPoweringUp");
                            break;
                        }
                        case 3: {
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceBeginSwipe");
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceBeginSwipe: rambler not first swipe");
                            break;
                        }
                        case 4: {
                            final Card card = (Card) message.obj;

                            Logger.log("Reader: ReaderHandler: handleMessage: readerCardResponse");

                            // error is still null on this path, so the card is reported as a
                            // success.
                            reader.deviceHandler.readerCardResponse(card, error);
                            break;
                        }
                        case 5: {
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceSwipeFailed");

                            error = ValvoNixError.SWIPE_ERROR;
                            Logger.log(error.getMessage());

                            reader.deviceHandler.readerCardResponse(null, error);
                            break;
                        }
                        case 6: {
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceSwipeTimeout");

                            error = ValvoNixError.SWIPE_TIMEOUT;
                            Logger.log(error.getMessage());

                            reader.deviceHandler.readerCardResponse(null, error);
                            break;
                        }
                        case 7: {
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceNotSupported");

                            // These increments are what isDeviceAvailable compares against its
                            // limit.
                            reader.failedAttempts++;

                            error = ValvoNixError.DEVICE_NOT_SUPPORTED;
                            Logger.log(error.getMessage());

                            resource.release();

                            reader.connecting = false;
                            reader.deviceHandler.readerIsConnected(false, error);
                            break;
                        }
                        case 8: {
                            Logger.log("Reader: ReaderHandler: handleMessage: deviceTimeout");

                            error = ValvoNixError.DEVICE_TIMEOUT;
                            Logger.log(error.getMessage());

                            // A device timeout reaches the app as a card response with no card,
                            // not as a connection result.
                            reader.deviceHandler.readerCardResponse(null, error);

                            reader.connecting = false;
                            break;
                        }
                        case 9: {
                            Logger.log("Reader: ReaderHandler: handleMessage: autoConfigUpdate");

                            final Integer progress = (Integer) message.obj;

                            // Messages 9 to 11 require autoConfigHandler to be set on the Reader.
                            reader.autoConfigHandler.autoConfigProgressUpdate(progress);
                            break;
                        }
                        case 10: {
                            Logger.log("Reader: ReaderHandler: handleMessage: autoConfigFinished");

                            reader.autoConfigHandler.autoConfigFinished();

                            resource.release();
                            break;
                        }
                        case 11: {
                            Logger.log("Reader: ReaderHandler: handleMessage: autoConfigFailed");

                            reader.autoConfigHandler.autoConfigFailed();

                            resource.release();
                            break;
                        }
                        default:
                            Logger.log("Reader: ReaderHandler: handleMessage: Unknown handler");
                            // Any other code throws AssertionError on the handler's thread.
                            throw new AssertionError("Unknown handler message received: " + message.what);
                    }
                }
            }
        }

    }

    /**
     * Declared after the nested class but initialized with the other fields, before any
     * constructor body runs, so commonInit and the plug receiver can post to it.
     */
    private final ReaderHandler handler = new ReaderHandler(this);

    ///
    /// EMV Transactions
    ///
    public void beginEMVTransaction(double amount, HashMap extras) {
        Logger.log("Reader: beginEMVTransaction(" + amount + ")");

        // Also requires the Walker driver object to exist; otherwise the app gets
        // EMV_READER_NOT_CONNECTED instead.
        if (readerType == ReaderType.WALKER_READER && walkerReader != null) {
            walkerReader.beginTransaction(amount, extras);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(ValvoNixError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvTransactionAmount(double amount) {
        Logger.log("Reader: emvTransactionAmount(" + amount + ")");

        if (readerType == ReaderType.WALKER_READER) {
            walkerReader.setTransactionAmount(amount);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(ValvoNixError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvProcessTransaction(boolean processTransaction) {
        Logger.log("Reader: emvProcessTransaction(" + processTransaction + ")");

        if (readerType == ReaderType.WALKER_READER) {
            if (processTransaction) {
                // The PROCESSING message reaches the app before the confirmation is sent to the
                // reader. When the flag is false, only the refusal is sent.
                deviceHandler.emvMessage(CFEMVMessage.PROCESSING);
            }
            walkerReader.sendConfirmation(processTransaction);
        } else {
            if (deviceHandler != null)
                deviceHandler.emvErrorResponse(ValvoNixError.EMV_READER_NOT_CONNECTED);
        }
    }

    /// Walker Callbacks
    @Override
    public void resetCardState() {
        Logger.log("Reader: walkerDisconnected");

        // The Walker's reset is handled as a disconnect: message 2 is sent, the watchdog is
        // cancelled and auto-config mode is cleared.
        this.readerDisconnected();
    }

    @Override
    public void showCard(Card card) {
        Logger.log("Reader: walkerCard");

        this.swipeCompleted(card);
    }

    @Override
    public void showError(ValvoNixError valvoNixError) {
        Logger.log("Reader: walkerEMVError(" + valvoNixError.toString() + ")");

        // DEVICE_TIMEOUT and READER_BUSY also run the deviceTimeout fallback. Every error, these
        // two included, is then passed to emvErrorResponse.
        if (valvoNixError == ValvoNixError.DEVICE_TIMEOUT ||
            valvoNixError == ValvoNixError.READER_BUSY) {
            this.deviceTimeout();
        }

        if (this.deviceHandler != null)
            this.deviceHandler.emvErrorResponse(valvoNixError);
    }

    @Override
    public void promptCardInsert() {
        Logger.log("Reader: walkerEMVRequestAmount");

        if (this.deviceHandler != null)
            this.deviceHandler.emvAmountRequested();
    }

    @Override
    public void showApplicationChoices(ArrayList<String> arrayList) {
        Logger.log("Reader: walkerEMVRequestSelectAID");

        if (this.deviceHandler != null)
            this.deviceHandler.emvRequestApplicationSelection(arrayList);
    }

    @Override
    public void showTransactionSummary(String first6, String last4, String cardType) {
        Logger.log("Reader: walkerEMVCard");

        if (this.deviceHandler != null) {
            // The app receives the card twice: once as last four digits plus type, and once as a
            // map keyed first_6, last_4 and card_type.
            HashMap cardData = new HashMap();

            cardData.put("first_6", first6);
            cardData.put("last_4", last4);
            cardData.put("card_type", cardType);

            this.deviceHandler.emvCardResponse(last4, cardType);
            this.deviceHandler.emvCardResponse(cardData);
        }
    }

    @Override
    public boolean isAutoConfigNeeded() {
        Logger.log("Reader: walkerAutoConfigPresent");

        // Tells the Walker manager whether an auto-config handler is attached.
        return this.autoConfigHandler != null;
    }

    @Override
    public void finishTransaction() {
        Logger.log("Reader: walkerReadyToSwipe");

        this.readyToSwipe();
    }

    @Override
    public void showProgress(int progress) {
        Logger.log("Reader: walkerAutoConfigUpdate(" + progress + ")");

        this.autoConfigUpdate2(progress);
    }

    @Override
    public void onAutoConfigDone() {
        Logger.log("Reader: walkerAutoConfigFinished");

        this.autoConfigFinished();
    }

    @Override
    public void onAutoConfigFailed() {
        Logger.log("Reader: walkerAutoConfigFailed");

        this.autoConfigFailed();
    }

    @Override
    public void showStatus(String serialNumber) {
        Logger.log("Reader: walkerSerialNumber(" + serialNumber + ")");
        // Kept in the public static field until a later report replaces it.
        Reader.serialNumber = serialNumber;
    }

    @Override
    public void clearStatus() {
        Logger.log("Reader: walkerSwipeDetected");
    }

    @Override
    public void showSwipeFailed() {
        Logger.log("Reader: walkerSwipeFailed");

        this.swipeFailed();
    }

    @Override
    public void showCardRemoved() {
        Logger.log("Reader: walkerSwipeTimeout");

        this.swipeTimeout();
    }

    @Override
    public void showLowBattery() {
        Logger.log("Reader: walkerBatteryLow");

        if (this.deviceHandler != null)
            deviceHandler.readerBatteryLow();
    }

    @Override
    public void onKsnStored() {
        Logger.log("Reader: walkerConnected");

        // A stored KSN completes the readiness check begun in tryWalkerReader2 and confirms the
        // Walker as the connected reader.
        this.readerConnected2(ReaderType.WALKER_READER);
    }

    @Override
    public void showMessage(CFEMVMessage cfemvMessage) {
        Logger.log("Reader: walkerEMVDisplayMessage(" + cfemvMessage.getMessage() + ")");
        if (this.deviceHandler != null) this.deviceHandler.emvMessage(cfemvMessage);
    }

    @Override
    public void showCardEvent(EmvReaderState emvReaderState) {
        // Logged only; nothing reaches the app.
        Logger.log("Reader: walkerUpdateReaderState(" + emvReaderState.toString() + ")");
    }

    @Override
    public void showCapkList(List<CapkEntry> list) {
        // Logged only; the list is not passed on to the device handler.
        Logger.log("Reader: walkerCAPKList");
    }

    @Override
    public void onTransactionStarted() {
        Logger.log("Reader: walkerEMVCardRemoved");

        if (deviceHandler != null)
            deviceHandler.emvCardRemoved();
    }

    @Override
    public void onTransactionCancelled() {
        Logger.log("Reader: walkerDipDetected");

        if (deviceHandler != null)
            deviceHandler.emvCardDipped();
    }

    @Override
    public void showRequireDip() {
        Logger.log("Reader: walkerEMVCardRequireDip");

        if (this.deviceHandler != null)
            this.deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER);
    }

    @Override
    public void showTransactionResult(CFEMVMessage message, Charge charge, Boolean error) {
        Logger.log("Reader: walkerTransactionResult(" + message.toString() + ")");

        // The device handler takes the arguments in a different order: charge and error first,
        // message last.
        if (deviceHandler != null)
            deviceHandler.emvTransactionResult(charge, error, message);
    }
}
