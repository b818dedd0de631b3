/*
 * Drives one card reader through an IdTechHelper, which reports back through this class's
 * ReaderCallback methods. Those callbacks become numbered messages posted to eventHandler, and
 * swiped data is parsed into a masked Card. showBluetoothConnectPrompt builds a two-page wizard
 * dialog, registers a discovery receiver and starts a polling timer. closeBluetoothPrompt
 * dismisses the dialog and unregisters the receiver. While the wizard is active, a connection
 * starts a counter-driven sequence of setting commands in applyDefaultSteps. Each success
 * acknowledgement and an 8-second timer advance that sequence. The sequence ends by posting
 * message 14, then message 1.
 */
package com.ralnenor.models;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenor.interfaces.ValvoNixBluetoothHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ResourceHelper;
import com.reader.bluetooth.IdTechHelper;
import com.reader.bluetooth.ReaderCallback;

import debug.log.util.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class linked to a single bluetooth reader
 *
 */
public final class BluetoothReader implements ReaderCallback {
	Context context;
	BluetoothAdapter bluetoothAdapter;
	ValvoNixBluetoothHandler bluetoothHandler;
	private IdTechHelper idTechHelper = null;
	private BroadcastReceiver discoveryReceiver;
	/**
	 * Set by connectToBluetoothReader when it accepts an address and cleared when it rejects one;
	 * the getter turns null into "".
	 */
	private String connectedAddress;
	/**
	 * Static, so every instance shares it; filled from the payload of infoId 18 in onReceivedData.
	 */
	public static String serialNumber = "";
	/**
	 * Step index for applyDefaultSteps: 1 to 7 select a step, and -1 or 8 match no case, so the
	 * sequence is idle. Volatile because the settings timer thread and the reader callbacks both
	 * read and write it.
	 */
	volatile int btSettingsCounter = -1;
	/**
	 * Created by setDefaultBTMagSettings and cancelled by closeBluetoothPrompt.
	 */
	private Timer settingsTimer;
	private Dialog dialog;
	/**
	 * Set when the wizard opens; onConnected uses it to choose between running the settings
	 * sequence and reporting the connection at once.
	 */
	private boolean promptActive = false;

	/**
	 * Raw map cleared each time the wizard opens; startDiscovery only starts a scan while it is
	 * empty.
	 */
	HashMap foundDevices = new HashMap();

	// Bluetooth event handler
	private Handler eventHandler = new BluetoothMessageHandler(this,
			Looper.myLooper());

	public BluetoothReader(Context context, ValvoNixBluetoothHandler handler) {
		this.context = context;
		this.bluetoothHandler = handler;
		// BluetoothManager exists from API 18; older devices fall back to the default adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			bluetoothAdapter = ((BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		else
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Runs last because the helper is built from context and the adapter must already be set
		// for later connects.
		initializeBluetoothReader();
	}

	/**
	 * Initialize bluetooth reader object and classes
	 */
	private void initializeBluetoothReader() {
		Logger.log("initializeBluetoothReader");

		// Any previous helper is released before it is replaced, so only the new helper delivers
		// callbacks to this object.
		if (idTechHelper != null) {
			Logger.log("initializeBluetoothReader: mIdTechHelper is set");
			idTechHelper.release();
			idTechHelper = null;
		}
		idTechHelper = new IdTechHelper(context);
		idTechHelper.setCallback(this);
	}

	/**
	 * Whether we're connected to a Bluetooth reader
	 */
	public boolean isBluetoothConnected() {
		// A missing helper counts as not connected.
		if (idTechHelper == null)
			return false;
		return idTechHelper.isConnected();
	}

	/**
	 * Return the address of the currently connected reader
	 */
	public String getConnectedBluetoothAddress() {
		if (connectedAddress == null)
			return "";
		return connectedAddress;
	}

	/**
	 * Return the name of the currently connected reader
	 */
	public String getConnectedBluetoothName() {
		// Always returns an empty string, whatever reader is connected.
		return "";
	}

