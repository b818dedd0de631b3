/*
 * Controls a card-reader style device over audio, Bluetooth 2.0/4.0 or serial connections and
 * delivers every event to a DeviceListener by posting a small Runnable on a Handler. The
 * constructor keeps the application context, creates the session, Bluetooth and serial helpers,
 * saves the music stream volume and registers a headset-plug receiver. Command methods first call
 * checkInitialized, then mostly forward to static DeviceSession calls, so the connection mode is
 * read through DeviceSession rather than stored here. stop unregisters the receiver, restores the
 * volume and nulls headsetReceiver, after which every checked method throws IllegalStateException.
 */
package com.dalravik.codec;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.ralnenor.util.Response;

import java.util.Hashtable;
import java.util.List;

/**
 * The device controller manager.
 */
public final class BBDeviceController {

    private Context context;
    /**
     * Music stream volume captured in the constructor; stop writes it back, so whatever level the
     * stream has at stop time is replaced.
     */
    private int savedVolume = 0;
    /**
     * Non-null from the constructor until stop sets it to null; checkInitialized uses that null as
     * the deleted state, so this field doubles as the lifecycle flag.
     */
    private HeadsetReceiver headsetReceiver;
    /**
     * Last value passed to setHeadsetPlugged; starting at false means the first true report can
     * trigger routing.
     */
    boolean headsetPlugged = false;

    private BluetoothController bluetoothController;
    private BaseHelper serialController;
    /**
     * These driver fields are static and filled lazily by initNativeLibraries, so every controller
     * in the process and every later startSerial call reuses the same instances.
     */
    private static Segment posDriver;
    private static DeviceMonitor audioDriver;
    private static PosCallbackStub posCallbackStub;
    private static PosController posController;

    DeviceSession modeManager;
    DeviceListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
     * construction must happen on a thread with a Looper, and all posted callbacks run there.
     */
    Handler handler = new Handler();

    /**
     * Initialize BBDeviceController with context and listener.
     * @param context Application context. The class holds a reference only to application context.
     * @param deviceListener listener for receiving device callbacks.
     */
    public BBDeviceController(Context context, DeviceListener deviceListener) {
        this.context = context.getApplicationContext();
        this.listener = deviceListener;

        modeManager = new DeviceSession(this);
        this.bluetoothController = new BluetoothController(context, this);
        this.serialController = new BaseHelper(this);

        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Saved once here; stop sets the stream back to this value.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver(this);
        // Registered on the application context, so it stays registered until stop unregisters it
        // rather than ending with any Activity.
        this.context.registerReceiver(headsetReceiver, filter);
    }

