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

import core.util.logging.DebugLogger;

/**
 * The type Reader handler for connection, swipe and configuration after a reader has been attempted
 */
public final class Reader {
  // Message codes sent to the event handler.
  private static final int RESTART = 0;
  private static final int FIRE_CONNECT = 1;
  private static final int CANCEL_CONNECTION = 2;
  private static final int CANCEL_SWIPE = 3;
  private static final int PROCESS_CARD = 4;
  private static final int ENABLE_SWIPE = 5;
  private static final int DISABLE_SWIPE = 6;
  private static final int REQUEST_STATUS = 7;
  private static final int TIMEOUT = 9;
  private static final int RESET_CARD_DATA = 10;
  private static final int RESUME_CONNECT = 11;

  private Handler mainHandler;
  private AutoConfigController shuttleReader;
  private RamblerReaderController ramblerReader;
  private SharedPreferences preferences;
  ValvoNixDeviceHandler deviceHandler = null;
  ValvoNixAutoConfigHandler autoConfigHandler = null;
  Context context;
  private BroadcastReceiver headsetReceiver;
  int attemptCount = 0;
  private boolean autoConfigMode = false;
  private final Handler eventHandler;
  private ReaderType attemptType = ReaderType.AUTO_DETECT;
  private ReaderType readerType = ReaderType.AUTO_DETECT;
  private ReaderType preferredType = ReaderType.AUTO_DETECT;
  /**
   * Check whether a connection is already being attempted or has not been.
   */
  volatile boolean connecting = false;
  WalkerReader walkerReader;
  /**
   * The serial number of the current reader, or "N/A" if not available
   */
  public static String serialNumber = "N/A";

  /**
   * The type Reader handler for connection, swipe and configuration after a reader has been attempted

   * @param context               the android context the reader intends to be used in
   * @param deviceHandler         the interface used to handle {@link ValvoNixDeviceHandler} callbacks.
   */
  public Reader(Context context, ValvoNixDeviceHandler deviceHandler) {
    // Both handlers run on the main looper, so queued reader events and the walker check run on
    // the UI thread. initialize() comes last because it starts connecting and needs these fields
    // set.
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.eventHandler = new ReaderMessageHandler(this, Looper.getMainLooper());
    this.deviceHandler = deviceHandler;
    initialize(context);
  }