	/**
	 * Show the Bluetooth linking wizard dialog
	 */
	public void showBluetoothConnectPrompt() {
		// A final holder lets the separate Next-button and key listener objects share one mutable
		// cancel flag.
		final AtomicBoolean cancelled = new AtomicBoolean();
		cancelled.set(false);

		promptActive = true;
		// Clearing the map lets startDiscovery scan again for this wizard session.
		foundDevices.clear();

		final WizardPagerAdapter adapter = new WizardPagerAdapter(this);
		final Button mButton = new Button(context);

		// One list shared by the poll task and the discovery receiver.
		final LinkedList<String> pairedDevices = new LinkedList<String>();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Bluetooth Linking Wizard");

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout wizardLayout = new RelativeLayout(context);
		wizardLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ViewPager wizardPager = new ViewPager(context);
		wizardPager.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Layouts and ids are looked up by name at runtime through ResourceHelper rather than
		// through generated R constants.
		View page = inflater.inflate(
				ResourceHelper.getResourceId(context, "layout", "bt_prompt_turn_on"), null);
		// initialize second page
		final View page2 = inflater.inflate(
				ResourceHelper.getResourceId(context, "layout", "bt_prompt_connect"), null);
		final ImageView readerOn = (ImageView) page2.findViewById(ResourceHelper.getResourceId(context,
				"id", "bt_reader_holder_on"));
		final ImageView readerOff = (ImageView) page2.findViewById(ResourceHelper.getResourceId(context,
				"id", "bt_reader_holder_off"));
		final TextView pageStatus = (TextView) page2.findViewById(ResourceHelper.getResourceId(context,
				"id", "wizard_status"));
		pageStatus.setText("Searching for Bluetooth Reader...");
		LinearLayout bluetoothLinkFail = (LinearLayout) page2
				.findViewById(ResourceHelper.getResourceId(context, "id", "wizard_helper"));
		// The failure help block starts hidden; the poll task receives a reference to it.
		bluetoothLinkFail.setVisibility(View.GONE);

		final Handler handler = new Handler();
		// The poll task first runs after 400 ms and then every 800 ms; the Handler passed to it is
		// bound to the thread calling this method.
		Timer readerCheck = new Timer();
		readerCheck.schedule(new WizardPollTask(this, handler, readerOff,
				readerOn, adapter, pairedDevices, bluetoothLinkFail,
				pageStatus), 400, 800);

		// PAGE 1: Turn on Bluetooth
		adapter.addPage(page);
		// PAGE 2: Connect reader via Bluetooth
		adapter.addPage(page2);

		wizardPager.setAdapter(adapter);
		wizardPager.setOnTouchListener(new WizardTouchListener(this));
		wizardPager.setOnPageChangeListener(new WizardPageChangeListener(this,
				adapter, mButton));

		mButton.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mButton.setText("Next");
		mButton.setOnClickListener(new WizardNextClickListener(this, adapter,
				wizardPager, cancelled));
		mButton.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable",
				"button_selector"));
		// The cast holds because the params set just above are RelativeLayout.LayoutParams;
		// ALIGN_PARENT_BOTTOM pins the button below the pager.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButton
				.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mButton.setLayoutParams(params);

		wizardLayout.addView(wizardPager);
		wizardLayout.addView(mButton);

		builder.setView(wizardLayout);

		builder.setOnKeyListener(new WizardKeyListener(this, cancelled));

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// Create a BroadcastReceiver for ACTION_FOUND
		discoveryReceiver = new DeviceDiscoveryReceiver(this, pairedDevices,
				pageStatus);

		// The receiver is registered before the dialog shows; closeBluetoothPrompt is the matching
		// unregister.
		context.registerReceiver(discoveryReceiver, filter);
		// The dialog is kept so closeBluetoothPrompt can dismiss it.
		dialog = builder.show();
	}

	/**
	 * Closes the currently visible Bluetooth Wizard dialog
	 */
	public void closeBluetoothPrompt() {
		// If the wizard was never shown, this does nothing, and the settings timer is not
		// cancelled either.
		if (dialog != null) {
			dialog.dismiss();
			if (settingsTimer != null)
				settingsTimer.cancel();
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example on a second close; any such exception is ignored.
			try {
				context.unregisterReceiver(discoveryReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Start pairing sequence, this inculdes reflecting into the android device
	 * bluetooth.
	 */
	@SuppressWarnings("unchecked")
	private synchronized boolean pairDevice2(BluetoothDevice device) {
		// Discovery is cancelled before bonding starts. createBond is called through reflection
		// and only starts an asynchronous bond, so true means the call returned, not that pairing
		// finished. Any exception shows a toast and returns false.
		Toast.makeText(context, "Pairing Bluetooth Reader...",
				Toast.LENGTH_LONG).show();
		try {
			bluetoothAdapter.cancelDiscovery();
			Logger.log("pairDevice(): Start Pairing...");
			Method m = device.getClass().getMethod("createBond",
					(Class[]) null);
			m.invoke(device, (Object[]) null);
			Logger.log("pairDevice(): Pairing finished.");
			return true;
		} catch (Exception e) {
			Logger.log("pairDevice(): " + e.getMessage());
			Toast.makeText(context,
					"Unable to communicate with reader. Please try again.",
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Bluetooth reader connection
	 */
	public boolean connectToBluetoothReader(String address) {
		// Returns false and clears the stored address when the helper is missing or the address is
		// null or empty.
		if (idTechHelper == null || address == null || address.isEmpty()) {
			connectedAddress = null;
			Logger.log("Bluetooth address null error");
			return false;
		} else {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			// The result arrives later through onConnected or onConnectedError; true only means
			// the connect request was issued. getRemoteDevice throws IllegalArgumentException for
			// a malformed address.
			idTechHelper.connect(device);
			connectedAddress = address;
			Logger.log("Bluetooth address: " + device.getAddress() + " | "
					+ connectedAddress);
			return true;
		}
	}

	/**
	 * Apply the default BT Mag reader settings
	 */
	public void setDefaultBTMagSettings() {
		Logger.log("Setting default BT Mag settings...");
		// The counter is set to 1 and onReceivedSuccess is called directly, so step 1 runs at
		// once. DefaultSettingsTask is then scheduled with no delay and an 8000 ms period.
		btSettingsCounter = 1;
		onReceivedSuccess(5);
		settingsTimer = new Timer();
		settingsTimer.schedule(new DefaultSettingsTask(this), 0, 8000);
	}

	/**
	 * Converts a hex string into a byte array
	 * 
	 * @param str : String of hex values
	 * @return Byte array
	 */
	private static byte[] hexToBytes(String str) {
		// Each pair of hex characters becomes one byte, high digit shifted left 4 plus low digit.
		// For example, "A0" gives 10<<4 + 0 = 160, which the cast stores as -96.
		byte[] buffer = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2)
			buffer[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
					.digit(str.charAt(i + 1), 16));
		return buffer;
	}

	/**
	 * Clean up instance
	 */
	public void destroy() {
		// Only releases the helper and keeps the reference, so isBluetoothConnected still asks the
		// released helper.
		if (idTechHelper != null) {
			idTechHelper.release();
		}
	}

	/**
	 * Separate card data string into parts
	 */
	private static Card parseCardData(byte[] cardData) {
		Logger.log("cardData: " + cardData);
		String strMsrData = new String(cardData);
		Logger.log("!!strMsrData length: " + strMsrData.length());
		String strMsrDataHEX = Logger.toHex(cardData);
		Logger.log("cardData in HEX length: " + strMsrDataHEX.length());
		// A separate copy of the raw bytes is stored in the Card through setMsrData, so the Card
		// does not share the caller's array.
		byte[] msrData = new byte[cardData.length];
		System.arraycopy(cardData, 0, msrData, 0, cardData.length);

		// Grab the card data from msr
		String[] dataTracks = strMsrData.split("\\^");
		Card result = null;

		// Returns null unless there are at least 3 fields, field 0 has at least 16 characters and
		// field 2 has at least 4.
		if (dataTracks.length < 3 || dataTracks[0].length() < 16
				|| dataTracks[2].length() < 4) {
			// Track data missing or incomplete
		} else {
			String trackData = dataTracks[0];
			// The number is the last 16 characters of field 0. For example, "%B1234567890123456"
			// gives start 2, prefix "1234" for CardType.fromPrefix and last4 "3456".
			int start = trackData.length() - 16;
			int end = trackData.length();
			String number = trackData.substring(start, end);
			String cardType = number.substring(0, 4);
			Logger.log(cardType);
			String last4 = number.substring(number.length() - 4,
					number.length());
			Logger.log(cardType);

			// Mask all but the last 4 digits
			number = "**** **** ****" + last4;

			trackData = dataTracks[1];
			// Name parts are joined in reverse order, each followed by a space: "LAST/FIRST"
			// becomes "FIRST LAST ".
			String[] nameParts = trackData.split("/");
			StringBuilder tempName = new StringBuilder(nameParts.length);
			for (int i = nameParts.length - 1; i >= 0; --i) {
				tempName.append(nameParts[i]);
				tempName.append(" ");
			}

			String exp = dataTracks[2];
			// The first four expiry characters are read as YYMM: "0103" gives year 1 and month 3.
			// Non-numeric digits return null, which onReceivedData reports as message 5.
			String shortExp = exp.substring(0, 4);
			Integer exp_month;
			Integer exp_year;
			try {
				exp_month = Integer.valueOf(shortExp.substring(2, 4));
				exp_year = Integer.valueOf(shortExp.substring(0, 2));
			} catch (NumberFormatException e) {
				return null;
			}
			// The postal code is always empty, because the track data gives none here.
			String postal = "";

			result = new Card(number, exp_month, exp_year, postal,
					tempName.toString(), last4, CardType.fromPrefix(cardType));
			result.setMsrData(msrData);
		}
		return result;
	}

	@Override
	public void onConnected() {
		Logger.log("BT: onConnected");
		if (promptActive)
			setDefaultBTMagSettings();
		else
			eventHandler.sendMessage(eventHandler
					.obtainMessage(1));
	}

	@Override
	public void onConnectedError(int errorState, String errorMsg) {
		String errorCode = "";
		Message msg = null;
		switch (errorState) {
		case 1:
			errorCode = "ERROR_EXCEPTION";
			msg = eventHandler
					.obtainMessage(12);
			break;

		case 3:
			errorCode = "ERROR_INVALID_ADDRESS";
			msg = eventHandler
					.obtainMessage(13);
			break;

		case 2:
			errorCode = "ERROR_NO_BLUETOOTH_DEVICE";
			msg = eventHandler
					.obtainMessage(13);
			break;

		case 0:
			errorCode = "ERROR_UNSUPPORTED";
			msg = eventHandler
					.obtainMessage(7);
			break;

		// Not sure when this gets thrown; it is reported as a connection
		// failure.
		case 6:
			errorCode = "OPERATION_OK";
			msg = eventHandler
					.obtainMessage(12);
			break;
		case 21:
			errorCode = "OPERATION_FAILED";
			msg = eventHandler
					.obtainMessage(12);
			break;
		}
		Logger.log("BT: onConnectedError: " + errorCode + ": " + errorMsg);
		// An errorState not listed above leaves msg null, and no message is sent then.
		if (msg != null)
			eventHandler.sendMessage(msg);
	}

	@Override
	public void onDisconnected() {
		Logger.log("BT: onDisconnected");
		eventHandler
				.sendMessage(eventHandler
						.obtainMessage(2));

	}

	@Override
	public void onReceivedData(int infoId, byte[] info) {
		Logger.log("BT: onReceivedData");

		switch (infoId) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		case 10:
			break;
		case 12:
			break;
		case 13:
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 18:
			// The serial number drops the first 2 and last 2 bytes: a 10-byte payload yields bytes
			// 2 to 7, a 6-character string. Payloads under 4 bytes are skipped.
			if (info == null || info.length < 4)
				break;
			byte[] data = new byte[info.length - 4];
			System.arraycopy(info, 2, data, 0, info.length - 4);
			// this is the serialNumber
			serialNumber = new String(data);
			break;
		default:
			String strMsrData = new String(info);
			// Payloads of 12 characters or fewer are ignored. A parse failure posts message 5; a
			// valid card posts message 4 with the Card as obj.
			if (strMsrData.length() > 12) {
				Card result = parseCardData(info);
				if (result == null) {
					// There is something wrong with the track data.
					eventHandler.sendMessage(eventHandler
							.obtainMessage(5));
				} else {
					eventHandler
							.sendMessage(eventHandler
									.obtainMessage(
											4,
											result));
				}
			}
			break;
		}
	}

	@Override
	public void onReceivedFailed() {
		Logger.log("BT: onReceivedFailed");
	}

	@Override
	public void onReceivedSuccess(int infoId) {
		Logger.log("BT: onReceivedSuccess : " + infoId + ". btSettingsCounter: "
				+ btSettingsCounter);
		applyDefaultSteps();
	}

	/**
	 * Applies the next default setting step to the BT reader; also run
	 * periodically by a timer
	 */
	void applyDefaultSteps() {
		Logger.log("setDefaultSteps. btSettingsCounter: " + btSettingsCounter);
		if (idTechHelper != null) {
			switch (btSettingsCounter) {
			case 1:
				Logger.log("Enabling reader");
				idTechHelper.enableReader((byte) 0x31);
				btSettingsCounter++;
				break;
			case 2:
				Logger.log("Setting track data");
				idTechHelper.setTrackData((byte) 0x33);
				btSettingsCounter++;
				break;
			case 3:
				Logger.log("Setting encryption");
				idTechHelper.setEncryption((byte) 0x31);
				btSettingsCounter++;
				break;
			case 4:
				idTechHelper.setMode((byte) 0x31);
				btSettingsCounter++;
				break;
			case 5:
				btSettingsCounter++;
				Logger.log("Encoding command...");
				byte[] command = hexToBytes("025385013103E7");
				if (!idTechHelper.sendCommand(command)) {
					Logger.log("Encoding command failed to send! Please check status of BT Reader.");
					// Unable to send to the reader
					idTechHelper.release();
					btSettingsCounter = -1;
				}
				break;
			case 6:
				btSettingsCounter++;
				Logger.log("ExpirationDate command...");
				command = hexToBytes("02535001310332");
				if (!idTechHelper.sendCommand(command)) {
					Logger.log("ExpirationDate command failed to send! Please check status of BT Reader.");
					// Unable to send to the reader
					idTechHelper.release();
					btSettingsCounter = -1;
				}
				break;
			case 7:
				Logger.log("BT default settings completed");
				eventHandler
						.sendMessage(eventHandler
								.obtainMessage(14));
				btSettingsCounter++;
				if (promptActive)
					eventHandler
							.sendMessage(eventHandler
									.obtainMessage(1));
				break;
			}
		}
	}

	/**
	 * Restarts Bluetooth discovery; discovery is only started again while no
	 * devices have been found
	 */
	private void startDiscovery() {
		// Any scan in progress is cancelled first; a new scan starts only while foundDevices is
		// empty. The log shows false both when the scan is skipped and when the adapter refuses
		// it.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		boolean started = false;
		if (foundDevices.size() == 0)
			started = bluetoothAdapter.startDiscovery();
		Logger.log("Bluetooth discovery starting: " + started);
	}
}
