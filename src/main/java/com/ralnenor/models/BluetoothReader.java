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
import com.ralnenor.util.Logger;
import com.ralnenor.util.ResourceIds;
import com.evlalio.bluetooth.Checksum;
import com.evlalio.bluetooth.ReaderConnection;
import com.evlalio.bluetooth.ReaderListener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible for interfacing with Bluetooth Reader devices.
 * 
 */
public final class BluetoothReader implements ReaderListener {
    Context context;
    ValvoNixBluetoothHandler deviceHandler;
    
    private ReaderConnection idTechHelper = null;
    private BluetoothAdapter bluetoothAdapter;
    
    private String connectedName;
    private String connectedAddress;
    
    public static String serialNumber = "";
    
    volatile int btSettingsCounter = -1;
    
    private Dialog promptDialog;
    private boolean showingPrompt = false;
    private Timer settingsTimer;
    
    private final ReaderEventHandler eventHandler = new ReaderEventHandler(this);
    
    // Bluetooth discovery
    BroadcastReceiver discoveryReceiver;
    @SuppressWarnings("rawtypes")
	HashMap discoveredReaders = new HashMap();

	/**
	 * Main constructor to create the BluetoothReader object.
	 *
	 * @param context Current application context
	 * @param handler Callback handler to pass results/errors back
	 */
    @SuppressWarnings("deprecation")
    public BluetoothReader(Context context, ValvoNixBluetoothHandler handler){
    	this.context = context;
    	this.deviceHandler = handler;
    	
    	// Using the new BLE api requires api 18
        if (Build.VERSION.SDK_INT >= 18){
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        else{
        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }    
        
        initializeReader();
    }
    
    /**
     * Check to see if any Bluetooth Reader is currently connected. 
     *
     * @return A Boolean value if the Bluetooth Reader is connected.
     */
    public boolean isBluetoothConnected() {
    	if(idTechHelper == null) { 
    		return false; 
    	}
    	return idTechHelper.isConnected();
    }
    
    /**
     * Return the connected Bluetooth Reader address.
     *
     * @return The MAC address of the connected Bluetooth device
     */
    public String getConnectedBluetoothAddress() {
    	return connectedAddress == null ? "" : connectedAddress;
    }
    
    /**
     * Return the connected Bluetooth Reader name.
     *
     * @return The name of the connected Bluetooth device
     */
    public String getConnectedBluetoothName() {
    	return connectedName == null ? "" : connectedName;
    }
    
    /**
     * Shows the Bluetooth connection persistent dialog prompt to help users connect to their device.
     * This will quickly scan for the Bluetooth Reader and give in depth information as to its connection state.
     */
    public void showBluetoothConnectPrompt() {
    	final AtomicBoolean isClosing = new AtomicBoolean();
    	isClosing.set(false);
    	
    	showingPrompt = true;
    	
    	discoveredReaders.clear();
    	final WizardState pagerAdapter = new WizardState(this);
    	final Button btnNext = new Button(context);
    	final LinkedList readers = new LinkedList();

    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	
    	alert.setCancelable(false);
    	alert.setTitle("Bluetooth Linking Wizard");
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout wizardLayout = new RelativeLayout(context);
    	wizardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
    	ViewPager pager = new ViewPager(context);
    	pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
        View promptTurnOn = inflater.inflate(ResourceIds.getResourceId(context, "layout", "bt_prompt_turn_on"), null);
        View promptConnect = inflater.inflate(ResourceIds.getResourceId(context, "layout", "bt_prompt_connect"), null);
        
        final ImageView reader1 = (ImageView) promptConnect.findViewById(ResourceIds.getResourceId(context, "id", "bt_reader_holder_on"));
        final ImageView reader2 = (ImageView) promptConnect.findViewById(ResourceIds.getResourceId(context, "id", "bt_reader_holder_off"));
        final TextView status = (TextView) promptConnect.findViewById(ResourceIds.getResourceId(context, "id", "wizard_status"));
        status.setText("Searching for Bluetooth Reader...");
        final LinearLayout wizardHelper = (LinearLayout) promptConnect.findViewById(ResourceIds.getResourceId(context, "id", "wizard_helper"));
        wizardHelper.setVisibility(View.GONE);
        
        final Handler dialogHandler = new Handler();
        new Timer().schedule(new LinkWizardBlinkTask(this, dialogHandler, reader2, reader1, pagerAdapter, readers, wizardHelper, status), 400, 800);
        
    	pagerAdapter.addView(promptTurnOn);
    	pagerAdapter.addView(promptConnect);
    	
    	pager.setAdapter(pagerAdapter);
    	pager.setOnTouchListener(new BluetoothTouchBlocker(this));
    	pager.setOnPageChangeListener(new WizardPageListener(this, pagerAdapter, btnNext));
        
        btnNext.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnNext.setText("Next");
        btnNext.setOnClickListener(new WizardNextClickListener(this, pagerAdapter, pager, isClosing));
        btnNext.setBackgroundResource(ResourceIds.getResourceId(context, "drawable", "button_selector"));
        
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) btnNext.getLayoutParams();
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        btnNext.setLayoutParams(buttonParams);
        
        wizardLayout.addView(pager);
        wizardLayout.addView(btnNext);
        
        alert.setView(wizardLayout);
        
        alert.setOnKeyListener(new WizardKeyListener(this, isClosing));
        
        // Make sure to listen to BT adapter stuff
		IntentFilter filter = new IntentFilter();
		
	    filter.addAction(BluetoothDevice.ACTION_FOUND);
	    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    
	    discoveryReceiver = new BluetoothDiscoveryReceiver(this, readers, status);
	    
		context.registerReceiver(discoveryReceiver, filter);

		promptDialog = alert.show();
    }
    
