/*
 * Drives a card reader from Android by keeping every piece of connection and payment state in
 * static fields. Each public command either hands its arguments to a DeviceController when
 * firmwareMode is set, or builds a Packet that sendCommand routes to the link chosen by
 * connectionMode. Device replies come back through onPacketReceived for control packets and
 * through sendPacket for full packets, and both feed DeviceResponseHandler and the
 * BluetoothConnection. Every listener callback is wrapped in a small task object and posted to the
 * static Handler. getInstance must run first to build the link objects, and connectBluetooth or
 * connectBluetoothLe must then set the mode before any command can go out.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.comm.BleSession;
import com.bbpos.comm.DeviceController;
import com.bbpos.comm.TransactionType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Because all fields are static, the single instance is only a handle: every getInstance call
 * after the first shares the same state and changes only the listener.
 */
public class WisePadController {

	/**
	 * Android Context object.
	 */
	static Context context;

	/**
	 * Link kind that sendCommand and the packet handlers branch on. The constructor sets it to
	 * NONE, connectBluetooth and connectBluetoothLe set it from NONE, and disconnect,
	 * disconnectBluetooth and disconnectBluetoothLe set it back to NONE.
	 */
	private static BluetoothVersion connectionMode;
	/**
	 * Number of entries in the last menu passed to notifyMenuItems, used as the upper bound in
	 * selectItem. The static initializer sets it to -1, so selectItem rejects every index until a
	 * menu has arrived.
	 */
	private static int menuCount;
	/**
	 * Set to false at class load and whenever a full Packet is sent through sendCommand.
	 */
	private static boolean awaitingReply;
	/**
	 * Set by startTransaction when the device asks for transaction data before startPayment has
	 * stored a type. startPayment then calls sendTransaction directly instead of sending the 124
	 * request, and sendTransaction clears the flag.
	 */
	private static boolean pendingStart;
	/**
	 * Set by stopTransaction once its packet has been accepted. notifyStatusChecked reads it to
	 * choose NotifyStatusCheckedAltTask instead of NotifyStatusCheckedTask.
	 */
	private static boolean pendingVerify;
	/**
	 * amount, cashbackAmount, currencyCode and transactionType hold one validated payment between
	 * startPayment and sendTransaction. resetSession returns them to "0", "0", "" and null.
	 */
	private static String amount;
	private static String cashbackAmount;
	private static String currencyCode;
	private static TransactionKind transactionType;
	/**
	 * Optional one to three currency symbols. They are appended to the transaction message only
	 * when useCurrencyCharacters is also true.
	 */
	private static CurrencyCode currencyCharacters[];
	protected static boolean useCurrencyCharacters;
	/**
	 * Chosen once from Build.MODEL in the static initializer as 7350, 4000 or 2000, and read only
	 * to pick keyIndex.
	 */
	private static int amountLimit;
	/**
	 * Payload byte sent first in the 124, 122, -122 and 44 request packets. It is fixed at class
	 * load from the model lists.
	 */
	protected static byte keyIndex;
	/**
	 * Maps a four-character currency code string to a boxed Integer count of decimal places (0, 2
	 * or 3). startPayment rejects codes that are not in it, and sendTransaction falls back to 2
	 * for them.
	 */
	protected static final Hashtable currencyDecimals;

	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, and every
	 * notify and return method posts its task here.
	 */
	static Handler handler = new Handler();
	/**
	 * Replaced on every getInstance call, so tasks that read it after a later getInstance call
	 * reach the newest listener.
	 */
	protected static WisePadControllerListener listener;
	protected static WisePadController instance;

	/**
	 * Tracks the command whose reply is expected. Most requests call resetCommand on it before
	 * sending, and sendPacket compares incoming packet types against its current command.
	 */
	private static DeviceResponseHandler packetBuffer;
	/**
	 * Classic and BLE link used by sendCommand whenever the mode is BLUETOOTH_2 or BLUETOOTH_4.
	 */
	static BluetoothConnection linkController;
	/**
	 * True only after the most recent control packet was of type -16 or -14. It is cleared by
	 * every other incoming control packet and by every outgoing full Packet.
	 */
	protected static boolean armed = false;
	private static boolean armedFlag;
	/**
	 * When true, public commands call commandSender instead of building packets. disconnect and
	 * stopDevice clear it.
	 */
	protected static boolean firmwareMode = false;
	protected static boolean isDeviceConnected = false;
	protected static boolean isSessionActive = false;
	protected static byte dataBuffer[];

	/**
	 * Receives firmware-mode calls. reset sets it to null.
	 */
	protected static DeviceController commandSender;
	protected static final byte magic[] = { (byte) 0xcc, 0x6d, 0x61, 0x1d };
	protected static byte secondaryMagic[] = { 67, 66, 47, 78, 111, 80, 97 };

	/**
	 * Private so that getInstance is the only way to build the instance. HexConverter,
	 * DeviceResponseHandler and BluetoothConnection each receive this instance here. The mode
	 * starts at NONE, so sendCommand reports COMM_LINK_UNINITIALIZED until a connect call has
	 * succeeded.
	 */
	private WisePadController(Context context,
			WisePadControllerListener listener) {
		WisePadController.context = context;
		WisePadController.listener = listener;
		DebugLog.init();
		HexConverter.controller = this;
		packetBuffer = new DeviceResponseHandler(this);
		linkController = new BluetoothConnection(context, this);
		WisePadController.connectionMode = BluetoothVersion.NONE;
	}

	/**
	 * Drops the firmware-mode sender and, on classic Bluetooth only, marks the link inactive. The
	 * remaining work is left to ResetTask on the handler thread.
	 */
	protected final void reset() {
		WisePadController.commandSender = null;

		if (WisePadController.connectionMode == BluetoothVersion.BLUETOOTH_2) {
			WisePadController.linkController.active = false;
		}

		WisePadController.handler.post(new ResetTask(this));
	}

	protected static void setMode(BluetoothVersion mode) {
		WisePadController.connectionMode = mode;
	}

	protected static BluetoothVersion getMode() {
		return WisePadController.connectionMode;
	}

	/**
	 * Sends one queued command over the current link and returns the link's acceptance result;
	 * callers treat false as DEVICE_BUSY. When no link is set up, it reports
	 * COMM_LINK_UNINITIALIZED and returns true, so callers do not add a DEVICE_BUSY error on top.
	 */
	protected final boolean sendCommand(QueuedCommand cmd) {

		// Only full Packet requests clear the reply and armed flags; ControlPacket sends leave
		// them unchanged.
		if (cmd instanceof Packet) {
			WisePadController.awaitingReply = false;
			armed = false;
		}

		if (connectionMode == BluetoothVersion.AUDIO) {
			return ((AudioController) null).sendCommand(cmd);
		} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
				|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
			// The BluetoothConnection handles both classic and BLE links, and decides internally
			// which transport to write to.
			return WisePadController.linkController.sendCommand(cmd);
		} else {
			this.notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		}