    /**
     * Every command method calls this first; stop nulls headsetReceiver, so calls after stop throw
     * IllegalStateException instead of touching released state.
     */
    private void checkInitialized() {
        if (headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    protected final Context getContext() {
        return context;
    }

    /**
     * Each notify method wraps its arguments in a small Runnable and posts it instead of calling
     * the listener directly, so callbacks run later, in post order, on the handler's thread even
     * when the event is raised from another thread.
     */
    protected final void notifyReady() {  handler.post(new NoArgNotifier(this));
    }

    protected final void notifyReset() {  handler.post(new ResetNotifier(this));
    }

    protected final void notifyConnecting() {  handler.post(new ConnectingNotifier(this));
    }

    protected final void notifyConnected() {    handler.post(new ConnectedNotifier(this));
    }

    protected final void notifyStatus(EntryModeType entryModeType) {    handler.post(new StatusNotifier(this, entryModeType));
    }

    protected final void notifyDisconnected() {   handler.post(new DisconnectedNotifier(this));
    }

    protected final void notifyEvent(DeviceEvent deviceEvent) {   handler.post(new EventNotifier(this, deviceEvent));
    }

    protected final void notifyCode(int i) {   handler.post(new CodeNotifier(this, i));
    }

    protected final void notifyTimeout() {   handler.post(new TimeoutNotifier(this));
    }

    protected final void notifyMessage(String message) {   handler.post(new MessageNotifier(this, message));
    }

    protected final void notifyFinished() {   handler.post(new FinishedNotifier(this));
    }

    /**
     * Public and, like setConnected, not guarded by checkInitialized, so it still posts after
     * stop.
     */
    public final void notifyProgress(int i, boolean flag) {   handler.post(new IntBoolNotifier(this, i, flag));
    }

    protected final void notifyItems(List list, boolean flag) {   handler.post(new ListBoolNotifier(this, list, flag));
    }

    /**
     * Posts a DisconnectNotifier, whose run calls the listener's onCancelled.
     */
    protected final void notifyCancelled() {   handler.post(new DisconnectNotifier(this));
    }

    /**
     * Posts a StopNotifier, whose run calls the listener's onCompleted.
     */
    protected final void notifyCompleted() {   handler.post(new StopNotifier(this));
    }

    protected final void notifyTextReceived(String s) {   handler.post(new StringNotifier(this, s));
    }

    protected final void notifyDataReceived(Hashtable hashtable) {   handler.post(new HashtableNotifier(this, hashtable));
    }

    protected final void notifyFlag(boolean flag) {   handler.post(new BoolNotifier(this, flag));
    }

    protected final void notifyFlagData(boolean flag, Hashtable hashtable) {   handler.post(new BoolHashtableNotifier(this, flag, hashtable));
    }

    protected final void notifyError(String message) {   handler.post(new ErrorNotifier(this, message));
    }

    protected final void notifyBoolResult(boolean flag) {   handler.post(new BoolResultNotifier(this, flag));
    }

    protected final void notifyResponse(Response response) {   handler.post(new ResponseNotifier(this, response));
    }

    protected final void notifyList(List list) {   handler.post(new ListNotifier(this, list));
    }

    protected final void notifyWarning(String warning) {   handler.post(new WarningNotifier(this, warning));
    }

    protected final void notifyTransaction(TransactionData transactionData, Hashtable hashtable) {   handler.post(new TransactionNotifier(this, transactionData, hashtable));
    }

    protected final void notifyTable(Hashtable hashtable) {   handler.post(new TableNotifier(this, hashtable));
    }

    protected final void notifyToggle(boolean flag) {   handler.post(new ToggleNotifier(this, flag));
    }

    protected final void notifyStringFlag(boolean flag, String s) {   handler.post(new StringFlagNotifier(this, flag, s));
    }

    protected final void notifyStatusText(boolean flag, String s) {   handler.post(new StatusTextNotifier(this, flag, s));
    }

    protected final void notifyArray(String[] as) {   handler.post(new ArrayNotifier(this, as));
    }

    protected final void notifyNotice(String notice) {   handler.post(new NoticeNotifier(this, notice));
    }

    protected final void notifyMap(Hashtable hashtable) {   handler.post(new MapNotifier(this, hashtable));
    }

    protected final void notifyArrayAlt(String[] as) {   handler.post(new ArrayAltNotifier(this, as));
    }

    protected final void notifyEnabled(boolean flag) {   handler.post(new EnabledNotifier(this, flag));
    }

    protected final void notifyEnabledData(boolean flag, Hashtable hashtable) {   handler.post(new EnabledDataNotifier(this, flag, hashtable));
    }

    protected final void notifyDetails(Hashtable hashtable) {   handler.post(new DetailsNotifier(this, hashtable));
    }

    protected final void notifyInfo(Hashtable hashtable) {   handler.post(new InfoNotifier(this, hashtable));
    }

    protected final void notifyFailure(String failure) {   handler.post(new FailureNotifier(this, failure));
    }

    protected final void notifyDeviceText(DeviceInfo deviceInfo, String s) {   handler.post(new DeviceTextNotifier(this, deviceInfo, s));
    }

    protected final void notifyDeviceData(ConfigData configData, Hashtable hashtable) {   handler.post(new DeviceDataNotifier(this, configData, hashtable));
    }

    protected final void notifyActive(boolean flag) {   handler.post(new ActiveNotifier(this, flag));
    }

    protected final void notifyActiveData(boolean flag, Hashtable hashtable) {   handler.post(new ActiveDataNotifier(this, flag, hashtable));
    }

    protected final void notifyState(DeviceState deviceState) {   handler.post(new StateNotifier(this, deviceState));
    }

    protected final void notifyStateText(StateInfo stateInfo, String s) {   handler.post(new StateTextNotifier(this, stateInfo, s));
    }

    protected final void notifyAlert(String alert) {   handler.post(new AlertNotifier(this, alert));
    }

    protected final void notifyUpdate(UpdateInfo updateInfo) {   handler.post(new UpdateNotifier(this, updateInfo));
    }

    /**
     * Changes no field here; it only posts a ConnectionFlagNotifier carrying the flag.
     */
    public final void setConnected(boolean flag) {   handler.post(new ConnectionFlagNotifier(this, flag));
    }

    protected final void notifyStateOnly(StateInfo stateInfo) {   handler.post(new StateOnlyNotifier(this, stateInfo));
    }

    protected final void notifyReport(Hashtable hashtable) {   handler.post(new ReportNotifier(this, hashtable));
    }

    protected final void notifyHint(String hint) {   handler.post(new HintNotifier(this, hint));
    }

    protected final void notifyResult(boolean flag, String s) {   handler.post(new ResultNotifier(this, flag, s));
    }

    protected final void notifyOption(CalibrationResult calibrationResult) {   handler.post(new OptionNotifier(this, calibrationResult));
    }

    protected final void notifyAmount(double d) {   handler.post(new AmountNotifier(this, d));
    }

    protected final void notifyDone() {   handler.post(new DoneNotifier(this));
    }

    protected final void notifyCommand(CommandData commandData) {   handler.post(new CommandNotifier(this, commandData));
    }

    protected final void notifyIdle() {   handler.post(new IdleNotifier(this));
    }

    /**
     * Clears the static DeviceSession.routing flag before posting, so it is already false when the
     * queued callback runs; startBluetoothRoute and notifyFailureCode do the same.
     */
    protected final void startAudioRoute() {
        DeviceSession.routing = false;
        handler.post(new AudioRouteNotifier(this));
    }

    protected final void startBluetoothRoute() {
        DeviceSession.routing = false;
        handler.post(new BluetoothRouteNotifier(this));
    }

    protected final void notifyFailureCode(ErrorCode errorCode) {
        DeviceSession.routing = false;
        handler.post(new FailureCodeNotifier(this, errorCode));
    }

    /**
     * These two notifiers are built without a controller reference.
     */
    protected final void notifyPing() {   handler.post(new PingNotifier());
    }

    protected final void notifyPong() {   handler.post(new PongNotifier());
    }

    /**
     * Command methods from here on check the deleted state, then forward to static DeviceSession
     * calls; flush alone goes through the modeManager instance.
     */
    public final void setConfig(Hashtable configuration) {
        checkInitialized();
        DeviceSession.configure(configuration);
    }

    public final void reset() {
        checkInitialized();
        DeviceSession.reset();
    }

    public final void writeText(String text) {
        checkInitialized();
        DeviceSession.write(text);
    }

    public final void setPowerState(boolean enabled) {
        checkInitialized();
        DeviceSession.setPower(enabled);
    }

    /**
     * Answers synchronously from DeviceSession rather than through a listener callback.
     */
    public final boolean checkCapabilities(Hashtable requirements) {
        checkInitialized();
        return DeviceSession.checkCapabilities(requirements);
    }


    public final void writeCommandText(String text) {
        checkInitialized();
        DeviceSession.send(text);
    }

    public final void flush() {
        checkInitialized();
        this.modeManager.flush();
    }

    public final void writeData(Hashtable data) {
        checkInitialized();
        DeviceSession.writeData(data);
    }

    /**
     * Start audio connection when no mode is active. In any mode other than audio an
     * invalid-function failure is reported.
     * @throws IllegalStateException if the controller has been deleted already.
     */
    public final void startAudio() {
        checkInitialized();
        // Three outcomes: in NONE it starts audio mode and reports FAIL_TO_START_AUDIO if start
        // throws; already in AUDIO it does nothing; in any other mode it reports
        // INVALID_FUNCTION_IN_CURRENT_MODE. Start failures are posted through notifyFailureCode,
        // which also clears DeviceSession.routing, and are not thrown to the caller.
        if (DeviceSession.getState() == ConnectionType.NONE) {
            try {
                this.modeManager.start(ConnectionType.AUDIO, null);
                return;
            } catch (Exception ex) {
                notifyFailureCode(ErrorCode.FAIL_TO_START_AUDIO);
                return;
            }
        }
        if (DeviceSession.getState() != ConnectionType.AUDIO) {
            notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Start audio connection with additional configuration when no mode is active. In any mode
     * other than audio an invalid-function failure is reported.
     * @param data Audio configuration.
     * @throws IllegalStateException if the controller has been deleted already.
     */
    public final void startAudioWithData(Hashtable data) {
        checkInitialized();
        // Same three-way choice as startAudio; the only difference is that data goes to
        // modeManager.start where startAudio passes null.
        if (DeviceSession.getState() == ConnectionType.NONE) {
            try {
                this.modeManager.start(ConnectionType.AUDIO, data);
                return;
            } catch (Exception ex) {
                notifyFailureCode(ErrorCode.FAIL_TO_START_AUDIO);
                return;
            }
        }
        if (DeviceSession.getState() != ConnectionType.AUDIO) {
            notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Stops audio connection. In no mode an invalid-function failure is reported.
     * @throws IllegalStateException if the controller has been deleted already.
     */
    public final void stopAudio() {
        checkInitialized();
        // In AUDIO it calls setMode(AUDIO) and cancels a calibration if one is running; in NONE it
        // reports an invalid-function failure; in Bluetooth or serial modes it does nothing.
        if (DeviceSession.getState() == ConnectionType.AUDIO) {
            DeviceSession.setMode(ConnectionType.AUDIO);
            if (DeviceCalibrator.running) {
                DeviceCalibrator.cancel();
                return;
            }
            return;
        }
        if (DeviceSession.getState() == ConnectionType.NONE) {
            notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Initialize bluetooth connection and switch to bluetooth 2.0 mode.
     * @throws IllegalStateException if the controller has been deleted already.
     */
    public final void startBluetooth2() {
        checkInitialized();
        // Connects before setting the mode, and unlike startAudio does not look at the current
        // mode first.
        this.bluetoothController.connect();
        DeviceSession.setMode(ConnectionType.BLUETOOTH_2);
    }

    /**
     * Initialize bluetooth connection and switch to bluetooth 4.0 mode.
     * @throws IllegalStateException if the controller has been deleted already.
     */
    public final void startBluetooth4() {
        checkInitialized();
        // Same order as startBluetooth2, using connectLowEnergy and BLUETOOTH_4.
        this.bluetoothController.connectLowEnergy();
        DeviceSession.setMode(ConnectionType.BLUETOOTH_4);
    }

    /**
     * Initialize native library requirement for serial connection and switch to serial mode.
     */
    public final void startSerial() {
        checkInitialized();
        // Zero means both native libraries loaded and both drivers reported status 1; only then
        // does it call serialController.open, audioDriver.isAvailable and posController.open. The
        // mode is set to SERIAL in either case.
        if (initNativeLibraries() == 0) {
            this.serialController.open();
            audioDriver.isAvailable();
            posController.open();
        }
        DeviceSession.setMode(ConnectionType.SERIAL);
    }

    /**
     * Returns 3 if serial_port fails to load, 4 if pos fails, otherwise compares both driver
     * statuses with 1: both 1 gives 0, audio not 1 gives 1, and audio 1 with POS not 1 gives 2.
     * Example: audioStatus 1 and posStatus 0 skip the first test, fail audioStatus != 1 and return
     * 2.
     */
    private int initNativeLibraries() {
        int result = 0;
        try {
            // System.loadLibrary ignores repeated calls with an already loaded name, so a second
            // startSerial reaches the status checks again without reloading; a missing library
            // surfaces as UnsatisfiedLinkError.
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError er) {
            return 3;
        }
        try {
            System.loadLibrary("pos");
        } catch (UnsatisfiedLinkError er) {
            return 4;
        }
        // Guarded by null checks on static fields, so the drivers are built once per process and
        // later calls only re-read their status.
        if (audioDriver == null) {
            posDriver = new Segment();
            audioDriver = new DeviceMonitor();
        }
        if (posController == null) {
            posCallbackStub = new PosCallbackStub();
            posController = new PosController(posCallbackStub);
        }
        int audioStatus = audioDriver.getStatus();
        int posStatus = posController.getStatus();

        if (audioStatus == 1 && posStatus == 1) {
            return result;
        }
        if (audioStatus != 1) {
            result = 1;
        } else if (posStatus != 1) {
            result = 2;
        } else {
            result = 5;
        }
        return result;
    }

    /**
     * Return current connection mode.
     * @return Current connection mode.
     */
    public final ConnectionType getMode() {
        checkInitialized();
        return DeviceSession.getState();
    }

    public final void setHeadsetPlugged(boolean z) {
        checkInitialized();
        // Routing starts only when the stored flag is false, the new value is true and
        // headsetReceiver.supported is set; audioRoute then picks the route. Example: stored
        // false, z true, supported true, audioRoute false calls startBluetoothRoute. A repeated
        // true or any false just updates the stored flag.
        if (!(this.headsetPlugged == z || !z || !this.headsetReceiver.supported)) {
            if (this.headsetReceiver.audioRoute) {
                startAudioRoute();
            } else {
                startBluetoothRoute();
            }
        }
        // Stored after the check, so the comparison above always sees the previous value.
        this.headsetPlugged = z;
    }

    /**
     * In audio or bluetooth mode, stops the current connection. Then unregisters the headset
     * receiver, restores the saved music volume and marks the controller as deleted.
     */
    public final void stop() {
        checkInitialized();
        // Only AUDIO and the two Bluetooth modes get setMode with their current state; SERIAL and
        // NONE skip it.
        if (DeviceSession.getState() == ConnectionType.AUDIO
                || DeviceSession.getState() == ConnectionType.BLUETOOTH_2
                || DeviceSession.getState() == ConnectionType.BLUETOOTH_4) {
            DeviceSession.setMode(DeviceSession.getState());
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch swallows any exception so the volume restore and deletion
            // below still run.
            this.context.unregisterReceiver(this.headsetReceiver);
        } catch (Exception e) {
        }
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Flags value 0 restores the saved volume without showing volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        // From here on checkInitialized throws, so stop itself can complete only once per
        // controller.
        headsetReceiver = null;
        if (DeviceCalibrator.running) {
            DeviceCalibrator.cancel();
        }
    }

    /**
     * Return audio connection status. In audio mode returns whether the headset is in audio route,
     * in bluetooth/serial mode always returns true, otherwise false.
     * @return Audio connection status.
     */
    public final boolean isActive() {
        checkInitialized();
        if (DeviceSession.getState() == ConnectionType.AUDIO) {
            // Reads the receiver's audioRoute field at call time.
            return this.headsetReceiver.audioRoute;
        } else if (DeviceSession.getState() == ConnectionType.BLUETOOTH_2) {
            return true;
        } else if (DeviceSession.getState() == ConnectionType.BLUETOOTH_4) {
            return true;
        } else if (DeviceSession.getState() == ConnectionType.SERIAL) {
            return true;
        } else {
            return false;
        }
    }
}