    /**
     * Close and remove the Bluetooth wizard prompt if currently showing.
     *
     */
    public void closeBluetoothPrompt() {    	
    	if(promptDialog != null) {
    		promptDialog.dismiss();
    		
    		if(settingsTimer != null) {
    			settingsTimer.cancel();
    		}
    		
    		try {
    			context.unregisterReceiver(discoveryReceiver);
    		}
    		catch (Exception ex) {
    			// Ignored, receiver may not be registered
    		}
    	}
    }
    
    /**
     * Internal method to pair a Bluetooth Reader.
     *
     * @param device The Bluetooth device to pair with
     */
    synchronized boolean pairDevice2(BluetoothDevice device) {
    	Toast.makeText(context, "Pairing Bluetooth Reader...", Toast.LENGTH_LONG).show();
    	
    	try {
    		bluetoothAdapter.cancelDiscovery();
    		
    		Logger.log("pairDevice(): Start Pairing...");
    		// Call device.createBond() using reflection
    		Method m = device.getClass().getMethod("createBond", (Class[])null);   		
    		m.invoke(device, (Object[])null);
    		Logger.log("pairDevice(): Pairing finished.");
    		
    		return true;
    	}
    	catch(Exception ex) {
    		Logger.log("pairDevice(): " + ex.getMessage());
    		Toast.makeText(context, "Unable to communicate with reader. Please try again.", Toast.LENGTH_SHORT).show();
    		return false;
    	}
    }
    
    /**
     * Start a Bluetooth discovery for available devices.
     *
     */
    final void startDiscovery() {
    	// Scan for Bluetooth devices and get the results in the BT discovery receiver
	    if (bluetoothAdapter.isDiscovering()) {
	        bluetoothAdapter.cancelDiscovery();
	    }
	    
	    boolean success = false;
	    if(discoveredReaders.size() == 0) {
	  	    success = bluetoothAdapter.startDiscovery();
	    }

	    Logger.log("Bluetooth discovery starting: " + success);
    }
    
    /**
     * Connect to a Bluetooth Reader using the provided MAC address.
     *
     * @param address The MAC address of the Bluetooth device connecting to
     * @return a boolean value if connection succeeded
     */
    public boolean connectToBluetoothReader(String address) {
    	if(idTechHelper == null || address == null || address.isEmpty()) {
    		connectedAddress = null;
    		Logger.log("Bluetooth address null error");
    		return false;
    	}
    	
    	BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		idTechHelper.connect(device);

		connectedAddress = address;
		Logger.log("Bluetooth address: " + device.getAddress() + " | " + connectedAddress);
		
		return true;
    }
    
