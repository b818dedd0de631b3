/*
 * Acts as the public front end for a card reader: callers pick a connection mode (audio jack,
 * classic Bluetooth, Bluetooth LE or a native serial port) and then issue commands. Several
 * command methods send the call to currentDriver when one is set, and otherwise check that the
 * controller is still live and hand it to the ModeManager. Reader events flow the other way
 * through the many post methods, each of which wraps its arguments in a Runnable and queues it on
 * one Handler, so the events are delivered on the thread that built the controller. Shared state
 * lives in static fields here and in static flags on ModeManager and ControllerState, and
 * stopCurrentMode ends the controller's usable life.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * The Device Controller provides functions interfacing with the card reader device.
 * 
 */
public final class BBDeviceController {
    /**
     * Application context taken in the constructor; also used to register and unregister the
     * headset receiver and to reach the AudioManager.
     */
    Context context;

    /**
     * Listener that receives events; the posted runnables call its methods on the handler thread.
     */
    ReaderListener deviceDriver;
    /**
     * Holds the current ConnectionMode and serves each command whenever currentDriver is null.
     */
    ModeManager modeManager;
    /**
     * Opens and closes the classic and LE Bluetooth links for startBluetoothPairing,
     * openBluetooth4 and their stop methods.
     */
    BluetoothConnector bluetoothManager;
    private SerialManager serialManager;

    /**
     * Serial-mode native wrappers, static and so shared by every controller instance; created
     * lazily by loadNativeLibraries or startSerial and then reused.
     */
    private static SerialPortDriver serialPortDriver;
    private static SerialPortLoader serialPortLoader;
    /**
     * When non-null, checkCard, sendData, startTransaction and the other routing methods call this
     * driver directly instead of ModeManager and skip the released check; the Bluetooth disconnect
     * methods set it back to null when its mode matches.
     */
    protected static WisePadController currentDriver;
    /**
     * Audio-mode driver; sendCommandAndWait waits for it to appear, and stopAudio and releaseAll
     * stop, release and clear it.
     */
    protected static AudioDriver audioDriver;
    private static PosDriver posDriver;
    private static PosParams posParams;

    /**
     * Registered for headset plug broadcasts in the constructor; null doubles as the released
     * marker tested by checkNotReleased, and only stopCurrentMode sets it to null.
     */
    private HeadsetReceiver headsetReceiver;
    /**
     * Music stream volume read at construction and written back by stopCurrentMode.
     */
    private int savedVolume = 0;
    /**
     * Last state given to setHeadsetState, kept to detect a change from unplugged to plugged.
     */
    boolean headsetConnected = false;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the controller; that thread needs a Looper, and every post method delivers there.
     */
    Handler handler = new Handler();
    /**
     * One-shot flag consumed by postResultA: when true, the next result is not delivered and the
     * audio driver is cancelled instead.
     */
    protected static boolean stopRequested = false;
    /**
     * Amount remembered by postAmount while no audio driver exists; resetAmount sets it back to
     * zero.
     */
    protected static double pendingAmount = 0;

    /**
     * Constructor of the Device Controller.
     * 
     * @param context
     *            The context of the activity or application.
     * @param deviceDriver
     *            The listener of specific device driver which implements ReaderListener.
     * @see android.content.Context
     * @see ReaderListener
     */
    public BBDeviceController(Context context, ReaderListener deviceDriver) {
        // Keeps only the application context, so the controller does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.deviceDriver = deviceDriver;
        this.modeManager = new ModeManager(this);
        this.bluetoothManager = new BluetoothConnector(context, this);
        this.serialManager = new SerialManager(this);
        // Publishes this instance as the shared controller; constructing another controller
        // overwrites it.
        ControllerState.controller = this;

        AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        // Remember the music volume so stopCurrentMode can put it back after audio mode changes
        // it.
        savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        this.headsetReceiver = new HeadsetReceiver(this, (byte) 0);
        this.context.registerReceiver(headsetReceiver, headsetFilter);

        // Passes here because headsetReceiver was just assigned; it guards the resumeSession call
        // below as it guards every public entry.
        checkNotReleased();
        this.modeManager.resumeSession();
    }