  /**
   * The type Reader handler for connection, swipe and configuration after a reader has been attempted

   * @param context               the android context the reader intends to be used in
   * @param deviceHandler         the interface used to handle {@link ValvoNixDeviceHandler} callbacks.
   * @param autoConfigHandler     the interface used to handle {@link ValvoNixAutoConfigHandler} callbacks.
   *                              This will be triggered when performing an AutoConfig process
   */
  public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler) {
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.eventHandler = new ReaderMessageHandler(this, Looper.getMainLooper());
    this.deviceHandler = deviceHandler;
    this.autoConfigHandler = autoConfigHandler;
    initialize(context);
  }

  /**
   * The type Reader handler for connection, swipe and configuration after a reader has been attempted

   * @param context               the android context the reader intends to be used in
   * @param deviceHandler         the interface used to handle {@link ValvoNixDeviceHandler} callbacks.
   * @param readerCode            the code of the preferred type of reader to connect to
   */
  public Reader(Context context, ValvoNixDeviceHandler deviceHandler, int readerCode) {
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.eventHandler = new ReaderMessageHandler(this, Looper.getMainLooper());
    this.deviceHandler = deviceHandler;
    // Unknown codes fall back to AUTO_DETECT, which makes connect2 start from the last saved
    // reader type.
    this.preferredType = ReaderType.forInt(readerCode, ReaderType.AUTO_DETECT);
    initialize(context);
  }

  /**
   * The type Reader handler for connection, swipe and configuration after a reader has been attempted

   * @param context               the android context the reader intends to be used in
   * @param deviceHandler         the interface used to handle {@link ValvoNixDeviceHandler} callbacks.
   * @param autoConfigHandler     the interface used to handle {@link ValvoNixAutoConfigHandler} callbacks.
   *                              This will be triggered when performing an AutoConfig process
   * @param readerCode            the code of the preferred type of reader to connect to
   */
  public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler, int readerCode) {
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.eventHandler = new ReaderMessageHandler(this, Looper.getMainLooper());
    this.preferredType = ReaderType.forInt(readerCode, ReaderType.AUTO_DETECT);
    this.deviceHandler = deviceHandler;
    this.autoConfigHandler = autoConfigHandler;
    initialize(context);
  }

  public final boolean hasAutoConfigHandler() {
    return autoConfigHandler != null;
  }

  /**
   * Initialize the reader for connection and begin connection.
   *  @param context the android context the reader intends to be used in
   *
   */
  private void initialize(Context context) {
    this.context = context;
    this.headsetReceiver = new AuxiliaryConnectionReceiver(this);
    preferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
    // This registration is undone only by destroy(), which unregisters the same receiver.
    this.context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

    // Music and ring volumes are raised to their maximum before the first connection attempt
    // starts.
    configureAudio();

    connect2();
  }

  /**
   * connect2() will initiate the attempt at connecting to a reader.
   */
  final synchronized void connect2() {
    DebugLogger.log("connect()");

    // This guard stops overlapping attempts. The flag is cleared by resetReaders, setReaderType,
    // cancelConnection and retryConnect once every type has been tried.
    if (connecting) {
      DebugLogger.log("Cannot connect: Reader is already connecting...");
      return;
    }

    attemptCount = 0;
    DebugLogger.log("Connecting...");

    // resetReaders clears connecting, so it must run before the flag is set true here.
    resetReaders();
    connecting = true;

    if (preferredType == ReaderType.AUTO_DETECT) {
      // With no preferred type, start from the type stored by saveReaderType. If nothing is stored
      // this gives AUTO_DETECT, which begins with the shuttle attempt.
      final int store = preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.code);
      ReaderType look = ReaderType.forInt(store, ReaderType.AUTO_DETECT);
      connectWithType(look, autoConfigMode);
    } else {
      connectWithType(preferredType, autoConfigMode);
    }
  }

  private void connectWithType(ReaderType readerType, boolean autoConfigMode) {
    // AUTO_DETECT and SHUTTLE_READER both start with the shuttle attempt.
    switch (readerType) {
      case RAMBLER_READER:
        connectRambler(autoConfigMode);
        break;
      case WALKER_READER:
        connectWalker(autoConfigMode);
        break;
      case AUTO_DETECT:
        connectTransact(autoConfigMode);
        break;
      case SHUTTLE_READER:
        connectTransact(autoConfigMode);
    }
  }

  /**
   * Set the swipe timeout duration.
   * @param dur The timeout duration.
   */
  public final void setSwipeTimeoutDuration(int dur) {
    // This only acts once a shuttle or rambler is set. With AUTO_DETECT or WALKER_READER the
    // duration is ignored.
    switch (readerType) {
      case SHUTTLE_READER:
        shuttleReader.setSwipeTimeoutDuration(dur);
        break;
      case RAMBLER_READER:
        ramblerReader.setSwipeTimeoutDuration(dur);
        break;
      case WALKER_READER:
        break;
    }
  }

  /**
   * Tells the reader that a swipe has started, should be called when card user begins swipe motion.
   */
  public final void beginSwipe() {
    switch (readerType) {
      // Swiping before any reader is set cancels the pending connection instead.
      case AUTO_DETECT:
        DebugLogger.log("No reader has been set");
        cancelConnection();
        break;
      case SHUTTLE_READER:
        DebugLogger.log("Shuttle is being used");
        shuttleReader.startReading();
        break;
      case RAMBLER_READER:
        DebugLogger.log("Rambler is being used");
        ramblerReader.beginSwipe();
        break;
      case WALKER_READER:
        DebugLogger.log("Walker is being used");
        walkerReader.startCardCheck();
        break;
    }
  }

  /**
   * Performs an AutoConfig process on the current reader connected to the device, using
   * {@link ValvoNixAutoConfigHandler} callbacks to report the status of its process.
   */
  public final void startAutoConfigProcess() {
    // The flag stays true until cancelConnection. If an attempt is already running, connect2
    // returns and the flag applies to later retries.
    autoConfigMode = true;
    connect2();
  }

  /**
   * Loads the reader profiles.
   * @param context The context to load the profiles from.
   */
  public static void loadReaderProfiles(Context context) {
    ProfileResource resource = new ProfileResource(context);
    resource.fetchProfiles();
  }

  /**
   * Return the name of the current reader being used.
   * @return Returns the ReaderType.toString() for the current reader.
   */
  public final String getReaderName() {
    return readerType.toString();
  }

  /**
   * The type of reader that is being used.
   * @return The int representing the current reader being used.
   */
  public final int getReaderType() {
    return readerType.code;
  }

  /**
   * End device reader and clean up objects to avoid leaking memory
   */
  public final void destroy() {
    context.unregisterReceiver(headsetReceiver);
    resetReaders();
  }

  /**
   * Stops all readers and resets the connection state.
   */
  final void resetReaders() {
    DebugLogger.log("*** DESTROYING READERS ***");
    // This walks every type so whichever controller exists gets stopped and dropped. AUTO_DETECT
    // has no controller.
    for (ReaderType readerType : ReaderType.values()) {
      switch (readerType) {
        case RAMBLER_READER:
          if (ramblerReader != null) {
            ramblerReader.stopReader();
            ramblerReader = null;
          }
          break;
        case SHUTTLE_READER:
          if (shuttleReader != null) {
            shuttleReader.release();
            shuttleReader = null;
          }
          break;
        case WALKER_READER:
          if (walkerReader != null) {
            walkerReader.disconnectDevice();
            walkerReader = null;
          }
          break;
      }
    }

    // After a reset no reader counts as set, so retryConnect and setReaderType can act again.
    readerType = ReaderType.AUTO_DETECT;
    attemptType = ReaderType.AUTO_DETECT;
    connecting = false;
  }

  /**
   * Requests a restart of the current reader.
   */
  public final void restartReader() {
    eventHandler.sendMessage(eventHandler.obtainMessage(RESTART));
  }

  /**
   * Manually sets the current reader in use for your application. This has no effect
   * if a reader type is already set.
   * @param readerType The reader type you which to use.
   */
  public final void setReaderType(final ReaderType readerType) {
    // connecting is cleared even when the call is ignored because a type is already set.
    connecting = false;
    if (this.readerType != ReaderType.AUTO_DETECT) return;
    if (readerType == ReaderType.SHUTTLE_READER) {
      DebugLogger.log("**** SHUTTLE IS SET ****");
      this.readerType = ReaderType.SHUTTLE_READER;
      saveReaderType(ReaderType.SHUTTLE_READER);
      // Each recognised type is saved, so the next auto-detect connect2 tries it first.
      eventHandler.sendMessage(eventHandler.obtainMessage(FIRE_CONNECT));
    } else if (readerType == ReaderType.RAMBLER_READER) {
      DebugLogger.log("**** RAMBLER IS SET ****");
      this.readerType = ReaderType.RAMBLER_READER;
      saveReaderType(ReaderType.RAMBLER_READER);
      eventHandler.sendMessage(eventHandler.obtainMessage(FIRE_CONNECT));
    } else if (readerType == ReaderType.WALKER_READER) {
      DebugLogger.log("**** WALKER IS SET ****");
      this.readerType = ReaderType.WALKER_READER;
      saveReaderType(ReaderType.WALKER_READER);
      eventHandler.sendMessage(eventHandler.obtainMessage(FIRE_CONNECT));
    } else {
      DebugLogger.log("**** NO READER TYPE IS SET ****");
      // resetReaders already sets both fields to AUTO_DETECT and clears connecting.
      resetReaders();
      this.readerType = ReaderType.AUTO_DETECT;
      this.attemptType = ReaderType.AUTO_DETECT;
    }
  }

  /**
   * Cancels the current connection attempt.
   */
  public final void cancelConnection() {
    // The cancel is queued, but both flags are cleared at once on the calling thread.
    eventHandler.sendMessage(eventHandler.obtainMessage(CANCEL_CONNECTION));
    connecting = false;
    autoConfigMode = false;
  }

  /**
   * Requests cancellation of the current swipe.
   */
  public final void cancelSwipe() {
    eventHandler.sendMessage(eventHandler.obtainMessage(CANCEL_SWIPE));
  }

  /**
   * Passes the card on to be processed.
   * @param ref The card object to process.
   */
  public final void processCard(Card ref) {
    eventHandler.sendMessage(eventHandler.obtainMessage(PROCESS_CARD, ref));
  }

  /**
   * Requests that swiping be enabled on the current reader.
   */
  public final void enableSwipe() {
    eventHandler.sendMessage(eventHandler.obtainMessage(ENABLE_SWIPE));
  }

  /**
   * Requests that swiping be disabled on the current reader.
   */
  public final void disableSwipe() {
    eventHandler.sendMessage(eventHandler.obtainMessage(DISABLE_SWIPE));
  }

  /**
   * Requests a reader status check.
   */
  public final void requestReaderStatus() {
    eventHandler.sendMessage(eventHandler.obtainMessage(REQUEST_STATUS));
  }

  /**
   * Retries connecting while no reader type is set, moving on to the next reader type to attempt.
   */
  public final void retryConnect() {
    // Stop once as many attempts as there are reader types have been made; no attempt is then
    // running, so connect2 may start a new one.
    if (attemptCount == ReaderType.values().length) {
      connecting = false;
      return;
    }
    // Retries apply only while no reader has been confirmed.
    if (readerType != ReaderType.AUTO_DETECT) {
      return;
    }
    // Logic to determine reader change and auto-config process.
    if (autoConfigMode) {
      // In auto-config mode the type just attempted is tried again with config on. AUTO_DETECT
      // requests a status check instead.
      switch (attemptType) {
        case AUTO_DETECT:
          eventHandler.sendMessage(eventHandler.obtainMessage(REQUEST_STATUS));
          break;
        case SHUTTLE_READER:
          connectTransact(true);
          break;
        case RAMBLER_READER:
          connectRambler(true);
          break;
        case WALKER_READER:
          connectWalker(true);
          break;
      }
    } else {
      // Otherwise the attempts cycle shuttle, then rambler, then walker, then shuttle again.
      switch (attemptType) {
        case AUTO_DETECT:
          connectTransact(autoConfigMode);
          break;
        case SHUTTLE_READER:
          connectRambler(autoConfigMode);
          break;
        case RAMBLER_READER:
          connectWalker(autoConfigMode);
          break;
        case WALKER_READER:
          connectTransact(autoConfigMode);
          break;
      }
    }
  }

  /**
   * Passes on a swipe timeout.
   * @param timeout The timeout.
   */
  public final void sendSwipeTimeout(final int timeout) {
    eventHandler.sendMessage(eventHandler.obtainMessage(TIMEOUT, timeout));
  }

  /**
   * Requests a reset of the card swipe data.
   */
  public final void resetCardData() {
    eventHandler.sendMessage(eventHandler.obtainMessage(RESET_CARD_DATA));
  }

  /**
   * Resumes the connection of the set reader, or retries the last attempted reader type.
   */
  public final void resumeConnect() {
    if (readerType != ReaderType.AUTO_DETECT) {
      eventHandler.sendMessage(eventHandler.obtainMessage(RESUME_CONNECT));
    } else {
      // With no confirmed reader, the last attempted type is tried again in config mode.
      connectWithType(attemptType, true);
    }
  }

  /**
   * Connect callback; currently does nothing.
   */
  public static void onConnectCallback() {

  }

  /**
   * Disconnect callback; currently does nothing.
   */
  public static void onDisconnectCallback() {

  }

  /**
   * Error callback; currently does nothing.
   */
  public static void onErrorCallback() {
  }

  private void connectWalker(boolean config) {
    DebugLogger.log("Connecting with walker attempt...");
    // Each attempt tears down any earlier controller first. resetReaders also resets attemptType,
    // so attemptType has to be assigned after it.
    resetReaders();
    attemptType = ReaderType.WALKER_READER;
    connecting = true;
    walkerReader = new WalkerReader(context, this, config);
    walkerReader.connectDevice();
    // The walker check runs 1200 ms later on the main thread.
    mainHandler.postDelayed(new WalkerCheckRunnable(this), 1200);
  }

  private void connectRambler(boolean config) {
    DebugLogger.log("Connecting with rambler attempt...");
    resetReaders();
    attemptType = ReaderType.RAMBLER_READER;
    connecting = true;
    ramblerReader = new RamblerReaderController(context, this, config);
    ramblerReader.startReader();
    // A rambler that is not ready moves straight on to the next type through retryConnect.
    if (ramblerReader.isReaderReady()) {
      DebugLogger.log("Checking rambler...");
      ramblerReader.retryGetKsn();
    } else {
      DebugLogger.log("Rambler not connected");
      retryConnect();
    }
  }

  private void connectTransact(boolean config) {
    DebugLogger.log("Connecting with shuttle attempt...");
    resetReaders();
    attemptType = ReaderType.SHUTTLE_READER;
    connecting = true;
    shuttleReader = new AutoConfigController(context, this, config);
    shuttleReader.initialize();
  }

  private void saveReaderType(final ReaderType type) {
    SharedPreferences.Editor editor = preferences.edit();
    // connect2 reads this key back when no preferred type was given.
    editor.putInt("LAST_USED_READER_KEY", type.code);
    // apply() writes asynchronously, so the value is not on disk when this returns.
    editor.apply();
  }

  final void configureAudio() {
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    DebugLogger.log("AUDIO MODES: \n mode: " + am.getMode() + "\n mic mute: " + am.isMicrophoneMute() + "\n music active: " + am.isMusicActive());
    // Flag 0 changes the volume without showing any volume UI.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
  }
}