    /**
     * Sets the default settings for the Bluetooth Mag Reader
     *
     */
    public void setDefaultBTMagSettings() {
    	Logger.log("Setting default BT Mag settings...");
    	
    	btSettingsCounter = 1;
    	
    	onReceivedSuccess(5);

        int timerScheduleDelay = 8000; // Period in milliseconds
        
    	settingsTimer = new Timer();
        settingsTimer.schedule(new LinkTimeoutTask(this), 0, timerScheduleDelay); 
    }
    
    /**
     * Initialize the Bluetooth Reader for settings/connection
     *
     */
    private void initializeReader() {
    	Logger.log("initializeBluetoothReader");

		if (idTechHelper != null) {
	    	Logger.log("initializeBluetoothReader: mIdTechHelper is set");
			idTechHelper.disconnect();
	    	idTechHelper = null;
		}
	
		idTechHelper = new ReaderConnection(context);
		idTechHelper.setListener(this);
    }
    
    /**
     * Parse the hex string into a byte array
     *
     * @param hexString The hex String of values
     * @return byte array of the formatted hex String
     */
    private static byte[] hexStringToBytes(String hexString) {
    	int len = hexString.length();
		byte[] data = new byte[len / 2];
	
		for (int i = 0; i < len; i += 2) {
		    data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
		}
		return data;
    }
    
    /**
     * Destroys instance and disconnects from reader if connected
     *
     */
    public void destroy() {
    	if (idTechHelper != null) {
    		idTechHelper.disconnect();
		}
    }
    
    /**
     * Take the byte array and parse the data into a Card object
     *
     * @param cardData Card byte array
     * @return Card object
     */
    private Card parseCardData(byte[] cardData){
		String rawString = new String(cardData);
		
		Checksum.update(cardData);

		byte[] rawBytes = new byte[cardData.length];
		// Fill new array with data from old array
		System.arraycopy(cardData, 0, rawBytes, 0, cardData.length);
		
		String[] cardDataItems = rawString.split("\\^"); // must escape the ^ as it is a special character
		
		// Invalid if it does not have 3 items
		if(cardDataItems.length < 3) {
			return null;
		}
		
		// PAN
		String pan = cardDataItems[0];
		if(pan.length() < 16 || cardDataItems[2].length() < 4) {
			return null;
		}
		int startIndex = pan.length() - 16;
		int endIndex = pan.length();
		pan = pan.substring(startIndex, endIndex);
		
		String first4 = pan.substring(0, 4);
		String last4 = pan.substring(pan.length() - 4, pan.length());
		String maskedPan = "**** **** ****" + last4;
		
		// Card Name
		String[] names = cardDataItems[1].split("/");
		StringBuilder sb = new StringBuilder(names.length);
		for(int i = names.length - 1; i > -1; i--) {
			sb.append(names[i]);
			sb.append(" ");
		}
		
		// Expiration Date (YYMM -> MM, YY)
		String expDate = cardDataItems[2].substring(0, 4);
		Integer expiryMonth;
		Integer expiryYear;
		try {
			expiryMonth = Integer.valueOf(expDate.substring(2, 4));
			expiryYear = Integer.valueOf(expDate.substring(0, 2));
		} catch (NumberFormatException e) {
			return null;
		}
		String cv = "";
		
		Card card = new Card(maskedPan, expiryMonth, expiryYear, cv, sb.toString(), last4, CardType.fromNumber(first4), false);
		card.setCardData(rawBytes);
		
		return card;
    }
    
    /**
     * Called when the Bluetooth Reader has connected.
     */
	@Override
	public void onConnected() {
		Logger.log("BT: onConnected");
		
		if(showingPrompt) {
	    	setDefaultBTMagSettings();
		}
		else {
			eventHandler.sendMessage(eventHandler.obtainMessage(1));
		}
	}

