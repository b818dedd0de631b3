package com.bbpos.comm;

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
import com.bbpos.bluetooth.BluetoothVersion;
import com.bbpos.bluetooth.CurrencyCode;
import com.bbpos.bluetooth.OnlineFlag;
import com.bbpos.bluetooth.TransactionKind;
import com.bbpos.bluetooth.WisePadController;
import com.bbpos.emvswipe.EmvSwipeController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public final class DeviceController {
	/**
	 * Bound to the looper of the thread that runs the constructor; every callback task and volume
	 * retry is posted here.
	 */
	Handler mainHandler;
	/**
	 * Static, so one audio swipe device is shared by all instances; shutdownAudio and stopAudio
	 * stop it, release it and set it back to null.
	 */
	private static EmvSwipeController emvSwipeDevice;
	private static PosListener posListener;
	private static SerialPortListener serialPortListener;
	PosController channelManager;
	private HeadsetPlugReceiver headsetReceiver;
	BluetoothScanner bluetoothManager;
	private SerialService serialService;
	private static SerialPortDriver serialPortDriver;
	private static PosDriver posDriver;
	/**
	 * When true, the next handleCancel call consumes it and cancels the swipe device directly
	 * instead of notifying the listener.
	 */
	protected static boolean cancelPending;
	/**
	 * Holds an amount that notifyAmount received before the swipe device existed; readCardData
	 * resets it to 0.
	 */
	protected static double pendingAmount;
	DeviceControllerListener callback;
	/**
	 * Last value given to setHeadsetPlugged, used to detect the false-to-true change.
	 */
	boolean headsetPlugged;
	/**
	 * Music-stream volume read in the constructor, written back by shutdown.
	 */
	private int originalVolume;

	static {
		DeviceController.serialPortDriver = null;
		DeviceController.posDriver = null;
		DeviceController.cancelPending = false;
		DeviceController.pendingAmount = 0.0;
	}

	/**
	 * Handler() binds to the calling thread's looper, so the calling thread needs one. initSession
	 * must stay last: it calls ensureNotDeleted, which throws until headsetReceiver has been
	 * assigned.
	 */
	public DeviceController(final Context appContext, final DeviceControllerListener callback) {
		this.mainHandler = null;
		this.originalVolume = 0;
		this.headsetPlugged = false;
		this.mainHandler = new Handler();
		this.appContext = appContext.getApplicationContext();
		this.callback = callback;
		this.channelManager = new PosController(this);
		this.bluetoothManager = new BluetoothScanner(appContext, this);
		this.serialService = new SerialService(this);
		AudioSession.controller = this;
		// Stream 3 is AudioManager.STREAM_MUSIC, and "audio" is the AUDIO_SERVICE name.
		this.originalVolume = ((AudioManager) this.appContext.getSystemService("audio")).getStreamVolume(3);
		final IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		this.headsetReceiver = new HeadsetPlugReceiver(this, (byte) 0);
		this.appContext.registerReceiver(this.headsetReceiver, intentFilter);
		this.initSession();
	}

	/**
	 * A null headsetReceiver marks a controller that shutdown has already run on; only shutdown
	 * sets it to null.
	 */
	private void ensureNotDeleted() {
		if (this.headsetReceiver == null) {
			throw new IllegalStateException(
					"BBDeviceController has been deleted already");
		}
	}

	/**
	 * Sets the music-stream volume that audio-jack communication uses. The choice depends on the
	 * AudioSession flags and on Build.MODEL. In the default branch, a maximum of 15 with
	 * volumeOffset 2 gives a target of 13.
	 */
	final void applyVolume() {
		final AudioManager audioManager = (AudioManager) this.appContext.getSystemService("audio");
		// On this model the stream is muted first, before any of the branches below run.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(3, 0, 0);
		}
		if (AudioSession.delayedVolume) {
			// With delayedVolume set, the volume is left to DelayedVolumeTask, which runs 300 ms
			// later on mainHandler.
			this.mainHandler.postDelayed(new DelayedVolumeTask(this, audioManager), (long) 300);
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			// This model gets volume 0 instead of near-maximum, and a retry is posted if the
			// read-back is not 0.
			audioManager.setStreamVolume(3, 0, 0);
			if (audioManager.getStreamVolume(3) != 0) {
				this.mainHandler.post(new MuteVolumeRetryTask(this, audioManager));
			}
		} else {
			audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - AudioSession.volumeOffset, 0);
			// Retry on the main thread if the device did not accept the volume
			if (audioManager.getStreamVolume(3) != audioManager.getStreamMaxVolume(3) - AudioSession.volumeOffset) {
				this.mainHandler.post(new VolumeRetryTask(this, audioManager));
			}
		}
	}

	/**
	 * Application context taken in the constructor, so the controller holds no reference to an
	 * activity.
	 */
	Context appContext;

	/**
	 * Posts the bytes to the main thread and then blocks the caller. It must not run on
	 * mainHandler's thread: the posted task could never run and the wait loop would not end.
	 */
	protected final void sendBytes(final byte[] array) {
		final SendRequest request = new SendRequest(this);
		this.mainHandler.post(
				new SendBytesTask(this, request, array));
		// Block until the audio device exists and the request has been handled
		while (DeviceController.emvSwipeDevice == null || !request.done) {
			try {
				// Polls every 10 ms. An interrupt is printed and the loop keeps waiting.
				Thread.sleep(10L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		try {
			// Fixed 500 ms pause after the request is done, before the caller goes on.
			Thread.sleep(500L);
		} catch (InterruptedException ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * While set, public commands go to this WisePadController instead of channelManager; the
	 * disconnect methods clear it when its connection mode matches.
	 */
	protected static WisePadController activeDevice;

	/**
	 * Blocks like sendBytes until InitActiveDeviceTask has set activeDevice, so it must not be
	 * called on mainHandler's thread either.
	 */
	protected final void initActiveDevice() {
		this.mainHandler.post(
				new InitActiveDeviceTask(this));
		while (DeviceController.activeDevice == null) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected final Context getContext() {
		return this.appContext;
	}

	/**
	 * openChannel takes ten arguments; each connect method fills only the slots for its own link
	 * type and leaves the others null or false.
	 */
	protected final void connectSerial(final InputStream inputStream, final OutputStream outputStream) {
		this.channelManager.openChannel(CommLinkType.SERIAL, null, null, null,
				null, false, null, null, inputStream, outputStream);
	}

	protected final void connectBluetoothSocket(final BluetoothSocket bluetoothSocket, final boolean b) {
		this.channelManager.openChannel(CommLinkType.BLUETOOTH_2, bluetoothSocket,
				null, null, null, false, null, null, null, null);
	}

	/**
	 * Accepted only while no link is open; in any other mode the error is reported asynchronously
	 * through notifyErrorCode.
	 */
	public final void connectBluetooth(final BluetoothDevice bluetoothDevice, final BluetoothSocket bluetoothSocket) {
		this.ensureNotDeleted();
		if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			this.bluetoothManager.connectClassic(bluetoothDevice, bluetoothSocket);
		} else {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected final void connectBleGatt(final BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic bluetoothGattCharacteristic, final BleCallback bleCallback, final boolean b, final Object o) {
		this.channelManager.openChannel(CommLinkType.BLUETOOTH_4,
				null, bluetoothGatt, bluetoothGattCharacteristic, bleCallback, false, o,
				null, null, null);
	}

	/**
	 * Drops the classic link in bluetoothManager first, then closes the BLUETOOTH_2 channel in
	 * channelManager.
	 */
	public final void startBluetooth() {
		this.ensureNotDeleted();
		this.bluetoothManager.disconnectClassic();
		this.channelManager.closeChannel(CommLinkType.BLUETOOTH_2);
	}

	protected final void dispatchList(final List list) {
		this.mainHandler.post(
				new DispatchListTask(this, list));
	}

	public final void startBle(final BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic bluetoothGattCharacteristic,
			final BleCallback bleCallback, final Object o) {
		this.ensureNotDeleted();
		if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			this.bluetoothManager.connectBle(bluetoothGatt,
					bluetoothGattCharacteristic, bleCallback, o);
		} else {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * linkActive is cleared at once, before the posted task reaches the listener, so channel code
	 * sees the link down right away.
	 */
	protected final void notifyDisconnected() {
		PosController.linkActive = false;
		this.mainHandler.post(
				new DisconnectedTask(this));
	}

	/**
	 * Same order as startBluetooth, but for the LE link and the BLUETOOTH_4 channel.
	 */
	public final void startBluetoothLe() {
		this.ensureNotDeleted();
		this.bluetoothManager.disconnectBle();
		this.channelManager.closeChannel(CommLinkType.BLUETOOTH_4);
	}

	/**
	 * The OTA call is wrapped in catch Throwable, so any failure there, including a missing class,
	 * is ignored and the disconnect goes on.
	 */
	protected final void disconnectBluetooth2() {
		try {
			BBDeviceOTAController.getInstance(null, null)
					.internalFunction1(true, "");
		} catch (Throwable t) {
		}
		// activeDevice is dropped only if it is on classic Bluetooth; a device on LE is left to
		// disconnectBluetooth4.
		if (DeviceController.activeDevice != null && WisePadController.getConnectionMode() == BluetoothVersion.BLUETOOTH_2) {
			DeviceController.activeDevice.disconnectBluetooth();
			DeviceController.activeDevice = null;
		}
		this.mainHandler.post(
				new Bluetooth2DisconnectedTask(this));
	}

	/**
	 * Clears linkActive synchronously, like notifyDisconnected, and then posts the serial reset
	 * event.
	 */
	protected final void resetSerialState() {
		PosController.linkActive = false;
		this.mainHandler.post(
				new SerialResetTask(this));
	}

	/**
	 * Mirror of disconnectBluetooth2 for a device connected over Bluetooth LE.
	 */
	protected final void disconnectBluetooth4() {
		try {
			BBDeviceOTAController.getInstance(null, null)
					.internalFunction1(true, "");
		} catch (Throwable t) {
		}
		if (DeviceController.activeDevice != null && WisePadController.getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
			DeviceController.activeDevice.disconnectBluetoothLe();
			DeviceController.activeDevice = null;
		}
		this.mainHandler.post(
				new Bluetooth4DisconnectedTask(this));
	}

	/**
	 * The notify methods from here on only post a task, so they return at once and may be called
	 * from any thread.
	 */
	protected final void notifyReady() {
		this.mainHandler.post(
				new ReadyTask(this));
	}

	protected final void notifyBusy() {
		this.mainHandler.post(
				new BusyTask(this));
	}

	protected final void notifyCardMode(final CardEntryMode cardEntryMode) {
		this.mainHandler.post(
				new CardModeTask(this, cardEntryMode));
	}

	protected final void notifyPowerOn() {
		this.mainHandler.post(
				new PowerOnTask(this));
	}

	protected final void notifyInitDone() {
		this.mainHandler.post(
				new InitDoneTask(this));
	}

	protected final void notifyUpdated() {
		this.mainHandler.post(
				new UpdatedTask(this));
	}

	protected final void notifyReset() {
		this.mainHandler.post(
				new ResetTask(this));
	}

	protected final void notifyPaused() {
		this.mainHandler.post(
				new PausedTask(this));
	}

	protected final void notifyInfo(final DisplayMessage displayMessage) {
		this.mainHandler.post(
				new InfoTask(this, displayMessage));
	}

	protected final void notifyIntValue(final int n) {
		this.mainHandler.post(
				new IntValueTask(this, n));
	}

	protected final void notifyComplete() {
		this.mainHandler.post(
				new CompleteTask(this));
	}

	protected final void notifyStringValue(final String s) {
		this.mainHandler.post(
				new StringValueTask(this, s));
	}

	protected final void notifyResult(final InputMethod inputMethod) {
		this.mainHandler.post(
				new ResultTask(this, inputMethod));
	}

	public final void notifyIntBool(final int n, final boolean b) {
		this.mainHandler.post(
				new IntBoolTask(this, n, b));
	}

	protected final void notifyListFlag(final List list, final boolean b) {
		this.mainHandler.post(
				new ListFlagTask(this, list, b));
	}

	protected final void notifyCleared() {
		this.mainHandler.post(
				new ClearedTask(this));
	}

	protected final void notifyFinished() {
		this.mainHandler.post(
				new FinishedTask(this));
	}

	protected final void notifyMessage(final String s) {
		this.mainHandler.post(
				new MessageTask(this, s));
	}

	protected final void notifyTable(final Hashtable hashtable) {
		this.mainHandler.post(
				new TableTask(this, hashtable));
	}

	protected final void notifyFlag(final boolean b) {
		this.mainHandler.post(
				new FlagTask(this, b));
	}

	protected final void notifyFlagTable(final boolean b, final Hashtable hashtable) {
		this.mainHandler.post(
				new FlagTableTask(this, b, hashtable));
	}

	protected final void notifyText(final String s) {
		this.mainHandler.post(
				new TextTask(this, s));
	}

	protected final void notifyEnabled(final boolean b) {
		this.mainHandler.post(
				new EnabledTask(this, b));
	}

	protected final void notifyStatus(final DeviceStatus deviceStatus) {
		this.mainHandler.post(
				new StatusTask(this, deviceStatus));
	}

	protected final void notifyListSent(final List list) {
		this.mainHandler.post(
				new ListSentTask(this, list));
	}

	protected final void notifyAlert(final String s) {
		this.mainHandler.post(
				new AlertTask(this, s));
	}

	protected final void notifyTypeTable(final CardResult cardResult, final Hashtable hashtable) {
		this.mainHandler.post(
				new TypeTableTask(this, cardResult, hashtable));
	}

	protected final void notifyDataTable(final Hashtable hashtable) {
		this.mainHandler.post(
				new DataTableTask(this, hashtable));
	}

	protected final void notifyState(final boolean b) {
		this.mainHandler.post(
				new StateTask(this, b));
	}

	protected final void notifyFlagText(final boolean b, final String s) {
		this.mainHandler.post(
				new FlagTextTask(this, b, s));
	}

	protected final void notifyFlagMessage(final boolean b, final String s) {
		this.mainHandler.post(
				new FlagMessageTask(this, b, s));
	}

	protected final void notifyError(final String s) {
		this.mainHandler.post(
				new ErrorTask(this, s));
	}

	protected final void notifyArray(final String[] array) {
		this.mainHandler.post(
				new ArrayTask(this, array));
	}

	protected final void notifyLabel(final String s) {
		this.mainHandler.post(
				new LabelTask(this, s));
	}

	protected final void notifyMap(final Hashtable hashtable) {
		this.mainHandler.post(
				new MapTask(this, hashtable));
	}

	protected final void notifyArrayCopy(final String[] array) {
		this.mainHandler.post(
				new ArrayCopyTask(this, array));
	}

	protected final void notifyActive(final boolean b) {
		this.mainHandler.post(
				new ActiveTask(this, b));
	}

	protected final void notifyMode(final boolean b) {
		this.mainHandler.post(
				new ModeTask(this, b));
	}

	protected final void notifyFlagMap(final boolean b, final Hashtable hashtable) {
		this.mainHandler.post(
				new FlagMapTask(this, b, hashtable));
	}

	protected final void notifyMapAlt(final Hashtable hashtable) {
		this.mainHandler.post(
				new MapAltTask(this, hashtable));
	}

	protected final void notifyRefresh() {
		this.mainHandler.post(
				new RefreshTask(this));
	}

	protected final void notifyResponse(final Hashtable hashtable) {
		this.mainHandler.post(
				new ResponseTask(this, hashtable));
	}

	protected final void notifyTypeText(final CardResult cardResult, final String s) {
		this.mainHandler.post(
				new TypeTextTask(this, cardResult, s));
	}

	protected final void notifyKindText(final AmountEntryResult amountEntryResult, final String s) {
		this.mainHandler.post(
				new KindTextTask(this, amountEntryResult, s));
	}

	protected final void notifyKindMap(final PinEntryResult pinEntryResult, final Hashtable hashtable) {
		this.mainHandler.post(
				new KindMapTask(this, pinEntryResult, hashtable));
	}

	protected final void notifyConnected(final boolean b) {
		this.mainHandler.post(
				new ConnectedTask(this, b));
	}

	protected final void notifyConnectedMap(final boolean b, final Hashtable hashtable) {
		this.mainHandler.post(
				new ConnectedMapTask(this, b, hashtable));
	}

	protected final void notifyEvent(final PrinterResult printerResult) {
		this.mainHandler.post(
				new EventTask(this, printerResult));
	}

	protected final void notifyCodeText(final StatusCode statusCode, final String s) {
		this.mainHandler.post(
				new CodeTextTask(this, statusCode, s));
	}

	protected final void notifyOutput(final String s) {
		this.mainHandler.post(
				new OutputTask(this, s));
	}

	protected final void notifyOption(final TransactionResult transactionResult) {
		this.mainHandler.post(
				new OptionTask(this, transactionResult));
	}

	protected final void notifyEnabledFlag(final boolean b) {
		this.mainHandler.post(
				new EnabledFlagTask(this, b));
	}

	protected final void notifyCode(final StatusCode statusCode) {
		this.mainHandler.post(
				new CodeTask(this, statusCode));
	}

	protected final void notifyParams(final Hashtable hashtable) {
		this.mainHandler.post(
				new ParamsTask(this, hashtable));
	}

	protected final void notifyPayload(final String s) {
		this.mainHandler.post(
				new PayloadTask(this, s));
	}

	protected final void notifyFlagLabel(final boolean b, final String s) {
		this.mainHandler.post(
				new FlagLabelTask(this, b, s));
	}

	/**
	 * Chooses between two paths: a pending cancel stops the swipe device directly and posts
	 * nothing, else the listener receives the result. It relies on emvSwipeDevice being set
	 * whenever cancelPending is true.
	 */
	protected final void handleCancel(final PendingResult result) {
		if (DeviceController.cancelPending) {
			DeviceController.cancelPending = false;
			DeviceController.emvSwipeDevice.cancel();
		} else {
			this.mainHandler.post(
					new CancelTask(this, result));
		}
	}

	/**
	 * The amount is kept in pendingAmount only when the swipe device is not yet created; the
	 * listener is told in both cases.
	 */
	protected final void notifyAmount(final double n) {
		if (DeviceController.emvSwipeDevice == null) {
			DeviceController.pendingAmount = n;
		}
		this.mainHandler.post(
				new AmountTask(this, n));
	}

	protected final void notifyStopped() {
		this.mainHandler.post(
				new StoppedTask(this));
	}

	protected final void notifyAborted() {
		this.mainHandler.post(
				new AbortedTask(this));
	}

	protected final void notifyData(final BatteryLevel batteryLevel) {
		this.mainHandler.post(
				new DataTask(this, batteryLevel));
	}

	protected final void notifyFinishedAll() {
		this.mainHandler.post(
				new FinishedAllTask(this));
	}

	/**
	 * commandPending is cleared before posting, so the next command can be issued before the
	 * listener runs.
	 */
	protected final void notifyDone(final boolean batteryChargable) {
		PosController.commandPending = false;
		this.mainHandler.post(
				new DoneTask(this, batteryChargable));
	}

	/**
	 * Clears both PosController flags, ending the pending command and the active link together.
	 */
	protected final void notifyReleased() {
		PosController.commandPending = false;
		PosController.linkActive = false;
		this.mainHandler.post(
				new ReleasedTask(this));
	}

	/**
	 * Ends the OTA session, then tears down the swipe device. If the link was audio, it closes the
	 * channel and calls startAudio, which reopens audio only if the close left the mode at NONE.
	 * The listener is notified last.
	 */
	protected final void shutdownAudio() {
		try {
			BBDeviceOTAController.getInstance(null, null)
					.internalFunction1(true, "");
		} catch (Throwable t) {
		}
		PosController.commandPending = false;
		if (DeviceController.emvSwipeDevice != null) {
			DeviceController.emvSwipeDevice.stop();
			DeviceController.emvSwipeDevice.release();
			DeviceController.emvSwipeDevice = null;
			if (this.getCurrentMode() == CommLinkType.AUDIO) {
				this.channelManager.closeChannel(CommLinkType.AUDIO);
				this.startAudio();
			}
		}
		this.mainHandler.post(
				new AudioShutdownTask(this));
	}

	/**
	 * Before posting, the error code selects the OTA message: communication, CRC, busy,
	 * invalid-input, waiting and unknown errors send an empty message; unsupported-command errors
	 * send the "cannot support OTA" text; TIMEOUT sends "Device timeout". Any other code skips the
	 * OTA call. For example, TIMEOUT matches only the third test. commandPending is cleared in
	 * every case.
	 */
	protected final void notifyErrorCode(final CommandError commandError, final String s) {
		if (commandError == CommandError.COMM_ERROR || commandError == CommandError.CRC_ERROR
				|| commandError == CommandError.DEVICE_BUSY || commandError == CommandError.INPUT_INVALID
				|| commandError == CommandError.WAITING_FOR_DEVICE || commandError == CommandError.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null)
						.internalFunction1(true, "");
			} catch (Throwable thrown) {
			}
		}
		if (commandError == CommandError.CMD_NOT_AVAILABLE || commandError == CommandError.CMD_NOT_SUPPORT
				|| commandError == CommandError.FIRMWARE_NOT_SUPPORTED) {
			try {
				BBDeviceOTAController.getInstance(null, null)
						.internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable thrown2) {
			}
		}
		if (commandError == CommandError.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null)
						.internalFunction1(true, "Device timeout");
			} catch (Throwable thrown3) {
			}
		}
		PosController.commandPending = false;
		this.mainHandler.post(
				new ErrorCodeTask(this, commandError, s));
	}

	protected final void notifyWarning() {
		this.mainHandler.post(
				new WarningTask(this));
	}

	protected final void notifyHint(final String s) {
		this.mainHandler.post(
				new HintTask(this, s));
	}

	protected final void notifyTypeMessage(final MessageType messageType, final String s) {
		this.mainHandler.post(
				new TypeMessageTask(this, messageType, s));
	}

	protected final void notifyTypeSubtypeMessage(final MessageType messageType, final MessageSubtype messageSubtype, final String s) {
		this.mainHandler.post(
				new TypeSubtypeMessageTask(this, messageType, messageSubtype, s));
	}

	protected final void notifyTypeFlag(final MessageType messageType, final boolean b) {
		this.mainHandler.post(
				new TypeFlagTask(this, messageType, b));
	}

	/**
	 * With activeDevice set, the call goes to its readCardData and returns before the deletion
	 * check; otherwise channelManager cancels.
	 */
	public final void cancelTransaction() {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.readCardData();
			return;
		}
		this.ensureNotDeleted();
		this.channelManager.cancelTransaction();
	}

	public final void stopTransaction() {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.cancelOperation();
			return;
		}
		this.ensureNotDeleted();
		this.channelManager.stopTransaction();
	}

	/**
	 * For activeDevice, the checkCardMode entry is replaced in the caller's table with the
	 * matching com.bbpos.bluetooth value. A value that is missing, and so fails instanceof, is
	 * reported as INPUT_INVALID. An enum value outside the four cases is stored as null.
	 */
	public final void startCardCheck(final Hashtable hashtable) {
		if (DeviceController.activeDevice != null) {
			final Object mode = hashtable.get("checkCardMode");
			if (mode instanceof CardEntryMode) {
				final CardEntryMode cardEntryMode = (CardEntryMode) mode;
				com.bbpos.bluetooth.CardEntryMode checkCardMode = null;
				if (cardEntryMode != null) {
					switch (cardEntryMode) {
					case SWIPE: {
						checkCardMode = com.bbpos.bluetooth.CardEntryMode.SWIPE;
						break;
					}
					case INSERT: {
						checkCardMode = com.bbpos.bluetooth.CardEntryMode.INSERT;
						break;
					}
					case TAP: {
						checkCardMode = com.bbpos.bluetooth.CardEntryMode.TAP;
						break;
					}
					case SWIPE_OR_INSERT: {
						checkCardMode = com.bbpos.bluetooth.CardEntryMode.SWIPE_OR_INSERT;
						break;
					}
					}
				}
				hashtable.put("checkCardMode", checkCardMode);
				DeviceController.activeDevice.checkCard();
				return;
			}
			this.notifyErrorCode(CommandError.INPUT_INVALID, "");
		} else {
			this.ensureNotDeleted();
			this.channelManager.startCardCheck(hashtable);
		}
	}

	/**
	 * Parsing is delegated to PosListener.parseResponse.
	 */
	public static Hashtable parseHashtable(final String s) {
		return PosListener.parseResponse(s);
	}

	/**
	 * For activeDevice the "data" key must be present and hold a String. A cast failure or an
	 * exception from sendEncryptedData falls through to INPUT_INVALID, as does a missing key; for
	 * example an Integer value gives INPUT_INVALID.
	 */
	public final void sendDataString(final Hashtable hashtable) {
		if (DeviceController.activeDevice != null) {
			if (hashtable.containsKey("data")) {
				try {
					DeviceController.activeDevice.sendEncryptedData((String) hashtable.get("data"));
					return;
				} catch (Exception ex) {
				}
			}
			this.notifyErrorCode(CommandError.INPUT_INVALID, "");
		} else {
			this.ensureNotDeleted();
			this.channelManager.sendDataString(hashtable);
		}
	}

	/**
	 * The following setters and commands keep the same two-way routing: activeDevice gets the call
	 * named in its branch, else channelManager after the deletion check.
	 */
	public final void resetDevice() {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.startLocalKey();
		} else {
			this.ensureNotDeleted();
			this.channelManager.resetDevice();
		}
	}

	/**
	 * With activeDevice set, this and setEmvConfig and readCardData only report CMD_NOT_SUPPORT.
	 */
	public final void handleUnsupported() {
		if (DeviceController.activeDevice != null) {
			this.notifyErrorCode(CommandError.CMD_NOT_SUPPORT, "");
		} else {
			this.ensureNotDeleted();
			this.channelManager.handleUnsupported();
		}
	}

	public static String getVersion() {
		return "1.0.0-beta89";
	}

	public final void initSession() {
		this.ensureNotDeleted();
		this.channelManager.initSession();
	}

	public final void setVolume(final int action) {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.selectItem(action);
		} else {
			this.ensureNotDeleted();
			this.channelManager.setVolume(action);
		}
	}

	public final void setOption(final boolean led) {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.setLed(led);
		} else {
			this.ensureNotDeleted();
			this.channelManager.setOption(led);
		}
	}

	public final void setText(final String data) {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.sendData(data);
		} else {
			this.ensureNotDeleted();
			this.channelManager.setText(data);
		}
	}

	public final void setStringData(final String data) {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.sendPinBlock(data);
		} else {
			this.ensureNotDeleted();
			this.channelManager.setStringData(data);
		}
	}

	public final void setFlagValue(final boolean backlight) {
		if (DeviceController.activeDevice != null) {
			DeviceController.activeDevice.setBacklight(backlight);
		} else {
			this.ensureNotDeleted();
			this.channelManager.setFlagValue(backlight);
		}
	}

	/**
	 * The activeDevice path builds its arguments from the table. The amounts are joined onto an
	 * empty string, so 12.5 becomes "12.5" and a missing key becomes the text "null". A
	 * transactionType outside the seven cases leaves paymentKind null. A wrong type in any cast,
	 * or a converter exception, reports INPUT_INVALID and returns false. Otherwise the result of
	 * startPayment is returned.
	 */
	public final boolean startTransaction(final Hashtable hashtable) {
		if (DeviceController.activeDevice != null) {
			String currencyCode = null;
			String transactionAmount = null;
			String paymentAmount = null;
			TransactionKind paymentKind = null;
			CurrencyCode[] convertCharacters = null;
			try {
				paymentAmount = "" + hashtable.get("amount");
				transactionAmount = "" + hashtable.get("cashbackAmount");
				currencyCode = (String) hashtable.get("currencyCode");
				final TransactionType transactionType = (TransactionType) hashtable.get("transactionType");
				paymentKind = null;
				if (transactionType != null) {
					switch (transactionType) {
					case GOODS: {
						paymentKind = TransactionKind.GOODS;
						break;
					}
					case SERVICES: {
						paymentKind = TransactionKind.SERVICES;
						break;
					}
					case CASHBACK: {
						paymentKind = TransactionKind.CASHBACK;
						break;
					}
					case INQUIRY: {
						paymentKind = TransactionKind.INQUIRY;
						break;
					}
					case TRANSFER: {
						paymentKind = TransactionKind.TRANSFER;
						break;
					}
					case PAYMENT: {
						paymentKind = TransactionKind.PAYMENT;
						break;
					}
					case REFUND: {
						paymentKind = TransactionKind.REFUND;
						break;
					}
					}
				}
				final CurrencyCharacter[] currencyCharacters = (CurrencyCharacter[]) hashtable.get("currencyCharacters");
				convertCharacters = EnumConverter.convertCharacters(currencyCharacters);
			} catch (Exception ex) {
				this.notifyErrorCode(CommandError.INPUT_INVALID, "");
				return false;
			}
			return DeviceController.activeDevice.startPayment(paymentAmount, transactionAmount,
					currencyCode, paymentKind, convertCharacters);
		}
		this.ensureNotDeleted();
		return this.channelManager.startTransaction(hashtable);
	}

	/**
	 * The language is set through a static method on PosController, so it applies to every
	 * instance.
	 */
	public final void setLanguage(final String s) {
		this.ensureNotDeleted();
		PosController.setLanguage(s);
	}

	public final void readCardData() {
		if (DeviceController.activeDevice != null) {
			this.notifyErrorCode(CommandError.CMD_NOT_SUPPORT, "");
		} else {
			this.ensureNotDeleted();
			// Clears any amount left from an earlier notifyAmount before the new read starts.
			DeviceController.pendingAmount = 0.0;
			this.channelManager.readCardData();
		}
	}

	/**
	 * Like startCardCheck, the emvOption value in the caller's table is converted in place to
	 * OnlineFlag, and the same table is then passed to activeDevice.startEmv. A non-EmvOption
	 * value reports INPUT_INVALID.
	 */
	public final void startEmv(final Hashtable hashtable) {
		if (DeviceController.activeDevice != null) {
			final Object value = hashtable.get("emvOption");
			if (value instanceof EmvOption) {
				final EmvOption option = (EmvOption) value;
				OnlineFlag emvOption = null;
				if (option != null) {
					switch (option) {
					case START: {
						emvOption = OnlineFlag.START;
						break;
					}
					case START_WITH_FORCE_ONLINE: {
						emvOption = OnlineFlag.START_WITH_FORCE_ONLINE;
						break;
					}
					}
				}
				hashtable.put("emvOption", emvOption);
				DeviceController.activeDevice.startEmv(hashtable);
				return;
			}
			this.notifyErrorCode(CommandError.INPUT_INVALID, "");
		} else {
			this.ensureNotDeleted();
			this.channelManager.startEmv(hashtable);
		}
	}

	public final void setEmvConfig(final Hashtable hashtable) {
		if (DeviceController.activeDevice != null) {
			this.notifyErrorCode(CommandError.CMD_NOT_SUPPORT, "");
		} else {
			this.ensureNotDeleted();
			this.channelManager.setEmvConfig(hashtable);
		}
	}

	/**
	 * Opens audio only from NONE, and applies the volume only if isReady sees the reader on the
	 * headset receiver. If audio is already open, nothing happens; any other mode is an error. An
	 * exception from openChannel becomes FAIL_TO_START_AUDIO.
	 */
	public final void startAudio() {
		this.ensureNotDeleted();
		if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			try {
				this.channelManager.openChannel(CommLinkType.AUDIO, null, null, null,
						null, false, null, null, null, null);
				if (this.isReady()) {
					this.applyVolume();
				}
			} catch (Exception ex) {
				this.notifyErrorCode(CommandError.FAIL_TO_START_AUDIO, "");
			}
		} else if (this.channelManager.getCurrentMode() != CommLinkType.AUDIO) {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Same mode rules as startAudio, but the table goes in openChannel's eighth slot and the
	 * volume is not applied here.
	 */
	public final void startAudioWithParams(final Hashtable hashtable) {
		this.ensureNotDeleted();
		if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			try {
				this.channelManager.openChannel(CommLinkType.AUDIO, null, null, null,
						null, false, null, hashtable, null, null);
			} catch (Exception ex) {
				this.notifyErrorCode(CommandError.FAIL_TO_START_AUDIO, "");
			}
		} else if (this.channelManager.getCurrentMode() != CommLinkType.AUDIO) {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * The swipe device is released before the channel closes, and AudioSession is stopped last.
	 * From NONE this reports an error; in a Bluetooth or serial mode it does nothing.
	 */
	public final void stopAudio() {
		this.ensureNotDeleted();
		if (this.channelManager.getCurrentMode() == CommLinkType.AUDIO) {
			if (DeviceController.emvSwipeDevice != null) {
				DeviceController.emvSwipeDevice.stop();
				DeviceController.emvSwipeDevice.release();
				DeviceController.emvSwipeDevice = null;
			}
			this.channelManager.closeChannel(CommLinkType.AUDIO);
			if (AudioSession.active) {
				AudioSession.stop();
			}
		} else if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Loads "serial_port" and then "pos"; if either is missing, its NOT_FOUND status is returned
	 * and nothing else runs. The two drivers are created once and kept in static fields. Both
	 * checkLibrary results must equal 1 for OK, and the serial driver is tested first, so when
	 * both fail the result is SERIAL_PORT_LIB_ERROR.
	 */
	private SerialLibraryStatus loadNativeLibraries() {
		try {
			System.loadLibrary("serial_port");
		} catch (UnsatisfiedLinkError unsatisfiedLinkError) {
			return SerialLibraryStatus.SERIAL_PORT_LIB_NOT_FOUND;
		}
		try {
			System.loadLibrary("pos");
		} catch (UnsatisfiedLinkError unsatisfiedLinkError2) {
			return SerialLibraryStatus.POS_LIB_NOT_FOUND;
		}
		if (DeviceController.serialPortDriver == null) {
			DeviceController.serialPortListener = new SerialPortListener(this);
			DeviceController.serialPortDriver = new SerialPortDriver(this.appContext,
					DeviceController.serialPortListener);
		}
		if (DeviceController.posDriver == null) {
			DeviceController.posListener = new PosListener(this);
			DeviceController.posDriver = new PosDriver(this.appContext,
					DeviceController.posListener);
		}
		final int c = DeviceController.serialPortDriver.checkLibrary();
		final int g = DeviceController.posDriver.checkLibrary();
		if (c == 1 && g == 1) {
			return SerialLibraryStatus.OK;
		}
		if (c != 1) {
			return SerialLibraryStatus.SERIAL_PORT_LIB_ERROR;
		}
		return SerialLibraryStatus.POS_LIB_ERROR;
	}

	/**
	 * The library check runs before the mode check, so missing libraries report
	 * FAIL_TO_START_SERIAL even when another link is open. The startup steps run in a fixed order:
	 * service, port open, pos open, configure, activate, reader, polling. An exception at any step
	 * reports FAIL_TO_START_SERIAL.
	 */
	public final void startSerial() {
		this.ensureNotDeleted();
		if (this.loadNativeLibraries() != SerialLibraryStatus.OK) {
			this.notifyErrorCode(CommandError.FAIL_TO_START_SERIAL, "");
			return;
		}
		if (this.channelManager.getCurrentMode() == CommLinkType.NONE) {
			try {
				if (DeviceController.serialPortDriver == null) {
					DeviceController.serialPortListener = new SerialPortListener(this);
					DeviceController.serialPortDriver = new SerialPortDriver(this.appContext,
							DeviceController.serialPortListener);
				}
				if (DeviceController.posDriver == null) {
					DeviceController.posListener = new PosListener(this);
					DeviceController.posDriver = new PosDriver(this.appContext,
							DeviceController.posListener);
				}
				this.serialService.start();
				DeviceController.serialPortDriver.open();
				DeviceController.posDriver.open();
				DeviceController.posDriver.configure();
				DeviceController.posDriver.activate();
				DeviceController.posDriver.startReader();
				DeviceController.posDriver.startPolling();
			} catch (Exception ex) {
				this.notifyErrorCode(CommandError.FAIL_TO_START_SERIAL, "");
			}
		} else {
			this.notifyErrorCode(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * The service and drivers are closed only when the library check returns OK, which may create
	 * the drivers if they are absent. The SERIAL channel is closed in every case.
	 */
	public final void stopSerial() {
		this.ensureNotDeleted();
		if (this.loadNativeLibraries() == SerialLibraryStatus.OK) {
			this.serialService.stop();
			DeviceController.serialPortDriver.close();
			DeviceController.posDriver.close();
		}
		this.channelManager.closeChannel(CommLinkType.SERIAL);
	}

	/**
	 * Guarded like the commands, so it throws after shutdown; isReady and shutdown both call it.
	 */
	public final CommLinkType getCurrentMode() {
		this.ensureNotDeleted();
		return this.channelManager.getCurrentMode();
	}

	/**
	 * The volume is applied only on a change from false to true, and only if the receiver reports
	 * a microphone, a plugged state and an open audio link. For example, true followed by true
	 * applies it once. The new value is stored in every case.
	 */
	public final void setHeadsetPlugged(final boolean b) {
		this.ensureNotDeleted();
		if (this.headsetPlugged != b && b && this.headsetReceiver.hasMicrophone) {
			if (this.headsetReceiver.plugged
					&& this.getCurrentMode() != null && this.getCurrentMode() == CommLinkType.AUDIO) {
				this.applyVolume();
			}
		}
		this.headsetPlugged = b;
	}

	/**
	 * Closes the channel only for audio or Bluetooth links; a serial link stays open. An exception
	 * from unregisterReceiver is ignored so that the volume is still restored. Setting
	 * headsetReceiver to null marks the controller deleted, so a second call throws from
	 * getCurrentMode.
	 */
	public final void shutdown() {
		if (this.getCurrentMode() == CommLinkType.AUDIO
				|| this.getCurrentMode() == CommLinkType.BLUETOOTH_2
				|| this.getCurrentMode() == CommLinkType.BLUETOOTH_4) {
			this.channelManager.closeChannel(this.getCurrentMode());
		}
		try {
			this.appContext.unregisterReceiver(this.headsetReceiver);
		} catch (Exception ex) {
		}
		((AudioManager) this.appContext.getSystemService("audio")).setStreamVolume(3,
				this.originalVolume, 0);
		this.headsetReceiver = null;
		if (AudioSession.active) {
			AudioSession.stop();
		}
	}

	/**
	 * Audio readiness depends on the headset receiver detecting the reader; Bluetooth and serial
	 * modes count as ready as soon as the mode is set, and NONE returns false.
	 */
	public final boolean isReady() {
		this.ensureNotDeleted();
		if (this.getCurrentMode() == CommLinkType.AUDIO) {
			return HeadsetPlugReceiver.isDevicePresent(this.headsetReceiver);
		}
		if (this.getCurrentMode() == CommLinkType.BLUETOOTH_2) {
			return true;
		}
		if (this.getCurrentMode() == CommLinkType.BLUETOOTH_4) {
			return true;
		}
		if (this.getCurrentMode() == CommLinkType.SERIAL) {
			return true;
		}
		return false;
	}
}