    private void checkNotReleased() {
        if (headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    /**
     * Sets the music stream to its maximum minus ControllerState.volumeOffset; with a maximum of
     * 15 and an offset of 2 the target is 13. The setting is read back and, if it did not take, a
     * follow-up runnable is queued on the handler.
     */
    final void applyStreamVolume() {
        AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);

        // Some device models need the music stream muted first
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        // When ControllerState.delayVolumeChange is set, the whole change is deferred by 300 ms to
        // VolumeAdjustRunnable, which does the same set-and-verify step.
        if (ControllerState.delayVolumeChange == true) {
            handler.postDelayed(new VolumeAdjustRunnable(this, am), 300L);
        } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                handler.post(new SilenceRunnable(am));
            }
        } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeOffset, 0);
            // A read-back mismatch, e.g. 12 where 13 was set, queues MaxVolumeRunnable; a match
            // queues nothing.
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeOffset) {
                handler.post(new MaxVolumeRunnable(am));
            }
        }
    }

    /**
     * Blocking helper: queues InitReaderRunnable with a fresh ControllerListener, polls every 10
     * ms until audioDriver is non-null and that listener's cancelled flag is true, then sleeps
     * another 500 ms. There is no timeout and interrupts are printed and ignored, so the caller
     * stays here until both conditions hold. Calling it on the handler's own thread would keep the
     * posted runnable from running while this loop spins.
     */
    protected final void sendCommandAndWait(byte[] command) {
        ControllerListener readerListener = new ControllerListener(this);

        handler.post(new InitReaderRunnable(this, readerListener, command));

        // Block until the audio driver exists and the listener has been flagged
        while (BBDeviceController.audioDriver == null || readerListener.cancelled != true) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues OpenConnectionRunnable and polls every 10 ms, with no timeout, until currentDriver is
     * set; calling it on the handler's own thread would keep that runnable from running while the
     * loop spins.
     */
    protected final void waitForDriverReady() {
        handler.post(new OpenConnectionRunnable(this));

        while(currentDriver == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final Context getContext() {
        return context;
    }

    /**
     * The connect helpers call ModeManager.start with positional arguments in the order mode,
     * classic socket, GATT, characteristic, BLE state service, BLE device, params, input stream,
     * output stream, leaving the unused ones null.
     */
    protected final void connectSerial(InputStream inputStream, OutputStream outputStream) {
    	modeManager.start(ConnectionMode.SERIAL, null, null, null, null, null, null, inputStream, outputStream);
    }

    protected final void connectBluetooth2(BluetoothSocket bluetoothSocket) {
    	modeManager.start(ConnectionMode.BLUETOOTH_2, bluetoothSocket, null, null, null, null, null, null, null);
    }

    protected final void connectBluetooth4(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, BleStateService bleStateService, Object bleDevice) {
        modeManager.start(ConnectionMode.BLUETOOTH_4, null, bluetoothGatt, bluetoothGattCharacteristic, bleStateService, bleDevice, null, null, null);
    }

    /**
     * Clears ModeManager.connectionPending before queueing RefreshRunnable, so the flag is already
     * false when the runnable runs.
     */
    protected final void abortSerial() {
        ModeManager.connectionPending = false;

        handler.post(new RefreshRunnable(this));
    }

    /**
     * Notifies the OTA controller with an empty message, stops currentDriver only if it runs in
     * classic Bluetooth mode, then queues CloseRunnable.
     */
    protected final void disconnectBluetooth2() {
        // The OTA call sits in a catch of Throwable, so no failure there stops the rest of the
        // disconnect.
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {
            // no need to handle exception
        }
        if (currentDriver != null &&  currentDriver.getCurrentMode() == DriverMode.BLUETOOTH_2) {
            currentDriver.stopBluetoothV2();
            // Clearing it sends later routed calls back through ModeManager.
            currentDriver = null;
        }

        handler.post(new CloseRunnable(this));
    }

    /**
     * Clears connectionPending first, as abortSerial does, then queues StartRunnable.
     */
    protected final void abortSession() {
        ModeManager.connectionPending = false;

        handler.post(new StartRunnable(this));
    }

    protected final void disconnectBluetooth4() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {
            // no need to handle exception
        }
        // Only a driver in Bluetooth LE mode is stopped here; a driver in another mode stays in
        // currentDriver.
        if (currentDriver != null &&  currentDriver.getCurrentMode() == DriverMode.BLUETOOTH_4) {
            currentDriver.stopBluetoothV4();
            currentDriver = null;
        }

        handler.post(new NoopStateRunnable(this));
    }

    /**
     * This and the following post methods do no work on the calling thread: each wraps its
     * arguments in a new Runnable and queues it on the handler, so events are delivered in posting
     * order on the handler's thread.
     */
    protected final void queryDeviceInfo() {
        handler.post(new FlushRunnable(this));
    }

    protected final void queryDeviceState() {
        handler.post(new ClearRunnable(this));
    }

    protected final void postCheckCardMode(CardEntryMode checkCardMode) {
        handler.post(new SendBlockRunnable(this, checkCardMode));
    }

    protected final void postRead() {
        handler.post(new ReadRunnable(this));
    }

    protected final void postUpdate() {
        handler.post(new UpdateRunnable(this));
    }

    /**
     * The queued runnable calls the listener's onFinish.
     */
    protected final void resetDriver() {
        handler.post(new ResetDriverRunnable(this));
    }

    /**
     * The queued runnable calls the listener's onError.
     */
    protected final void suspendDriver() {
        handler.post(new SuspendDriverRunnable(this));
    }

    /**
     * The queued runnable calls the listener's onDetach.
     */
    protected final void releaseDriver() {
        handler.post(new ReleaseDriverRunnable(this));
    }

    /**
     * The queued runnable passes the MessageId to the listener's onOptionEvent.
     */
    protected final void postOptionA(MessageId messageId) {
        handler.post(new SetDriverOptionRunnable(this, messageId));
    }

    /**
     * The queued runnable passes the value to the listener's onIntEvent.
     */
    protected final void postIntA(int intValue) {
        handler.post(new SetDriverIntRunnable(this, intValue));
    }

    /**
     * The queued runnable calls the listener's onAttach.
     */
    protected final void clearDriver() {
        handler.post(new ClearDriverRunnable(this));
    }

    /**
     * The queued runnable passes the text to the listener's onTextEvent.
     */
    protected final void postStringA(String text) {
        handler.post(new SetDriverStringRunnable(this, text));
    }

    protected final void postOptionB(KeypadTarget keypadTarget) {
        handler.post(new ConnectRunnable(this, keypadTarget));
    }

    /**
     * Public, unlike its neighbours, so code outside the package can also queue this event.
     */
    public final void postIntFlag(int intValue, boolean paramBoolean) {
        handler.post(new VolumeSetRunnable2(this, intValue, paramBoolean));
    }

    protected final void postListFlag(List intList, boolean flag) {
        handler.post(new SendListRunnable(this, intList, flag));
    }

    protected final void postOutput() {
        handler.post(new ResumeRunnable(this));
    }

    protected final void postInput() {
        handler.post(new StopRunnable(this));
    }

    protected final void postLogString(String str) {
        handler.post(new SendStringRunnable(this, str));
    }

    protected final void postParamsA(Hashtable<String, Object> infoHashtable) {
        handler.post(new SendTableRunnable(this, infoHashtable));
    }

    protected final void postFlagA(boolean appeared) {
        handler.post(new SetFlagRunnable(this, appeared));
    }

    protected final void postFlagParams(boolean appeared, Hashtable<String, Object> dataHashtable) {
        handler.post(new SetFlagTableRunnable(this, appeared, dataHashtable));
    }

    protected final void postStringC(String info) {
        handler.post(new SetNameRunnable(this, info));
    }

    protected final void postFlagB(boolean appeared) {
        handler.post(new SetEnabledRunnable(this, appeared));
    }

    protected final void postOptionC(EventData firmwareInfo) {
        handler.post(new SendRecordRunnable(this, firmwareInfo));
    }

    protected final void postList(List idList) {
        handler.post(new SendListOnlyRunnable(this, idList));
    }

    protected final void postStringD(String status) {
        handler.post(new SetTextRunnable(this, status));
    }

    protected final void postTypeParams(CardReadResult result, Hashtable<String, Object> tags) {
        handler.post(new SendNodeTableRunnable(this, result, tags));
    }

    protected final void postParamsB(Hashtable<String, Object> decodeData) {
        handler.post(new SendTableOnlyRunnable(this, decodeData));
    }

    protected final void postFlagC(boolean powerDown) {
        handler.post(new SetFlagOnlyRunnable(this, powerDown));
    }

    protected final void postFlagString(boolean bool, String str) {
        handler.post(new SetFlagNameRunnable(this, bool, str));
    }

    protected final void postFlagStringB(boolean bool, String str) {
        handler.post(new SetFlagStringRunnable(this, bool, str));
    }

    protected final void postStringE(String info) {
        handler.post(new SetTextOnlyRunnable(this, info));
    }

    protected final void postStringArray(String[] list) {
        handler.post(new SendArrayRunnable(this, list));
    }

    protected final void postStringF(String topupStatus) {
        handler.post(new SetTitleRunnable(this, topupStatus));
    }

    protected final void postParamsC(Hashtable<String, Object> decodeData) {
        handler.post(new SendTableTwoRunnable(this, decodeData));
    }

    protected final void postStringArrayB(String[] appList) {
        handler.post(new SendArrayTwoRunnable(this, appList));
    }

    protected final void postFlagD(boolean printDone) {
        handler.post(new NoopFlagRunnable(this, printDone));
    }

    protected final void postFlagE(boolean supported) {
        handler.post(new SetFlagSimpleRunnable(this, supported));
    }

    protected final void postFlagParamsB(boolean appeared, Hashtable<String, Object> dataHashtable) {
        handler.post(new SetFlagTableNameRunnable(this, appeared, dataHashtable));
    }

    protected final void postParamsD(Hashtable<String, Object> decodeData) {
        handler.post(new SendTableThreeRunnable(this, decodeData));
    }

    protected final void postReset() {
        handler.post(new EmptyRunnable());
    }

    protected final void postParamsE(Hashtable<String, Object> decodeData) {
        handler.post(new SendTableFourRunnable(this, decodeData));
    }

    protected final void postTypeString(CardReadResult result, String partialPan) {
        handler.post(new SendNameRunnable(this, result, partialPan));
    }

    protected final void postPinEntryString(PinEntryStatus pinEntryStatus, String pinEntry) {
        handler.post(new SendEntryRunnable(this, pinEntryStatus, pinEntry));
    }

    protected final void postPinParams(PinResult pinResult, Hashtable<String, Object> decodeData) {
        handler.post(new SendTableEntryRunnable(this, pinResult, decodeData));
    }

    protected final void postFlagF(boolean isValid) {
        handler.post(new SetEnabledTwoRunnable(this, isValid));
    }

    protected final void postFlagParamsC(boolean allowFinish, Hashtable<String, Object> dataHashtable) {
        handler.post(new SetFlagTableTwoRunnable(this, allowFinish, dataHashtable));
    }

    protected final void postOptionD(PrinterStatus info) {
        handler.post(new SendRecordTwoRunnable(this, info));
    }

    protected final void postTlvString(TlvResult result, String format) {
        handler.post(new NoopNodeRunnable(this, result, format));
    }

    protected final void postStringG(String info) {
        handler.post(new SetGroupRunnable(this, info));
    }

    protected final void postOptionE(EmvResult cardStatus) {
        handler.post(new SendStateRunnable(this, cardStatus));
    }

    protected final void postFlagG(boolean needAnswer) {
        handler.post(new SetFlagThreeRunnable(this, needAnswer));
    }

    protected final void postOptionF(TlvResult nodeStatus) {
        handler.post(new NoopEntryRunnable(this, nodeStatus));
    }

    protected final void postParamsF(Hashtable<String, Object> decodeData) {
        handler.post(new SetTableRunnable(this, decodeData));
    }

    protected final void postStringH(String data) {
        handler.post(new SetHeaderRunnable(this, data));
    }

    protected final void postFlagStringC(boolean bool, String str) {
        handler.post(new SetFlagNameTwoRunnable(this, bool, str));
    }

    /**
     * Checks stopRequested first: if set, the flag is cleared, the audio driver is cancelled and
     * this result is not delivered; otherwise SendMessageRunnable is queued.
     */
    protected final void postResultA(NoticeData et) {
        if (stopRequested == true) {
            // Clearing here makes one stop request swallow exactly one result.
            stopRequested = false;
            audioDriver.cancel();
            return;
        }

        handler.post(new SendMessageRunnable(this, et));
    }

    /**
     * The amount is saved in pendingAmount only while no audio driver exists, but the event is
     * queued in both cases.
     */
    protected final void postAmount(double amount) {
        if (BBDeviceController.audioDriver == null) {
            pendingAmount = amount;
        }

        handler.post(new SetLevelRunnable(this, amount));
    }

    protected final void postStop() {
        handler.post(new ResetRunnable(this));
    }

    protected final void postSync() {
        handler.post(new ReleaseRunnable(this));
    }

    protected final void postOptionG(BatteryLevel2 status) {
        handler.post(new SendStatusRunnable(this, status));
    }

    protected final void postPowerOff() {
        handler.post(new PauseRunnable(this));
    }

    /**
     * Clears ModeManager.commandInProgress before queueing, so the flag is already false when
     * SetMuteRunnable runs.
     */
    protected final void setPowerState(boolean onOff) {
        ModeManager.commandInProgress = false;

        handler.post(new SetMuteRunnable(this, onOff));
    }

    /**
     * Clears both ModeManager flags before queueing FinishRunnable.
     */
    protected final void stopAllModes() {
        ModeManager.commandInProgress = false;
        ModeManager.connectionPending = false;

        handler.post(new FinishRunnable(this));
    }

    /**
     * Notifies the OTA controller, clears commandInProgress and, if an audio driver exists, stops,
     * releases and clears it; when the mode is still AUDIO the mode is stopped and startAudio is
     * called to start it again, which also reapplies the volume if a device is present.
     * RetryRunnable is queued whether or not a driver existed.
     */
    protected final void releaseAll() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {
            // no need to handle exception
        }
        ModeManager.commandInProgress = false;

        if (audioDriver != null) {
            audioDriver.stop();
            audioDriver.release();
            audioDriver = null;

            // Throws if stopCurrentMode has already run, before modeManager is used.
            checkNotReleased();
            if (modeManager.getMode() == ConnectionMode.AUDIO) {
                modeManager.stop(ConnectionMode.AUDIO);
                this.startAudio();
            }
        }

        handler.post(new RetryRunnable(this));
    }

    /**
     * Before delivering the error it notifies the OTA controller in three groups:
     * communication-type errors with an empty message, unsupported-command errors with one fixed
     * message, and TIMEOUT with another; any other error, e.g. FAIL_TO_START_AUDIO, makes no OTA
     * call. Then commandInProgress is cleared and SendResultRunnable is queued.
     */
    protected final void postErrorEvent(CommandError error, String message) {
        if (error == CommandError.COMM_ERROR ||
                error == CommandError.CRC_ERROR ||
                error == CommandError.DEVICE_BUSY ||
                error == CommandError.INPUT_INVALID ||
                error == CommandError.WAITING_FOR_DEVICE ||
                error == CommandError.UNKNOWN) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            } catch (Throwable t) {
                // no need to handle exception
            }
        }
        if (error == CommandError.CMD_NOT_AVAILABLE ||
                error == CommandError.CMD_NOT_SUPPORT ||
                error == CommandError.FIRMWARE_NOT_SUPPORTED) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
            } catch (Throwable t) {
                // no need to handle exception
            }
        }
        if (error == CommandError.TIMEOUT) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
            } catch (Throwable t) {
                // no need to handle exception
            }
        }
        // Cleared for every error, so a failed command does not leave the flag set.
        ModeManager.commandInProgress = false;

        handler.post(new SendResultRunnable(this, error, message));
    }

    protected final void postCancel() {
        handler.post(new EmptyTwoRunnable());
    }

    protected final void postStringI(String text) {
        handler.post(new SetStatusTextRunnable(this, text));
    }

    protected final void postStatusString(DeviceStatus firmwareVersion, String text) {
        handler.post(new NoopNamedRunnable(this, firmwareVersion, text));
    }

    protected final void postStatusDetailString(DeviceStatus reverseOTAStatus, StatusDetail pollInterval, String chunkTemp) {
        handler.post(new SendFourRunnable(this, reverseOTAStatus, pollInterval, chunkTemp));
    }

    protected final void postStatusFlag(DeviceStatus encryptionStatus, boolean isValid) {
        handler.post(new SendFlagNamedRunnable(this, encryptionStatus, isValid));
    }

    /**
     * Check card with the mode held under "checkCardMode" in the hashtable.
     * 
     * @param hashtable
     *            The hashtable used to hold the mode.
     * @see #checkCardOrCancel
     * @see CardEntryMode
     */
    public final void checkCard(Hashtable<String, Object> hashtable) {
        // With a direct driver the CardEntryMode under checkCardMode is converted to a
        // CardInputMode and written back into the caller's hashtable, so the caller's table is
        // changed; the driver's checkCard itself takes no arguments. A missing key or a value of
        // another type gives INPUT_INVALID.
        if (currentDriver != null) {
            Object checkCardMode = hashtable.get("checkCardMode");
            if (checkCardMode instanceof CardEntryMode) {
                CardEntryMode cardEntryMode = (CardEntryMode) checkCardMode;
                CardInputMode ciMode = CardEntryMode.toCardInputMode(cardEntryMode);
                hashtable.put("checkCardMode", ciMode);
                currentDriver.checkCard();
            } else {
                postErrorEvent(CommandError.INPUT_INVALID, "");
            }
            return;
        }

        // Reached only when no direct driver is set; the released check happens here, not on the
        // driver path.
        checkNotReleased();
        modeManager.checkCard(hashtable);
    }

    /**
     * Returns the configuration parameters for the name provided.
     * 
     * @param key
     *            The field of the configuration.
     * @return The corresponding parameters.
     */
    public static Hashtable<String,Object> getConfigParams(String key) {
        // Static, so it works without a controller instance and without the released check.
        return PosParams.getConfigParams(key);
    }

    /**
     * Send the "data" entry of the hashtable to the device.
     * 
     * @param hashtable
     *            The hashtable used to hold the data.
     */
    public final void sendData(Hashtable<String, Object> hashtable) {
        // The data entry must be a String; a ClassCastException, or any exception thrown by the
        // driver's sendData, lands in the catch and falls through to INPUT_INVALID, as does a
        // table without the key.
        if (currentDriver != null) {
            if (hashtable.containsKey("data")) {
                String pinBlock = null;
                try {
                    pinBlock = (String) hashtable.get("data");
                    currentDriver.sendData(pinBlock);
                    return;
                } catch (Exception e) {
                    // no need to handle exception
                }
            }
            postErrorEvent(CommandError.INPUT_INVALID, "");
            return;
        }

        checkNotReleased();
        modeManager.sendData(hashtable);
    }

    /**
     * Cancel check card.
     * 
     * @see #checkCard
     */
    public final void checkCardOrCancel() {
        // Cancelling is not supported on a direct driver and is reported as CMD_NOT_SUPPORT.
        if (currentDriver != null) {
            postErrorEvent(CommandError.CMD_NOT_SUPPORT, "");
            return;
        }

        checkNotReleased();
        modeManager.checkCardOrCancel();
    }

    /**
     * The constructor also runs this once at the end of construction.
     */
    public final void resumeSession() {
        checkNotReleased();
        modeManager.resumeSession();
    }

    /**
     * Send a string to the device.
     *
     */
    public final void sendDataString(String onlineRespPlainText) {
        // With a direct driver the string goes to sendPinBlock.
        if (currentDriver != null) {
            currentDriver.sendPinBlock(onlineRespPlainText);
            return;
        }

        checkNotReleased();
        modeManager.sendDataString(onlineRespPlainText);
    }

    public final void setAudioEnabled(boolean audioEnabled) {
        // With a direct driver the flag goes to setDisplayOn.
        if (currentDriver != null) {
            currentDriver.setDisplayOn(audioEnabled);
            return;
        }

        checkNotReleased();
        modeManager.setAudioEnabled(audioEnabled);
    }

    /**
     * Start a transaction.
     *
     * @param hashtable
     *            The hashtable used to hold all the parameters enumerated by this function call.
     */
    public final boolean startTransaction(Hashtable<String, Object> hashtable) {
        // With a direct driver the table is unpacked here: amount and cashbackAmount become
        // strings by concatenation, so a Double 12.5 becomes 12.5 and a missing key becomes the
        // text null. currencyCode must be a String, transactionType a TransactionCategory and
        // currencyCharacters a CurrencySymbol array; a failed cast or conversion reports
        // INPUT_INVALID and returns false.
        if (currentDriver != null) {
        	String amount = null;
        	String cashbackAmount = null;
        	String currencyCode = null;
        	TransactionType2 transactionType = null;
        	CurrencyCharacter[] currencyCharacters = null;
			try {
	        	amount = "" + hashtable.get("amount");
	        	cashbackAmount = "" + hashtable.get("cashbackAmount");
				currencyCode = (String)hashtable.get("currencyCode");
				TransactionCategory transactionCategory = (TransactionCategory)hashtable.get("transactionType");
				transactionType = TransactionCategory.toTransactionType(transactionCategory);
	        	currencyCharacters = EnumOrdinalMaps.toCurrencySymbols((CurrencySymbol[])hashtable.get("currencyCharacters"));
			} catch (Exception e) {
		        postErrorEvent(CommandError.INPUT_INVALID, "");
				return false;
			}
            // Returns the driver's own result; on the path below the result comes from
            // ModeManager.startTransaction.
            return currentDriver.startTransaction(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        }

        checkNotReleased();
        return modeManager.startTransaction(hashtable);
    }

    /**
     * Send a message (from SDK caller) to the terminal.
     *
     * @param data
     * 			  the data to send to the terminal
     */
    public final void sendRawString(String data) {
        // Unlike checkCard and sendData, this goes through ModeManager even when a direct driver
        // is set.
        checkNotReleased();
        modeManager.sendRawString(data);
    }

    public final void resetAmount() {
        if (currentDriver != null) {
            postErrorEvent(CommandError.CMD_NOT_SUPPORT, "");
            return;
        }

        checkNotReleased();
        // The remembered amount is discarded before the reset reaches ModeManager.
        pendingAmount = 0.0;
        modeManager.resetAmount();
    }

    /**
     * Not supported with a direct driver; otherwise the table goes to ModeManager.sendParams.
     */
    public final void postParamsG(Hashtable<String, Object> infoHashtable) {
        if (currentDriver != null) {
            postErrorEvent(CommandError.CMD_NOT_SUPPORT, "");
            return;
        }

        checkNotReleased();
        modeManager.sendParams(infoHashtable);
    }

    /**
     * Start audio mode. If no mode is active, audio mode is started and, when a device is
     * present, the stream volume is adjusted. If another mode is active, an error is reported.
     * 
     * @see #startAudio(Hashtable)
     * @see #stopAudio
     * @see #isModeActive
     */
    public final void startAudio() {
        // Calling this while already in AUDIO does nothing and reports nothing.
        checkNotReleased();
        if(modeManager.getMode() == ConnectionMode.NONE) {
            try {
                modeManager.start(ConnectionMode.AUDIO, null, null, null, null, null, null, null, null);
                // When the headset receiver has not seen a device, the mode stays started but the
                // volume is left alone; setHeadsetState can apply it later when a device is
                // plugged in.
                if (isModeActive() == false) {
                    return;
                }
                applyStreamVolume();
            } catch (Exception e) {
                postErrorEvent(CommandError.FAIL_TO_START_AUDIO, "");
            }
        } else if (modeManager.getMode() != ConnectionMode.AUDIO) {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * 
     * Start audio mode with parameters. See also {@link #startAudio startAudio()}.
     * 
     * @param params
     *            The hashtable used to hold the parameters for initializing BBDeviceController.
     * @see #startAudio
     * @see #stopAudio
     * @see #isModeActive
     */
    public final void startAudio(Hashtable<String, Object> params) {
        checkNotReleased();
        if(modeManager.getMode() == ConnectionMode.NONE) {
            try {
                // Unlike startAudio(), this passes the params through and neither checks for a
                // device nor touches the stream volume.
                modeManager.start(ConnectionMode.AUDIO, null, null, null, null, null, params, null, null);
            } catch (Exception e) {
                postErrorEvent(CommandError.FAIL_TO_START_AUDIO, "");
            }
        } else if (modeManager.getMode() != ConnectionMode.AUDIO) {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Stop audio mode.
     * 
     * @see #startAudio
     * @see #startAudio(Hashtable)
     * @see #isModeActive
     */
    public final void stopAudio() {
        // Tears down the audio driver before stopping the mode, then releases the shared
        // ControllerState if active. In a Bluetooth or serial mode it does nothing and reports
        // nothing; only NONE is an error.
        checkNotReleased();
        if (modeManager.getMode() == ConnectionMode.AUDIO) {
            if (audioDriver != null) {
                audioDriver.stop();
                audioDriver.release();
                audioDriver = null;
            }
            modeManager.stop(ConnectionMode.AUDIO);
            if (ControllerState.active) {
                ControllerState.release();
            }
        } else if (modeManager.getMode() == ConnectionMode.NONE) {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Start a connection with a Bluetooth device.
     * 
     * @param btDevice
     *            The Bluetooth device
     * @param btSocket
     *            The Bluetooth socket
     */
    public final void startBluetoothPairing(BluetoothDevice btDevice, BluetoothSocket btSocket) {
        checkNotReleased();
        if (modeManager.getMode() == ConnectionMode.NONE) {
            // The connection itself is made by bluetoothManager; this method only gates it on the
            // NONE mode.
            bluetoothManager.openClassic(btDevice, btSocket);
        } else {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * No mode check: the classic link is closed and ModeManager.stop(BLUETOOTH_2) is called
     * regardless of the current mode.
     */
    public final void stopBluetooth2() {
        checkNotReleased();
        bluetoothManager.closeClassic();
        modeManager.stop(ConnectionMode.BLUETOOTH_2);
    }

    public final void openBluetooth4(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, BleStateService bleStateService, Object bleDevice) {
        checkNotReleased();
        if (modeManager.getMode() == ConnectionMode.NONE) {
            bluetoothManager.openLe(bluetoothGatt, bluetoothGattCharacteristic, bleStateService, bleDevice);
        } else {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Same pattern as stopBluetooth2, for the LE link.
     */
    public final void stopBluetooth4() {
        checkNotReleased();
        bluetoothManager.closeLe();
        modeManager.stop(ConnectionMode.BLUETOOTH_4);
    }

    /**
     * Loads and checks both native libraries first; any status other than OK ends with
     * FAIL_TO_START_SERIAL. From NONE it then opens the serial manager and port driver and takes
     * the POS driver through open, reset, initialize, start and enable, in that order; an
     * exception at any step reports FAIL_TO_START_SERIAL.
     */
    public final void startSerial() {
        checkNotReleased();
        if (loadNativeLibraries() != SerialLibStatus.OK) {
            postErrorEvent(CommandError.FAIL_TO_START_SERIAL, "");
            return;
        }
        if(modeManager.getMode() == ConnectionMode.NONE) {
            try {
                // loadNativeLibraries creates these before it can return OK, so these checks find
                // them already set.
                if (serialPortDriver == null) {
                    serialPortLoader = new SerialPortLoader();
                    serialPortDriver = new SerialPortDriver();
                }
                if (posDriver == null) {
                	posParams = new PosParams();
                    posDriver = new PosDriver(posParams);
                }

                serialManager.open();
                serialPortDriver.open();
                posDriver.open();
                posDriver.reset();
                posDriver.initialize();
                posDriver.start();
                posDriver.enable();

            } catch (Exception e) {
                postErrorEvent(CommandError.FAIL_TO_START_SERIAL, "");
            }
        } else {
            postErrorEvent(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * The serial pieces are closed only when both native libraries load and check out; ModeManager
     * is told to stop SERIAL in every case.
     */
    public final void stopSerial() {
        checkNotReleased();

        if (loadNativeLibraries() == SerialLibStatus.OK) {
            serialManager.close();
            serialPortDriver.close();
            posDriver.close();
        }

        modeManager.stop(ConnectionMode.SERIAL);
    }

    /**
     * Loads serial_port and then pos, mapping a load failure of each to its own NOT_FOUND status,
     * serial_port checked first. It then creates the shared drivers if needed and asks each to
     * check its library, where 1 means success: f1 = 1 and f2 = 0 gives POS_LIB_ERROR, and f1 = 0
     * gives SERIAL_PORT_LIB_ERROR whatever f2 is. Loading a library that is already loaded returns
     * without error, so repeated calls are allowed.
     */
    private SerialLibStatus loadNativeLibraries() {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError e) {
            return SerialLibStatus.SERIAL_PORT_LIB_NOT_FOUND;
        }
        try {
            System.loadLibrary("pos");
        } catch (UnsatisfiedLinkError e) {
            return SerialLibStatus.POS_LIB_NOT_FOUND;
        }
        if (serialPortDriver == null) {
            serialPortLoader = new SerialPortLoader();
            serialPortDriver = new SerialPortDriver();
        }
        if (posDriver == null) {
        	posParams = new PosParams();
            posDriver = new PosDriver(posParams);
        }

        int f1 = serialPortDriver.checkLibrary();
        int f2 = posDriver.checkLibrary();
        if (f1 == 1 && f2 == 1) {
            return SerialLibStatus.OK;
        } else if(f1 != 1) {
            return SerialLibStatus.SERIAL_PORT_LIB_ERROR;
        } else {
            return SerialLibStatus.POS_LIB_ERROR;
        }
    }

    /**
     * Get the version of the BBDeviceController library.
     * 
     * @return The version string.
     */
    public static String getVersion() {
        return "1.0.0-beta87";
    }

    /**
     * Get the current mode of BBDeviceController.
     *
     * @return The current mode of BBDeviceController, e.g. ConnectionMode.AUDIO, ConnectionMode.BLUETOOTH_2, ConnectionMode.BLUETOOTH_4, ConnectionMode.SERIAL, ConnectionMode.NONE.
     * @see ConnectionMode
     * @see #stopCurrentMode()
     * @see #startAudio()
     */
    public final ConnectionMode getMode() {
        // Throws IllegalStateException once stopCurrentMode has run.
        checkNotReleased();
        return this.modeManager.getMode();
    }

    /**
     * Applies the volume only on a change from unplugged to plugged while the receiver reports
     * ready and a device present and the mode is AUDIO; e.g. false then true in AUDIO applies it,
     * true then true does nothing. The new state is stored in every case.
     */
    public final void setHeadsetState(boolean headsetConnected) {
        checkNotReleased();

        if (this.headsetConnected != headsetConnected && headsetConnected == true && headsetReceiver.ready == true && headsetReceiver.devicePresent == true) {
            checkNotReleased();
            if (modeManager.getMode() != null && modeManager.getMode() == ConnectionMode.AUDIO) {
                applyStreamVolume();
            }
        }

        this.headsetConnected = headsetConnected;
    }

    /**
     * Stop the current started mode of BBDeviceController if it is ConnectionMode.AUDIO,
     * ConnectionMode.BLUETOOTH_2 or ConnectionMode.BLUETOOTH_4, then unregister the headset
     * receiver and restore the saved stream volume. The controller cannot be used afterwards.
     *
     * @see #getMode()
     * @see #startAudio()
     * @see #stopAudio()
     */
    public final void stopCurrentMode() {
        checkNotReleased();
        // Serial mode is not stopped here; stopSerial handles it.
        if (modeManager.getMode() == ConnectionMode.AUDIO || modeManager.getMode() == ConnectionMode.BLUETOOTH_2 || modeManager.getMode() == ConnectionMode.BLUETOOTH_4) {
            modeManager.stop(modeManager.getMode());
        }

        try {
            // Unregistering throws if the receiver is no longer registered; that is ignored so the
            // volume restore and release below still run.
            this.context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            // no need to handle exception
        }
        AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        // From here on every method that calls checkNotReleased, including a second
        // stopCurrentMode, throws IllegalStateException.
        headsetReceiver = null;

        if (ControllerState.active) {
            ControllerState.release();
        }
    }

    /**
     * Check whether BBDeviceController is available.
     * 
     * @return <li>true: available</li> <li>false: not available</li>
     * @see #startAudio
     * @see #startAudio(Hashtable)
     */
    public final boolean isModeActive() {
        // In AUDIO the answer comes from the headset receiver's devicePresent flag; the Bluetooth
        // and serial modes count as active as soon as they are the mode, and NONE gives false.
        checkNotReleased();
        if (modeManager.getMode() == ConnectionMode.AUDIO) {
            return headsetReceiver.devicePresent;
        } else if(modeManager.getMode() == ConnectionMode.BLUETOOTH_2) {
            return true;
        } else if(modeManager.getMode() == ConnectionMode.BLUETOOTH_4) {
            return true;
        } else if(modeManager.getMode() == ConnectionMode.SERIAL) {
            return true;
        } else {
            return false;
        }
    }
}