	/**
	 * If an error occurred during connection, adjust message accordingly/inform user.
	 *
	 * @param errorCode Error code
	 * @param status Error status text
	 */
	@Override
	public void onConnectedError(int errorCode, String status) {
		String errorString = "";
		Message message = null;
		
		switch (errorCode) {
		case 1:
			errorString = "ERROR_EXCEPTION";
			message = eventHandler.obtainMessage(12);
			break;
		case 21:
			errorString = "OPERATION_FAILED";
			message = eventHandler.obtainMessage(12);

			break;
		case 6:
			errorString = "OPERATION_OK";
			message = eventHandler.obtainMessage(12);
			break;
		case 0:
			errorString = "ERROR_UNSUPPORTED";
			message = eventHandler.obtainMessage(7);			
			break;
		case 2:
			errorString = "ERROR_NO_BLUETOOTH_DEVICE";
			message = eventHandler.obtainMessage(13);			
			break;
		case 3:
			errorString = "ERROR_INVALID_ADDRESS";
			message = eventHandler.obtainMessage(13);
			break;
		}
		
		Logger.log("BT: onConnectedError: " + errorString + ": " + status);
		
		eventHandler.sendMessage(message);
	}

	@Override
	public void onDisconnected() {
		Logger.log("BT: onDisconnected");
		
		eventHandler.sendMessage(eventHandler.obtainMessage(2));
	}

	@Override
	public void onReceivedData(int serviceType, byte[] data) {
		Logger.log("BT: onReceivedData");
		
		Card card = null;
		
		switch(serviceType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			break;

		case 18:
			// Get serial number
			if(data == null || data.length < 4) {
				break;
			}
			byte[] bytes = new byte[data.length - 4];
			System.arraycopy(data, 2, bytes, 0, data.length - 4);
			serialNumber = new String(bytes);
			break;
		default:
			if(new String(data).length() > 12) {
				card = parseCardData(data);
				
				if(card == null) {
					eventHandler.sendMessage(eventHandler.obtainMessage(5));
					break;
				}
				
				eventHandler.sendMessage(eventHandler.obtainMessage(4, card));
			}			
			break;
		}
	}

	@Override
	public void onReceivedFailed(int value) {
		Logger.log("BT: onReceivedFailed");
	}

	@Override
	public void onReceivedSuccess(int value) {
		Logger.log("BT: onReceivedSuccess : " + value + ". btSettingsCounter: " + btSettingsCounter);
		runNextDefaultStep();
	}
	
	/**
	 * Sets all default byte settings for the Bluetooth Reader
	 *
	 */
	final void runNextDefaultStep()
	{		
		Logger.log("setDefaultSteps. btSettingsCounter: " + btSettingsCounter);

		if(idTechHelper != null)
		{
			switch(btSettingsCounter)
			{
			// Enable reader format
			case 1:
				Logger.log("Enabling reader");
				idTechHelper.setFormat(49);
				btSettingsCounter++;
				break;
			// Send track data
			case 2:
				Logger.log("Setting track data");
				idTechHelper.setTrackSelection(51);
				btSettingsCounter++;
				break;
			case 3:
				Logger.log("Setting encryption");
				idTechHelper.setEncryption(49);	
				btSettingsCounter++;
				break;
			
			case 4:
				idTechHelper.setTrackData(49);
				btSettingsCounter++;
				break;
				
			case 5:
				btSettingsCounter++;
				// Send encoding command
				Logger.log("Encoding command...");
				String encodingCommandHex = "025385013103E7";
				
				byte[] encodingBytes = hexStringToBytes(encodingCommandHex);

				if(!idTechHelper.sendBytes(encodingBytes)) {
					Logger.log("Encoding command failed to send! Please check status of BT Reader.");
					idTechHelper.disconnect();
					btSettingsCounter = -1;
				}
				
				break;
			case 6:
				btSettingsCounter++;
				// Send expiration command
				Logger.log("ExpirationDate command...");
				String expiryCommandHex = "02535001310332";
				final byte[] expiryBytes = hexStringToBytes(expiryCommandHex);

				if(!idTechHelper.sendBytes(expiryBytes)) {
					Logger.log("ExpirationDate command failed to send! Please check status of BT Reader.");
					idTechHelper.disconnect();
					btSettingsCounter = -1;
				}
				break;
			case 7:
				Logger.log("BT default settings completed");
				eventHandler.sendMessage(eventHandler.obtainMessage(14));
				btSettingsCounter++;
				
				if(showingPrompt) {
					eventHandler.sendMessage(eventHandler.obtainMessage(1));
				}
			default:
				break;
			}
		}
	}
}