		return true;
	}

	/**
	 * Wraps a single command byte in a ControlPacket whose second byte is 0x00.
	 * sendCommandByteWithFlag does the same with 0xf2.
	 */
	protected final void sendCommandByte(byte cmd) {
		this.sendCommand((QueuedCommand) new ControlPacket(cmd, (byte) 0x00));
	}

	protected final void sendCommandByteWithFlag(byte cmd) {
		this.sendCommand((QueuedCommand) new ControlPacket(cmd, (byte) 0xf2));
	}

	/**
	 * Dispatches an incoming ControlPacket on its signed type byte. The cases are -16 or -14
	 * (control), -15 (status reply), -13 (error), -12 (ignored), -11 (low battery), -10
	 * (critically low battery), and any other type as a general reply. Every branch except control
	 * and -12 ends by passing the packet to the link so it can move on to its next queued command.
	 */
	protected final void onPacketReceived(ControlPacket packet) {
		// Cleared first so that armed ends up true only when this packet is a control packet.
		WisePadController.armed = false;
		boolean isControl = packet.getType() == -16
				|| packet.getType() == -14;
		boolean isStatus = packet.getType() == -15;
		boolean isError = packet.getType() == -13;
		boolean isLowBattery = packet.getType() == -11;
		boolean isCritLow = packet.getType() == -10;

		// A control packet sets armed and, on a Bluetooth link, posts a link-lost event. It is not
		// passed to the link's handlePacket.
		if (isControl) {
			WisePadController.armed = true;

			if (connectionMode == BluetoothVersion.AUDIO) {
				packet.getValue();
				((AudioController) null).cancel();
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.notifyLinkLost();
			}
		} else if (isStatus) {
			if (connectionMode == BluetoothVersion.AUDIO) {
				boolean is_idle = ((AudioController) null).getCurrentCommand() == packet
						.getValue();
				if (is_idle) {
					if (packet.getValue() == 126) {
						this.notifyFlag(false);
					} else if (packet.getValue() == 92) {
						this.notifyDeviceReady(false);
					} else {
						this.notifyError(CommandError.CMD_NOT_AVAILABLE, "");
					}

					((AudioController) null).handlePacket(packet);
				}
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				// A status reply is acted on only when its value equals
				// linkController.getSelectedIndex(). A reply with any other value is dropped and
				// is not passed to the link.
				boolean value = WisePadController.linkController
						.getSelectedIndex() == packet.getValue();
				if (value) {
					// Matching values are handled as follows: 126 posts the flag event with false,
					// 92 posts device-ready with false, 80 completes connection setup, and any
					// other value is reported as CMD_NOT_AVAILABLE.
					if (packet.getValue() == 126) {
						this.notifyFlag(false);
					} else if (packet.getValue() == 92) {
						this.notifyDeviceReady(false);
					} else if (packet.getValue() == 80) {
						// For value 80, a classic link switches the mode to
						// BluetoothConnection.menuMode, while a BLE link posts the BLE-connected
						// event.
						if (connectionMode == BluetoothVersion.BLUETOOTH_2) {
							WisePadController.setMode(BluetoothConnection.menuMode);
						} else if (connectionMode == BluetoothVersion.BLUETOOTH_4) {
							this.notifyConnectedLe();
						}
					} else {
						this.notifyError(CommandError.CMD_NOT_AVAILABLE, "");
					}

					WisePadController.linkController.handlePacket(packet);
				}
			}
		} else if (isError) {
			// Type -13 is always reported as TIMEOUT, which also sends "Device timeout" to the OTA
			// controller inside notifyError, before the link sees the packet.
			this.notifyError(CommandError.TIMEOUT, "");

			if (connectionMode == BluetoothVersion.AUDIO) {
				((AudioController) null).handlePacket(packet);
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.handlePacket(packet);
			}
		} else if (packet.getType() == -12) {
			// packets of type -12 are ignored
		} else if (isLowBattery) {
			// Uses the same 126 and 92 checks as the general branch, but with true, and then posts
			// a LOW battery event whatever the value.
			if (packet.getValue() == 126) {
				this.notifyFlag(true);
			} else if (packet.getValue() == 92) {
				this.notifyDeviceReady(true);
			}

			this.notifyBatteryLevel(BatteryLevel.LOW);

			if (connectionMode == BluetoothVersion.AUDIO) {
				((AudioController) null).handlePacket(packet);
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.handlePacket(packet);
			}
		} else if (isCritLow) {
			// A critically low packet posts only the battery event and then passes the packet to
			// the link.
			this.notifyBatteryLevel(BatteryLevel.CRITICALLY_LOW);

			if (connectionMode == BluetoothVersion.AUDIO) {
				((AudioController) null).handlePacket(packet);
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.handlePacket(packet);
			}
		} else {
			// Any other type with value 126 or 92 posts the matching event with true. Every other
			// value goes only to the link.
			if (packet.getValue() == 126) {
				this.notifyFlag(true);
			} else if (packet.getValue() == 92) {
				this.notifyDeviceReady(true);
			}

			if (connectionMode == BluetoothVersion.AUDIO) {
				((AudioController) null).handlePacket(packet);
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.handlePacket(packet);
			}
		}

	}

	static {
		// Runs once at class load and derives keyIndex from Build.MODEL in two steps. The first
		// list sets mb860, and the two exclusion lists choose amountLimit. For example, a model in
		// none of the lists gets amountLimit 7350 and mb860 0, so keyIndex 16. A model in the
		// first list and in the first exclusion list gets 2000 and 1, so keyIndex 3.
		int mb860 = 0;
		// These checks need an exact match, ignoring case, so a model string with an extra suffix
		// does not match.
		if (Build.MODEL.equalsIgnoreCase("mb860")
				|| Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("LG-P920")
				|| Build.MODEL.equalsIgnoreCase("DROIDX")
				|| Build.MODEL.equalsIgnoreCase("MB525")
				|| Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870")
				|| Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ME600")
				|| Build.MODEL.equalsIgnoreCase("HTC T528w")
				|| Build.MODEL.equalsIgnoreCase("milestone")
				|| Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680")
				|| Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702")
				|| Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10")
				|| Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612")
				|| Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro")
				|| Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify")
				|| Build.MODEL.equalsIgnoreCase("MT620")) {
			mb860 = 1;
		}

		// Models named here get amountLimit 2000. The second list is only checked for models that
		// are not named here.
		if (!Build.MODEL.equalsIgnoreCase("L39H")
				&& !Build.MODEL.equalsIgnoreCase("C6902")
				&& !Build.MODEL.equalsIgnoreCase("C6903")
				&& !Build.MODEL.equalsIgnoreCase("C6906")
				&& !Build.MODEL.equalsIgnoreCase("GT-I8268")
				&& !Build.MODEL.equalsIgnoreCase("vivo S3")
				&& !Build.MODEL.equalsIgnoreCase("G17")
				&& !Build.MODEL.equalsIgnoreCase("GHONG W100")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A65")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A520")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A500")
				&& !Build.MODEL.equalsIgnoreCase("XT390")
				&& !Build.MODEL.equalsIgnoreCase("VS930 4G")
				&& !Build.MODEL.equalsIgnoreCase("GT-S6102")
				&& !Build.MODEL.equalsIgnoreCase("SCH-R680")
				&& !Build.MODEL.equalsIgnoreCase("MT620")
				&& !Build.MODEL.equalsIgnoreCase("Huawei-M835")
				&& !Build.MODEL.equalsIgnoreCase("VS840 4G")
				&& !Build.MODEL.equalsIgnoreCase("LG-LS840")
				&& !Build.MODEL.equalsIgnoreCase("LG-P999")
				&& !Build.MODEL.equalsIgnoreCase("SCH-I200")
				&& !Build.MODEL.equalsIgnoreCase("SGH-T769")
				&& !Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				&& !Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				&& !Build.MODEL.equalsIgnoreCase("ZTE-T U830")
				&& !Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			// Models named here get 4000. The later entries upper-case the model with
			// Locale.ENGLISH and test contains, so any model string that includes one of those
			// codes matches, whatever its prefix or suffix; the fixed locale keeps the case change
			// from depending on the phone's language.
			if (!Build.MODEL.equalsIgnoreCase("Lenovo A360")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo A690")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo A789")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo A798T")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo S720")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo S880")
					&& !Build.MODEL.equalsIgnoreCase("Nexus One")
					&& !Build.MODEL.equalsIgnoreCase("HTC One X")
					&& !Build.MODEL.equalsIgnoreCase("HTC X920e")
					&& !Build.MODEL.equalsIgnoreCase("TOOKY T1982")
					&& !Build.MODEL.equalsIgnoreCase("TOOKY T85")
					&& !Build.MODEL.equalsIgnoreCase("Hyundai H6")
					&& !Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
					&& !Build.MODEL.equalsIgnoreCase("R801")
					&& !Build.MODEL.equalsIgnoreCase("XT800")
					&& !Build.MODEL.equalsIgnoreCase("MI 1SC")
					&& !Build.MODEL.equalsIgnoreCase("MI-One Plus")
					&& !Build.MODEL.equalsIgnoreCase("MI 2")
					&& !Build.MODEL.equalsIgnoreCase("MI 2S")
					&& !Build.MODEL.equalsIgnoreCase("LG-LS970")
					&& !Build.MODEL.equalsIgnoreCase("LG-E975")
					&& !Build.MODEL.equalsIgnoreCase("ST25i")
					&& !Build.MODEL.equalsIgnoreCase("LT22i")
					&& !Build.MODEL.equalsIgnoreCase("K-Touch W619")
					&& !Build.MODEL.equalsIgnoreCase("U705T")
					&& !Build.MODEL.equalsIgnoreCase("HTC One X+")
					&& !Build.MODEL.equalsIgnoreCase("C771")
					&& !Build.MODEL.equalsIgnoreCase("ADR6400L")
					&& !Build.MODEL.equalsIgnoreCase("VS920 4G")
					&& !Build.MODEL.equalsIgnoreCase("LG-E739")
					&& !Build.MODEL.equalsIgnoreCase("LG-MS840")
					&& !Build.MODEL.equalsIgnoreCase("7260A")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo P700i")
					&& !Build.MODEL.equalsIgnoreCase("R811")
					&& !Build.MODEL.equalsIgnoreCase("GT-I9082i")
					&& !Build.MODEL.equalsIgnoreCase("R821T")
					&& !Build.MODEL.equalsIgnoreCase("2013022")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo A750")
					&& !Build.MODEL.equalsIgnoreCase("H30-T00")
					&& !Build.MODEL.equalsIgnoreCase("HTC S720t")
					&& !Build.MODEL.equalsIgnoreCase("GT-I9082")
					&& !Build.MODEL.equalsIgnoreCase("S36h")
					&& !Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
					&& !Build.MODEL.equalsIgnoreCase("SM-N9009")
					&& !Build.MODEL.equalsIgnoreCase("SM-N9005")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"GT-I9300")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"GT-I9305")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SHV-E210")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SGH-T999")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SGH-I747")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCH-R530")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCH-I535")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SPH-L710")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"GT-I9308")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCH-I939")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SGH-N064")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SC-06D")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SGH-N035")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SC-03E")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCH-J021")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCL21")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"GT-P7500")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"GT-P7510")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains(
							"SCH-I905")) {
				amountLimit = 7350;
			} else {
				amountLimit = 4000;
			}
		} else {
			amountLimit = 2000;
		}

		// mb860 shifts the base index up by one for each limit: 2000 gives 2 or 3, 4000 gives 0 or
		// 1, and 7350 gives 16 or 17.
		if (mb860 != 0) {
			if (amountLimit == 2000) {
				keyIndex = 3;
			} else if (amountLimit == 4000) {
				keyIndex = 1;
			} else {
				keyIndex = 17;
			}
		} else {
			if (amountLimit == 2000) {
				keyIndex = 2;
			} else if (amountLimit == 4000) {
				keyIndex = 0;
			} else {
				keyIndex = 16;
			}
		}

		// Keys are four characters long because startPayment left-pads the currency code to four
		// digits before it looks the code up here.
		currencyDecimals = new Hashtable();
		currencyDecimals.put("0108", 0);
		currencyDecimals.put("0152", 0);
		currencyDecimals.put("0174", 0);
		currencyDecimals.put("0262", 0);
		currencyDecimals.put("0324", 0);
		currencyDecimals.put("0352", 0);
		currencyDecimals.put("0392", 0);
		currencyDecimals.put("0410", 0);
		currencyDecimals.put("0548", 0);
		currencyDecimals.put("0600", 0);
		currencyDecimals.put("0646", 0);
		currencyDecimals.put("0704", 0);
		currencyDecimals.put("0800", 0);
		currencyDecimals.put("0940", 0);
		currencyDecimals.put("0950", 0);
		currencyDecimals.put("0952", 0);
		currencyDecimals.put("0953", 0);
		currencyDecimals.put("0974", 0);
		currencyDecimals.put("0990", 0);
		currencyDecimals.put("0008", 2);
		currencyDecimals.put("0012", 2);
		currencyDecimals.put("0032", 2);
		currencyDecimals.put("0036", 2);
		currencyDecimals.put("0044", 2);
		currencyDecimals.put("0050", 2);
		currencyDecimals.put("0051", 2);
		currencyDecimals.put("0052", 2);
		currencyDecimals.put("0060", 2);
		currencyDecimals.put("0064", 2);
		currencyDecimals.put("0068", 2);
		currencyDecimals.put("0072", 2);
		currencyDecimals.put("0084", 2);
		currencyDecimals.put("0090", 2);
		currencyDecimals.put("0096", 2);
		currencyDecimals.put("0104", 2);
		currencyDecimals.put("0116", 2);
		currencyDecimals.put("0124", 2);
		currencyDecimals.put("0132", 2);
		currencyDecimals.put("0136", 2);
		currencyDecimals.put("0144", 2);
		currencyDecimals.put("0156", 2);
		currencyDecimals.put("0170", 2);
		currencyDecimals.put("0188", 2);
		currencyDecimals.put("0191", 2);
		currencyDecimals.put("0192", 2);
		currencyDecimals.put("0203", 2);
		currencyDecimals.put("0208", 2);
		currencyDecimals.put("0214", 2);
		currencyDecimals.put("0222", 2);
		currencyDecimals.put("0230", 2);
		currencyDecimals.put("0232", 2);
		currencyDecimals.put("0238", 2);
		currencyDecimals.put("0242", 2);
		currencyDecimals.put("0270", 2);
		currencyDecimals.put("0292", 2);
		currencyDecimals.put("0320", 2);
		currencyDecimals.put("0328", 2);
		currencyDecimals.put("0332", 2);
		currencyDecimals.put("0340", 2);
		currencyDecimals.put("0344", 2);
		currencyDecimals.put("0348", 2);
		currencyDecimals.put("0356", 2);
		currencyDecimals.put("0360", 2);
		currencyDecimals.put("0364", 2);
		currencyDecimals.put("0376", 2);
		currencyDecimals.put("0388", 2);
		currencyDecimals.put("0398", 2);
		currencyDecimals.put("0404", 2);
		currencyDecimals.put("0408", 2);
		currencyDecimals.put("0417", 2);
		currencyDecimals.put("0418", 2);
		currencyDecimals.put("0422", 2);
		currencyDecimals.put("0426", 2);
		currencyDecimals.put("0428", 2);
		currencyDecimals.put("0430", 2);
		currencyDecimals.put("0440", 2);
		currencyDecimals.put("0446", 2);
		currencyDecimals.put("0454", 2);
		currencyDecimals.put("0458", 2);
		currencyDecimals.put("0462", 2);
		currencyDecimals.put("0478", 2);
		currencyDecimals.put("0480", 2);
		currencyDecimals.put("0484", 2);
		currencyDecimals.put("0496", 2);
		currencyDecimals.put("0498", 2);
		currencyDecimals.put("0504", 2);
		currencyDecimals.put("0516", 2);
		currencyDecimals.put("0524", 2);
		currencyDecimals.put("0532", 2);
		currencyDecimals.put("0533", 2);
		currencyDecimals.put("0554", 2);
		currencyDecimals.put("0558", 2);
		currencyDecimals.put("0566", 2);
		currencyDecimals.put("0578", 2);
		currencyDecimals.put("0586", 2);
		currencyDecimals.put("0590", 2);
		currencyDecimals.put("0598", 2);
		currencyDecimals.put("0604", 2);
		currencyDecimals.put("0608", 2);
		currencyDecimals.put("0634", 2);
		currencyDecimals.put("0643", 2);
		currencyDecimals.put("0654", 2);
		currencyDecimals.put("0678", 2);
		currencyDecimals.put("0682", 2);
		currencyDecimals.put("0690", 2);
		currencyDecimals.put("0694", 2);
		currencyDecimals.put("0702", 2);
		currencyDecimals.put("0706", 2);
		currencyDecimals.put("0710", 2);
		currencyDecimals.put("0728", 2);
		currencyDecimals.put("0748", 2);
		currencyDecimals.put("0752", 2);
		currencyDecimals.put("0756", 2);
		currencyDecimals.put("0760", 2);
		currencyDecimals.put("0764", 2);
		currencyDecimals.put("0776", 2);
		currencyDecimals.put("0780", 2);
		currencyDecimals.put("0784", 2);
		currencyDecimals.put("0807", 2);
		currencyDecimals.put("0818", 2);
		currencyDecimals.put("0826", 2);
		currencyDecimals.put("0834", 2);
		currencyDecimals.put("0840", 2);
		currencyDecimals.put("0858", 2);
		currencyDecimals.put("0860", 2);
		currencyDecimals.put("0882", 2);
		currencyDecimals.put("0886", 2);
		currencyDecimals.put("0901", 2);
		currencyDecimals.put("0931", 2);
		currencyDecimals.put("0932", 2);
		currencyDecimals.put("0934", 2);
		currencyDecimals.put("0936", 2);
		currencyDecimals.put("0937", 2);
		currencyDecimals.put("0938", 2);
		currencyDecimals.put("0941", 2);
		currencyDecimals.put("0943", 2);
		currencyDecimals.put("0944", 2);
		currencyDecimals.put("0946", 2);
		currencyDecimals.put("0947", 2);
		currencyDecimals.put("0948", 2);
		currencyDecimals.put("0949", 2);
		currencyDecimals.put("0951", 2);
		currencyDecimals.put("0967", 2);
		currencyDecimals.put("0968", 2);
		currencyDecimals.put("0969", 2);
		currencyDecimals.put("0970", 2);
		currencyDecimals.put("0971", 2);
		currencyDecimals.put("0972", 2);
		currencyDecimals.put("0973", 2);
		currencyDecimals.put("0975", 2);
		currencyDecimals.put("0976", 2);
		currencyDecimals.put("0977", 2);
		currencyDecimals.put("0978", 2);
		currencyDecimals.put("0979", 2);
		currencyDecimals.put("0980", 2);
		currencyDecimals.put("0981", 2);
		currencyDecimals.put("0984", 2);
		currencyDecimals.put("0985", 2);
		currencyDecimals.put("0986", 2);
		currencyDecimals.put("0997", 2);
		currencyDecimals.put("0998", 2);
		currencyDecimals.put("0048", 3);
		currencyDecimals.put("0368", 3);
		currencyDecimals.put("0400", 3);
		currencyDecimals.put("0414", 3);
		currencyDecimals.put("0434", 3);
		currencyDecimals.put("0512", 3);
		currencyDecimals.put("0788", 3);

		// Starting payment state: no menu yet, no deferred start, zero amounts and no transaction
		// type.
		WisePadController.menuCount = -1;
		WisePadController.awaitingReply = false;
		WisePadController.pendingStart = false;
		WisePadController.cashbackAmount = "0";
		WisePadController.amount = "0";
		WisePadController.currencyCode = "";
		WisePadController.transactionType = null;
		WisePadController.currencyCharacters = null;
		WisePadController.useCurrencyCharacters = false;
		WisePadController.armedFlag = false;
	}

	/**
	 * Clears the stored payment so that a later sendTransaction cannot reuse it.
	 * currencyCharacters and pendingStart are left unchanged.
	 */
	protected static void resetSession() {
		WisePadController.amount = "0";
		WisePadController.cashbackAmount = "0";
		WisePadController.transactionType = null;
		WisePadController.currencyCode = "";
	}

	/**
	 * Builds the type-4 transaction message from the stored payment. It holds six bytes of amount,
	 * six of cashback, two of currency code and one transaction-kind byte, optionally followed by
	 * currency symbol data. Each amount becomes a 12-digit string with the point removed, and
	 * HexConverter.fromHex packs two digits into each byte.
	 */
	private void sendTransaction() {
		String amountValue = WisePadController.amount;
		String cashbackValue = WisePadController.cashbackAmount;
		String currencyValue = WisePadController.currencyCode;
		TransactionKind typeValue = WisePadController.transactionType;
		int decimals = 2;

		// Empty or unlisted codes fall back to two decimal places.
		if (currencyDecimals.containsKey(currencyValue)) {
			decimals = (Integer) currencyDecimals.get(currencyValue);
		}

		// The text before the first point is the integer part and the rest is the fraction. An
		// amount with no point is all integer part.
		int dot = amountValue.indexOf(".");
		String integerAmount = "";
		String decimalAmount = "";
		if (dot != -1) {
			integerAmount = amountValue.substring(0, dot);
			decimalAmount = amountValue.substring(dot + 1);
		} else {
			integerAmount = amountValue;
		}

		// Left-pads the integer part to 12 - decimals digits. startPayment's pattern limits the
		// digit counts, so a validated amount ends up exactly 12 digits long. For example, "12.5"
		// with 2 decimals gives the integer part "0000000012".
		for (; integerAmount.length() < 12 - decimals; integerAmount = "0"
				+ integerAmount)
			;

		// Right-pads the fraction, so "12.5" becomes "50" and the full field is "000000001250",
		// which is 1250 minor units. For a zero-decimal currency the fraction stays empty.
		for (; decimalAmount.length() < decimals; decimalAmount += "0")
			;

		byte amountBytes[] = HexConverter.fromHex(integerAmount
				+ decimalAmount);
		// The cashback field goes through the same split and padding as the amount, using the
		// amount's decimal count.
		dot = cashbackValue.indexOf(".");
		integerAmount = "";
		decimalAmount = "";
		if (dot != -1) {
			integerAmount = cashbackValue.substring(0, dot);
			decimalAmount = cashbackValue.substring(dot + 1);
		} else {
			integerAmount = cashbackValue;
		}

		for (; integerAmount.length() < 12 - decimals; integerAmount = "0"
				+ integerAmount)
			;

		for (; decimalAmount.length() < decimals; decimalAmount += "0")
			;

		byte cashbackBytes[] = HexConverter.fromHex(integerAmount
				+ decimalAmount);

		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// The four-digit code becomes two bytes, two digits per byte, which startPayment has
		// already checked.
		byte currencyBytes[] = HexConverter.fromHex(currencyValue);
		// Each kind appends its own trailing byte: GOODS 4, SERVICES 8, CASHBACK 2, INQUIRY 6,
		// TRANSFER 16, PAYMENT 18 and REFUND 20.
		if (typeValue == TransactionKind.GOODS) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(4);
		} else if (typeValue == TransactionKind.SERVICES) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(8);
		} else if (typeValue == TransactionKind.CASHBACK) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(2);
		} else if (typeValue == TransactionKind.INQUIRY) {
			// An inquiry sends twelve zero bytes in place of the two amount fields, whatever
			// amounts were entered.
			message.write(new byte[6], 0, 6);
			message.write(new byte[6], 0, 6);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(6);
		} else if (typeValue == TransactionKind.TRANSFER) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(16);
		} else if (typeValue == TransactionKind.PAYMENT) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(18);
		} else if (typeValue == TransactionKind.REFUND) {
			message.write(amountBytes, 0, amountBytes.length);
			message.write(cashbackBytes, 0, cashbackBytes.length);
			message.write(currencyBytes, 0, currencyBytes.length);
			message.write(20);
		}

		// Symbol block layout: the decimal count, then the number of symbols, then each symbol's
		// bytes taken from CurrencyBytes.map.
		if (useCurrencyCharacters && currencyCharacters != null) {
			message.write(decimals);
			message.write(currencyCharacters.length);

			for (int i = 0; i < currencyCharacters.length; ++i) {
				byte characterBytes[] = (byte[]) CurrencyBytes.map
						.get(currencyCharacters[i]);
				message.write(characterBytes, 0, characterBytes.length);
			}
		}

		// pendingStart and the stored payment are cleared after the send, whether or not
		// sendCommand accepted it.
		this.sendCommand((QueuedCommand) new Packet((byte) 4,
				message.toByteArray()));
		WisePadController.pendingStart = false;
		resetSession();
	}

	/**
	 * State for the chunked upload started by setText. pendingData holds the whole decoded
	 * payload, and blockIndex is the block number that sendNextBlock sends next; setText resets it
	 * to 0.
	 */
	static int blockIndex = 0;
	static byte pendingData[];

	/**
	 * Sends block number blockIndex of pendingData, using 80-byte blocks on BLE and 240-byte
	 * blocks otherwise. For example, a 200-byte payload on BLE at blockIndex 2 starts at offset
	 * 160 with length 40. At blockIndex 3 the computed length is -40, so nothing is sent.
	 */
	protected final void sendNextBlock() {
		int maxBlockSize;
		if (connectionMode == BluetoothVersion.BLUETOOTH_4) {
			maxBlockSize = 80;
		} else {
			maxBlockSize = 240;
		}

		int length = maxBlockSize;
		if (blockIndex * maxBlockSize + maxBlockSize > pendingData.length) {
			length = pendingData.length - blockIndex * maxBlockSize;
		}

		// A non-positive length means the offset is at or past the end of the payload, which is
		// also the case for an empty payload.
		if (length <= 0) {
			return;
		}

		byte dataBlock[] = new byte[length];
		System.arraycopy(pendingData, blockIndex * maxBlockSize, dataBlock, 0,
				length);
		// The expected command is cleared before each block is sent.
		packetBuffer.resetCommand();
		// The write happens on a new thread, so this method returns before the block has been
		// sent.
		new Thread(new SendBlockTask(this, maxBlockSize, dataBlock, length))
				.start();
	}

	/**
	 * Entry point for a full Packet parsed from the device. If its type is not the command the
	 * response handler is waiting for, or it has no payload, the link session is reset first. The
	 * packet is then passed to the response handler in every case.
	 */
	protected static void sendPacket(Packet packet) {
		if (WisePadController.packetBuffer.getCurrentCommand() != packet
				.getType() || packet.getLength() == 0) {

			if (connectionMode == BluetoothVersion.AUDIO) {
				((AudioController) null).stop();
			} else if (connectionMode == BluetoothVersion.BLUETOOTH_2
					|| connectionMode == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.linkController.resetSession();
			}
		}

		packetBuffer.handleMessage(packet);
	}

	/**
	 * Like every notify and return method below, this only wraps its arguments in a task and posts
	 * it. The listener is called later on the handler thread, not on the caller's thread.
	 */
	protected final void notifyDeviceConnected(BluetoothDevice btDevice) {
		WisePadController.handler.post(new DeviceConnectedTask(this, btDevice));
	}

	/**
	 * Calls the OTA controller's internalFunction1 with true and an empty message, and ignores any
	 * Throwable, including one from a missing instance. It then leaves firmware mode, sets the
	 * mode to NONE and clears the payment before DisconnectTask is posted.
	 */
	protected final void disconnect() {
		try {
			BBDeviceOTAController.getInstance(null, null)
					.internalFunction1(true, "");
		} catch (Throwable th) {

		}

		WisePadController.firmwareMode = false;
		WisePadController.connectionMode = BluetoothVersion.NONE;
		resetSession();

		WisePadController.handler.post(new DisconnectTask(this));
	}

	protected final void notifyConnectedLe() {
		WisePadController.handler.post(new ConnectedLeTask(this));
	}

	protected final void notifyStateChanged() {
		WisePadController.handler.post(new StateChangedTask(this));
	}

	protected final void notifyLinkLost() {
		WisePadController.handler.post(new LinkLostTask(this));
	}

	/**
	 * Same as the two-argument form with a null table.
	 */
	protected final void returnResult(CardReadStatus status) {
		this.returnResult(status, (Hashtable) null);
	}

	protected final void returnResult(CardReadStatus status, Hashtable device) {
		WisePadController.handler
				.post(new ReturnResultTask(this, status, device));
	}

	protected final void notifyFlag(boolean flag) {
		WisePadController.handler.post(new NotifyFlagTask(this, flag));
	}

	/**
	 * Posts the event with an empty message.
	 */
	protected final void notifyEvent(TransactionResult event) {
		notifyEventWithMessage(event, "");
	}

	protected final void notifyEventWithMessage(TransactionResult event,
			String message) {
		WisePadController.handler.post(new NotifyEventTask(this, event, message));
	}

	protected final void returnData(Hashtable data) {
		WisePadController.handler.post(new ReturnDataTask(this, data));
	}

	protected final void returnStrings(String items[]) {
		WisePadController.handler.post(new ReturnStringsTask(this, items));
	}

	protected final void returnStringList(String items[]) {
		WisePadController.handler.post(new ReturnStringListTask(this, items));
	}

	protected final void returnTypedData(TransactionOutcome result,
			Hashtable emvData) {
		WisePadController.handler.post(new ReturnTypedDataTask(this, result,
				emvData));
	}

	/**
	 * The raw data is written to DebugLog before the task is posted.
	 */
	protected final void returnBatchData(String onlineData) {
		DebugLog.log("onReturnBatchData: " + onlineData);

		WisePadController.handler.post(new ReturnBatchDataTask(this, onlineData));
	}

	protected final void returnReversalData(String data) {
		DebugLog.log("onReturnReversalData: " + data);

		WisePadController.handler.post(new ReturnReversalDataTask(this, data));
	}

	protected final void notifyFlagAlt(boolean flag) {
		WisePadController.handler.post(new NotifyFlagAltTask(this, flag));
	}

	protected final void returnDataEvent(PinEntryResult result,
			Hashtable encryptedPin) {
		WisePadController.handler.post(new ReturnDataEventTask(this, result,
				encryptedPin));
	}

	protected final void returnCodeMessage(PinEntryStatus code, String message) {
		WisePadController.handler.post(new ReturnCodeMessageTask(this, code,
				message));
	}

	protected final void notifyStatus(boolean active, String message) {
		WisePadController.handler.post(new NotifyStatusTask(this, active,
				message));
	}

	/**
	 * After stopTransaction has set pendingVerify, status results go through the alternate task.
	 */
	protected final void notifyStatusChecked(boolean active, String message) {
		if (!WisePadController.pendingVerify) {
			WisePadController.handler.post(new NotifyStatusCheckedTask(this,
					active, message));
		} else {
			WisePadController.handler.post(new NotifyStatusCheckedAltTask(this,
					active, message));
		}
	}

	protected final void notifyMessage(String message) {
		WisePadController.handler.post(new NotifyMessageTask(this, message));
	}

	protected final void returnResultMessage(CardReadStatus status,
			String message) {
		WisePadController.handler.post(new ReturnResultMessageTask(this, status,
				message));
	}

	public final void returnTlvData(Hashtable params) {
		WisePadController.handler.post(new ReturnTlvDataTask(this, params));
	}

	protected final void returnFlagData(boolean status, Hashtable data) {
		WisePadController.handler.post(new ReturnFlagDataTask(this, status, data));
	}

	protected final void returnHashData(Hashtable param) {
		WisePadController.handler.post(new ReturnHashDataTask(this, param));
	}

	protected final void returnString(String s) {
		WisePadController.handler.post(new ReturnStringTask(this, s));
	}

	protected final void notifyFullStatus(boolean status,
			String message, String options, int source) {
		WisePadController.handler.post(new NotifyFullStatusTask(this, status,
				message, options, source));
	}

	protected final void notifyEnabled(boolean enabled) {
		WisePadController.handler.post(new NotifyEnabledTask(this, enabled));
	}

	protected final void notifyStatusCode(boolean status, String message,
			int source) {
		WisePadController.handler.post(new NotifyStatusCodeTask(this, status,
				message, source));
	}

	protected final void returnInfo(PrinterStatus result) {
		WisePadController.handler.post(new ReturnInfoTask(this, result));
	}

	protected final void returnTlvDataPlaceholder(Hashtable tlvData) {
		WisePadController.handler.post(new ReturnTlvDataPlaceholderTask(this,
				tlvData));
	}

	protected final void notifyCheckMode(ReturnCode result) {
		WisePadController.handler.post(new NotifyCheckModeTask(this, result));
	}

	protected final void notifyCheckModeMessage(ReturnCode result,
			String message) {
		WisePadController.handler.post(new NotifyCheckModeMessageTask(this, result,
				message));
	}

	protected final void notifyCardDetected(boolean status) {
		WisePadController.handler.post(new NotifyCardDetectedTask(this, status));
	}

	protected final void notifyDeviceReady(boolean status) {
		WisePadController.handler.post(new NotifyDeviceReadyTask(this, status));
	}

	protected final void notifyPowerOn() {
		WisePadController.handler.post(new NotifyPowerOnTask(this));
	}

	protected final void notifyPowerOff() {
		WisePadController.handler.post(new NotifyPowerOffTask(this));
	}

	/**
	 * Runs when the device asks for transaction data. If startPayment has already stored a type,
	 * the message goes out at once. Otherwise pendingStart is set and StartTransactionTask is
	 * posted, so that the next startPayment sends the message directly instead of sending the 124
	 * request again.
	 */
	protected final void startTransaction() {
		if (WisePadController.transactionType != null) {
			this.sendTransaction();
		} else {
			WisePadController.pendingStart = true;
			WisePadController.handler.post(new StartTransactionTask(this));
		}
	}

	/**
	 * menuCount is updated before the task is posted, so selectItem's bounds check matches the new
	 * menu even before the listener has seen it.
	 */
	protected final void notifyMenuItems(ArrayList items) {
		WisePadController.menuCount = items.size();
		WisePadController.handler.post(new SetMenuItemsTask(this, items));
	}

	protected final void notifyCardInfo(InputEvent event) {
		WisePadController.handler.post(new NotifyCardInfoTask(this, event));
	}

	protected final void notifyTimeout() {
		WisePadController.handler.post(new NotifyTimeoutTask(this));
	}

	protected final void requestOnlineProcess(String tlv) {
		DebugLog.log("onRequestOnlineProcess: " + tlv);

		WisePadController.handler.post(new RequestOnlineProcessTask(this, tlv));
	}

	protected final void notifyAck() {
		WisePadController.handler.post(new NotifyAckTask(this));
	}

	protected final void notifyAlert(DisplayMessage message) {
		WisePadController.handler.post(new NotifyAlertTask(this, message));
	}

	protected final void notifyIndexed(int value) {
		WisePadController.handler.post(new NotifyIndexedTask(this, value));
	}

	protected final void notifyBusy() {
		WisePadController.handler.post(new NotifyBusyTask(this));
	}

	protected final void notifyDisplay(String message) {
		WisePadController.handler.post(new NotifyDisplayTask(this, message));
	}

	protected final void notifyOutput(String config) {
		WisePadController.handler.post(new NotifyOutputTask(this, config));
	}

	protected final void notifyDone() {
		WisePadController.handler.post(new NotifyDoneTask(this));
	}

	protected final void notifyInfo(String info) {
		WisePadController.handler.post(new NotifyInfoTask(this, info));
	}

	protected final void notifyCardMode(CardEntryMode info) {
		WisePadController.handler.post(new NotifyCardModeTask(this, info));
	}

	protected final void notifyInterrupt() {
		WisePadController.handler.post(new NotifyInterruptTask(this));
	}

	protected final void notifyIndexedStatus(int index, boolean status) {
		WisePadController.handler.post(new NotifyIndexedStatusTask(this, index,
				status));
	}

	protected final void notifyBatteryLevel(BatteryLevel source) {
		WisePadController.handler.post(new NotifyBatteryLevelTask(this, source));
	}

	/**
	 * Used by the public commands when the mode is AUDIO and AudioSupport reports that it is not
	 * ready. Those commands send nothing in that case.
	 */
	private void notifyAudioBusy() {
		WisePadController.handler.post(new NotifyAudioBusyTask(this));
	}

	protected final void notifyCancel() {
		WisePadController.handler.post(new NotifyCancelTask(this));
	}

	protected final void stopDevice() {
		// Leaves firmware mode before StopDeviceTask is posted.
		WisePadController.firmwareMode = false;
		((AudioController) null).stop();
		WisePadController.handler.post(new StopDeviceTask(this));
	}

	/**
	 * Before posting the error, some errors are also sent to the OTA controller's
	 * internalFunction1. COMM_ERROR, CRC_ERROR, DEVICE_BUSY, INPUT_INVALID and UNKNOWN go with an
	 * empty message, while CMD_NOT_AVAILABLE and TIMEOUT carry their own text. Throwables from the
	 * OTA side are ignored, so the listener still receives the error.
	 */
	protected final void notifyError(CommandError error, String message) {

		if (error == CommandError.COMM_ERROR || error == CommandError.CRC_ERROR
				|| error == CommandError.DEVICE_BUSY
				|| error == CommandError.INPUT_INVALID
				|| error == CommandError.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null)
						.internalFunction1(true, "");
			} catch (Throwable th) {
			}
		}

		if (error == CommandError.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(
						true, "Device cannot support OTA");
			} catch (Throwable th) {
			}
		}

		if (error == CommandError.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(
						true, "Device timeout");
			} catch (Throwable th) {
			}
		}

		WisePadController.handler.post(new NotifyErrorTask(this, error, message));
	}

	protected final void notifyHint(String message) {
		WisePadController.handler.post(new NotifyHintTask(this, message));
	}

	/**
	 * A listener is required on every call, but a context only on the first. Later calls keep the
	 * first context and link objects and replace only the listener.
	 */
	public static WisePadController getInstance(Context context,
			WisePadControllerListener doResult) {
		if (doResult == null) {
			throw new IllegalArgumentException(
					"WisePadControllerListener cannot be null");
		}
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new WisePadController(context, doResult);
		} else {
			listener = doResult;
		}
		return instance;
	}

	/**
	 * Checks and stores a payment, then starts it. Firmware mode passes the raw values to
	 * commandSender.startTransaction. Otherwise the request starts with packet 124 unless the
	 * device has already asked for data through pendingStart. It returns false on invalid input
	 * and true once the request is sent or deferred, including when audio is busy or the link
	 * refuses the packet, which are reported through the listener.
	 */
	public final boolean startPayment(String amount, String cashbackAmount,
			String currencyCode, TransactionKind type,
			CurrencyCode characters[]) {
		// In firmware mode the amounts and currency are not checked here; only the transaction
		// kind must map to a TransactionType.
		if (firmwareMode) {
			Hashtable params = new Hashtable();
			params.put("amount", amount);
			params.put("cashbackAmount", cashbackAmount);
			params.put("currencyCode", currencyCode);
			TransactionType transactionType = TypeMapper
					.toTransactionType(type);
			if (transactionType == null) {
				this.notifyError(CommandError.INPUT_INVALID, "");
				return false;
			}
			params.put("transactionType", transactionType);
			if (characters != null) {
				params.put("currencyCharacters",
						TypeMapper.toCurrencyUnits(characters));
			}
			return commandSender.startTransaction(params);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return true;
			}

			// A null or empty amount is treated as "0", as is a null or empty cashback below.
			if (amount == null || amount.equals("")) {
				amount = "0";
			}

			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}

			// Commas become points, so "12,50" is checked and stored as "12.50".
			String normalizedAmount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// Left-pads the code to four characters, so "36" becomes "0036". Codes of any length
			// must still decode to exactly two bytes below.
			for (; currencyCode.length() < 4; currencyCode = "0" + currencyCode)
				;

			try {
				byte currency[] = HexConverter.fromHex(currencyCode);
				if (currency.length != 2) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				this.notifyError(CommandError.INPUT_INVALID, "");
				return false;
			}

			if (type == null) {
				this.notifyError(CommandError.INPUT_INVALID, "");
				return false;
			} else if (currencyDecimals.containsKey(currencyCode)) {
				int decimals = (Integer) currencyDecimals.get(currencyCode);
				// Symbols are optional, but an array that is given must have one to three entries.
				if (characters != null
						&& (characters.length <= 0 || characters.length > 3)) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return false;
				}

				String regex;
				// With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, which accepts "1234.5" and
				// rejects "1.234" or an 11-digit integer part. With 0 decimals, up to 12 digits
				// are allowed and a point is not.
				if (decimals > 0) {
					regex = "\\d{1," + (12 - decimals) + "}(\\.\\d{1,"
							+ decimals + "})?";
				} else {
					regex = "\\d{1,12}";
				}

				if (!Pattern.matches(regex, normalizedAmount)) {
					this.notifyError(CommandError.INPUT_INVALID_FORMAT, "");
					return false;
				}

				double amountNumber = Double.parseDouble(normalizedAmount);
				if (!Pattern.matches(regex, cashbackAmount)) {
					this.notifyError(CommandError.INPUT_INVALID_FORMAT, "");
					return false;
				}

				double cashbackNumber = Double.parseDouble(cashbackAmount);
				// GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need a positive amount and zero
				// cashback, and CASHBACK needs a positive cashback. INQUIRY passes with any values
				// that match the pattern.
				if (type != TransactionKind.GOODS
						&& type != TransactionKind.SERVICES
						&& type != TransactionKind.TRANSFER
						&& type != TransactionKind.PAYMENT
						&& type != TransactionKind.REFUND) {
					if (type == TransactionKind.CASHBACK && cashbackNumber <= 0.0D) {
						this.notifyError(CommandError.INPUT_INVALID, "");
						return false;
					}
				} else if (amountNumber <= 0.0D) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return false;
				} else if (cashbackNumber > 0.0D) {
					this.notifyError(CommandError.CASHBACK_NOT_SUPPORTED, "");
					return false;
				}

				// Zero values are stored as "0", so "0.00" and "0" produce the same padded field
				// in sendTransaction.
				WisePadController.amount = amountNumber == 0.0D ? "0" : normalizedAmount;
				WisePadController.cashbackAmount = cashbackNumber == 0.0D ? "0"
						: cashbackAmount;
				WisePadController.currencyCode = currencyCode;
				WisePadController.transactionType = type;
				WisePadController.currencyCharacters = characters;
				// If the device asked for data first, the stored payment is sent now and the 124
				// request is skipped.
				if (WisePadController.pendingStart) {
					this.sendTransaction();
				} else {
					// The expected command is cleared so that the reply to packet 124 is matched
					// against a fresh state.
					WisePadController.packetBuffer.resetCommand();
					boolean result = this
							.sendCommand((QueuedCommand) new Packet(
									(byte) 124, new byte[] { keyIndex }));

					if (!result) {
						this.notifyError(CommandError.DEVICE_BUSY, "");
					}
				}
				return true;
			} else {
				this.notifyError(CommandError.INPUT_INVALID, "");
			}
		}

		return false;
	}

	/**
	 * Firmware mode always asks for swipe-or-insert. Otherwise packet 122 is sent with keyIndex.
	 */
	public final void checkCard() {
		if (firmwareMode) {
			Hashtable params = new Hashtable();
			params.put("checkCardMode",
					com.bbpos.comm.CheckCardMode.SWIPE_OR_INSERT);
			commandSender.startCardCheck(params);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
			} else {
				WisePadController.packetBuffer.resetCommand();
				boolean result = this
						.sendCommand((QueuedCommand) new Packet(
								(byte) 122, new byte[] { keyIndex }));
				if (!result) {
					this.notifyError(CommandError.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Firmware mode calls cancelTransaction. Otherwise packet 126 is sent with a null payload.
	 */
	public final void readCardData() {
		if (firmwareMode) {
			commandSender.cancelTransaction();
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
			} else {
				WisePadController.packetBuffer.resetCommand();
				boolean result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 126, null));
				if (!result) {
					this.notifyError(CommandError.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * In firmware mode, keys found in params are copied into a new table for
	 * commandSender.startEmv. emvOption, currencyCharacters, transactionType and checkCardMode are
	 * first converted to com.bbpos.comm types, and any value that cannot be converted is reported
	 * as INPUT_INVALID. Otherwise only emvOption is used, and packet -122 carries keyIndex
	 * followed by 0 for START or 1 for force-online.
	 */
	public final void startEmv(Hashtable params) {
		if (firmwareMode) {
			Hashtable newParams = new Hashtable();
			EmvStartMode option = EmvStartMode.START;
			// emvOption may be absent, an EmvStartMode, or one of the strings "", "START" or
			// "START_WITH_FORCE_ONLINE". Anything else is rejected before any command is sent.
			if (params.get("emvOption") == null) {
				option = EmvStartMode.START;
			} else if (params.get("emvOption") instanceof EmvStartMode) {
				option = (EmvStartMode) params.get("emvOption");
			} else if (params.get("emvOption") instanceof String) {
				if (params.get("emvOption").equals("")
						|| params.get("emvOption").equals("START")) {
					option = EmvStartMode.START;
				} else if (params.get("emvOption").equals(
						"START_WITH_FORCE_ONLINE")) {
					option = EmvStartMode.START_WITH_FORCE_ONLINE;
				} else {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
			} else {
				this.notifyError(CommandError.INPUT_INVALID, "");
				return;
			}

			switch (option) {
			case START:
				newParams.put("emvOption",
						com.bbpos.comm.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				newParams
						.put("emvOption",
								com.bbpos.comm.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				this.notifyError(CommandError.INPUT_INVALID, "");
				return;
			}

			// The keys from here on are copied only when present, and their values are passed
			// through unchanged.
			if (params.containsKey("orderID")) {
				newParams.put("orderID", params.get("orderID"));
			}

			if (params.containsKey("randomNumber")) {
				newParams.put("randomNumber", params.get("randomNumber"));
			}

			if (params.containsKey("checkCardTimeout")) {
				newParams.put("checkCardTimeout",
						params.get("checkCardTimeout"));
			}

			if (params.containsKey("pinEntryTimeout")) {
				newParams.put("pinEntryTimeout",
						params.get("pinEntryTimeout"));
			}

			if (params.containsKey("selectApplicationTimeout")) {
				newParams.put("selectApplicationTimeout",
						params.get("selectApplicationTimeout"));
			}

			if (params.containsKey("setAmountTimeout")) {
				newParams.put("setAmountTimeout",
						params.get("setAmountTimeout"));
			}

			if (params.containsKey("onlineProcessTimeout")) {
				newParams.put("onlineProcessTimeout",
						params.get("onlineProcessTimeout"));
			}

			if (params.containsKey("finalConfirmTimeout")) {
				newParams.put("finalConfirmTimeout",
						params.get("finalConfirmTimeout"));
			}

			if (params.containsKey("amount")) {
				newParams.put("amount", params.get("amount"));
			}

			if (params.containsKey("cashbackAmount")) {
				newParams.put("cashbackAmount",
						params.get("cashbackAmount"));
			}

			if (params.containsKey("currencyCode")) {
				newParams.put("currencyCode", params.get("currencyCode"));
			}

			if (params.containsKey("currencyCharacters")) {
				Object characters = null;
				characters = params.get("currencyCharacters");
				// Only a CurrencyCode array is accepted. Any other value, including null, stops
				// the call with INPUT_INVALID.
				if (characters instanceof CurrencyCode[]) {
					newParams.put("currencyCharacters",
							TypeMapper
									.toCurrencyUnits((CurrencyCode[]) characters));
				} else {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
			}

			if (params.containsKey("encPinKey")) {
				newParams.put("encPinKey", params.get("encPinKey"));
			}

			if (params.containsKey("encDataKey")) {
				newParams.put("encDataKey", params.get("encDataKey"));
			}

			if (params.containsKey("encMacKey")) {
				newParams.put("encMacKey", params.get("encMacKey"));
			}

			if (params.containsKey("transactionType")) {
				TransactionKind typeObj = null;

				// A value of another type throws ClassCastException, which is caught and reported
				// as INPUT_INVALID.
				try {
					typeObj = (TransactionKind) params.get("transactionType");
				} catch (Exception e) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}

				TransactionType type = TypeMapper
						.toTransactionType(typeObj);
				if (type == null) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}

				newParams.put("transactionType", type);
			}

			if (params.containsKey("terminalTime")) {
				newParams.put("terminalTime", params.get("terminalTime"));
			}

			if (params.containsKey("checkCardMode")) {
				CardEntryMode value;
				try {
					value = (CardEntryMode) params.get("checkCardMode");
				} catch (Exception e) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}

				com.bbpos.comm.CheckCardMode sourceDevice = null;

				// A null or unmatched card mode leaves sourceDevice null and is rejected below.
				if (value != null) {
					switch (value) {
					case SWIPE_OR_INSERT:
						sourceDevice = com.bbpos.comm.CheckCardMode.SWIPE_OR_INSERT;
						break;
					case SWIPE:
						sourceDevice = com.bbpos.comm.CheckCardMode.SWIPE;
						break;
					case INSERT:
						sourceDevice = com.bbpos.comm.CheckCardMode.INSERT;
						break;
					case TAP:
						sourceDevice = com.bbpos.comm.CheckCardMode.TAP;
						break;
					default:
						break;
					}
				}

				if (sourceDevice == null) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}

				newParams.put("checkCardMode", sourceDevice);
			} else {
				// If the key is absent, the card mode defaults to INSERT.
				newParams.put("checkCardMode",
						com.bbpos.comm.CheckCardMode.INSERT);
			}

			if (params.containsKey("enableDisplayText")) {
				newParams.put("enableDisplayText",
						params.get("enableDisplayText"));
			}

			commandSender.startEmv(newParams);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			// The expected command is cleared before emvOption is checked, so it is cleared even
			// when the option is rejected.
			WisePadController.packetBuffer.resetCommand();
			EmvStartMode type = EmvStartMode.START;
			if (params.get("emvOption") == null) {
				type = EmvStartMode.START;
			} else if (params.get("emvOption") instanceof EmvStartMode) {
				type = (EmvStartMode) params.get("emvOption");
			} else if (params.get("emvOption") instanceof String) {
				if (params.get("emvOption").equals("")
						|| params.get("emvOption").equals("START")) {
					type = EmvStartMode.START;
				} else if (params.get("emvOption").equals(
						"START_WITH_FORCE_ONLINE")) {
					type = EmvStartMode.START_WITH_FORCE_ONLINE;
				} else {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
			} else {
				this.notifyError(CommandError.INPUT_INVALID, "");
				return;
			}

			boolean result;
			if (type == EmvStartMode.START) {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) -122, new byte[] { keyIndex, 0 }));
			} else {
				if (type != EmvStartMode.START_WITH_FORCE_ONLINE) {
					this.notifyError(CommandError.INPUT_INVALID, "");
					return;
				}

				result = this
						.sendCommand((QueuedCommand) new Packet(
								(byte) -122, new byte[] { keyIndex, 1 }));
			}

			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Firmware mode passes the index to setVolume. Otherwise packet 6 is sent with the one-based
	 * position, so index 0 becomes byte 1. An out-of-range index, including any index before a
	 * menu has arrived, reports INPUT_OUT_OF_RANGE and then calls cancelOperation.
	 */
	public final void selectItem(int index) {
		if (firmwareMode) {
			commandSender.setVolume(index);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			if (index >= 0 && index < WisePadController.menuCount) {
				byte position[] = new byte[1];
				position[0] = (byte) (index + 1);
				boolean result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 6, position));
				if (!result) {
					this.notifyError(CommandError.DEVICE_BUSY, "");
				}
			} else {
				this.notifyError(CommandError.INPUT_OUT_OF_RANGE, "");
				this.cancelOperation();
			}
		}
	}

	/**
	 * Firmware mode calls stopTransaction on the sender. Otherwise packet 6 is sent with a single
	 * zero byte, position 0, which selectItem never sends because it adds one.
	 */
	public final void cancelOperation() {
		if (firmwareMode) {
			commandSender.stopTransaction();
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			boolean result = this.sendCommand((QueuedCommand) new Packet(
					(byte) 6, new byte[1]));
			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Firmware mode does nothing here. Otherwise packet 12 is sent with a single zero byte.
	 */
	public final void setBeeper(boolean beeperOn) {
		if (firmwareMode) {
			;
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			boolean result = this.sendCommand((QueuedCommand) new Packet(
					(byte) 12, new byte[] { 0 }));
			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");

			}
		}
	}

	/**
	 * Firmware mode passes the string unchanged. Otherwise the hex text is decoded into the
	 * payload of packet 18, and a null string sends that packet with a null payload.
	 */
	public final void sendData(String data) {
		if (firmwareMode) {
			commandSender.sendData(data);
		} else {
			if (WisePadController.connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			boolean result;
			if (data != null) {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 18, HexConverter.fromHex(data)));
			} else {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 18, null));
			}

			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");

			}
		}
	}

	/**
	 * Outside firmware mode the block must be exactly 12 characters. Each pair is parsed as a
	 * decimal number into one byte, giving six bytes, so "12" becomes the byte value 12 (0x0C). A
	 * pair that does not parse reports INPUT_INVALID_FORMAT, and nothing is sent.
	 */
	public final void sendPinBlock(String pinBlock) {
		if (firmwareMode) {
			commandSender.setText(pinBlock);
		} else {
			if (WisePadController.connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
			} else {
				if (pinBlock.length() != 12) {
					this.notifyError(CommandError.INPUT_INVALID_FORMAT,"");
				} else {
					byte digits[];
					try {
						digits = new byte[pinBlock.length() / 2];

						for (int result = 0; result < pinBlock.length() - 1; result += 2) {
							digits[result / 2] = (byte) Integer.parseInt(pinBlock
									.substring(result, result + 2));
						}
					} catch (Exception e) {
						this.notifyError(CommandError.INPUT_INVALID_FORMAT, "");
						return;
					}

					boolean result1 = this.sendCommand((QueuedCommand) new Packet(
							(byte) -128, digits));

					if (!result1) {
						this.notifyError(CommandError.DEVICE_BUSY, "");
					}
				}
			}
		}
	}

	/**
	 * Firmware mode passes the flag to setOption. Otherwise packet 36 is sent with payload byte 0
	 * when ledOn is true and 1 when it is false.
	 */
	public final void setLed(boolean ledOn) {
		if (firmwareMode) {
			commandSender.setOption(ledOn);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			boolean result;
			if (ledOn) {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 36, new byte[1]));
			} else {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 36, new byte[] { 1 }));
			}

			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");

			}
		}
	}

	/**
	 * Firmware mode passes the flag to setFlagValue. Otherwise packet 68 is sent with payload byte
	 * 0 when backlightOn is true and 1 when it is false.
	 */
	public final void setBacklight(boolean backlightOn) {
		if (firmwareMode) {
			commandSender.setFlagValue(backlightOn);
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			boolean result;
			if (backlightOn) {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 68, new byte[1]));
			} else {
				result = this.sendCommand((QueuedCommand) new Packet(
						(byte) 68, new byte[] { 1 }));
			}

			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");

			}
		}
	}

	/**
	 * Firmware mode calls resetDevice. Otherwise packet 44 is sent with keyIndex. pendingVerify is
	 * set only after the link accepts it, so status results after a refused send still use the
	 * normal task.
	 */
	public final void stopTransaction() {
		if (firmwareMode) {
			commandSender.resetDevice();
		} else {
			if (connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
				return;
			}

			WisePadController.packetBuffer.resetCommand();
			boolean result = this.sendCommand((QueuedCommand) new Packet(
					(byte) 44, new byte[] { keyIndex }));
			if (!result) {
				this.notifyError(CommandError.DEVICE_BUSY, "");
				return;
			}

			WisePadController.pendingVerify = true;
		}
	}

	/**
	 * Firmware mode sends the text in a table under "data". Otherwise the hex text must be a
	 * multiple of 16 characters long, which is 8 bytes, and it is decoded and sent from block 0
	 * through sendNextBlock. An empty string passes the check but sends nothing, and the expected
	 * command is cleared even when the length check fails.
	 */
	public final void setText(String text) {
		if (firmwareMode) {
			Hashtable params = new Hashtable();
			params.put("data", text);
			commandSender.sendDataString(params);
		} else {
			if (WisePadController.connectionMode == BluetoothVersion.AUDIO
					&& !AudioSupport.isReady(null)) {
				this.notifyAudioBusy();
			} else {
				WisePadController.packetBuffer.resetCommand();

				if (text.length() % 16 != 0) {
					this.notifyError(CommandError.INPUT_INVALID, "");
				} else {
					WisePadController.pendingData = HexConverter.fromHex(text);
					WisePadController.blockIndex = 0;
					this.sendNextBlock();
				}
			}
		}
	}

	public static BluetoothVersion getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Works only from NONE. The mode is set to BLUETOOTH_2 before the link connects, so
	 * sendCommand routes to it from then on. Every other mode reports an error, with
	 * BTV2_ALREADY_STARTED when a classic link is already active.
	 */
	public final void connectBluetooth(BluetoothDevice btDevice,
			BluetoothSocket socket) {
		if (getConnectionMode() == BluetoothVersion.NONE) {
			connectionMode = BluetoothVersion.BLUETOOTH_2;
			linkController.connectBluetooth(btDevice, socket);
			return;
		} else if (getConnectionMode() == BluetoothVersion.AUDIO) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_2) {
			notifyError(CommandError.BTV2_ALREADY_STARTED, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.SERIAL) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Works only on a classic link. In firmware mode the sender is told first, then the link is
	 * closed and the mode returns to NONE. Unlike disconnect, this does not clear firmwareMode or
	 * the stored payment.
	 */
	public final void disconnectBluetooth() {
		if (connectionMode == BluetoothVersion.BLUETOOTH_2) {
			if (firmwareMode) {
				commandSender.disconnectBluetooth2();
			}
			linkController.disconnect();
			connectionMode = BluetoothVersion.NONE;
			return;
		} else if (getConnectionMode() == BluetoothVersion.AUDIO) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.SERIAL) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			this.notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		}
	}

	/**
	 * Works only from NONE and needs API level 18 (JELLY_BEAN_MR2) or later plus the
	 * FEATURE_BLUETOOTH_LE system feature. Without these it reports BTV4_NOT_SUPPORTED and leaves
	 * the mode at NONE.
	 */
	public final void connectBluetoothLe(BluetoothGatt bleGatt,
			BluetoothGattCharacteristic char_write,
			BleSession setting, Object lock) {

		if (getConnectionMode() == BluetoothVersion.NONE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					&& context.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
				connectionMode = BluetoothVersion.BLUETOOTH_4;
				linkController.connectBluetoothLe(bleGatt, char_write, setting,
						lock);
				return;
			} else {
				notifyError(CommandError.BTV4_NOT_SUPPORTED, "");
			}
		} else if (getConnectionMode() == BluetoothVersion.AUDIO) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_2) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
			notifyError(CommandError.BTV4_ALREADY_STARTED, "");
		} else if (getConnectionMode() == BluetoothVersion.SERIAL) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}

	}

	/**
	 * Works only when the mode is BLUETOOTH_4, and repeats the API level and feature check from
	 * connectBluetoothLe. In firmware mode the sender is told first, then the BLE link is closed
	 * and the mode returns to NONE.
	 */
	@Deprecated
	public final void disconnectBluetoothLe() {
		if (getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					&& context.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (firmwareMode) {
					commandSender.disconnectBluetooth4();
				}
				linkController.disconnectLe();
				connectionMode = BluetoothVersion.NONE;
				return;
			} else {
				notifyError(CommandError.BTV4_NOT_SUPPORTED, "");
			}
		} else if (getConnectionMode() == BluetoothVersion.AUDIO) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.BLUETOOTH_2) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (getConnectionMode() == BluetoothVersion.SERIAL) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			this.notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		}

	}

	/**
	 * Parses tag data.
	 * 
	 * @param tlv
	 *            data to parse
	 * @return Hashtable containing the parsed data
	 */
	public static Hashtable parseTags(String tlv) {
		return TlvParser.parse(tlv);
	}

}
