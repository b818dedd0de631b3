/*
 * Connects the app to a Bluetooth card-swipe reader through a BluetoothCardReader helper, runs a
 * two-page linking wizard that discovers, pairs and connects a matching device, and relays reader
 * events to a ValvoNixBluetoothHandler. Helper callbacks arrive through the CardReaderCallback
 * methods and are turned into numbered Messages that ReaderMessageHandler delivers to the listener
 * on its looper thread. While the wizard is showing, a new connection first runs a numbered
 * sequence of reader settings driven by btSettingsCounter, advanced by onReceiveSuccess and by a
 * periodic timer, and the connection is reported only at its last step. Swiped data is split on
 * '^' into account, name and expiry fields and delivered as a masked Card. The Context must be an
 * Activity for the wizard, because showBluetoothConnectPrompt casts it.
 */
package com.ralnenor.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenor.ByteUtils;
import com.ralnenor.BluetoothCardReader;
import com.ralnenor.CardReaderCallback;
import com.ralnenor.Logger;
import com.ralnenor.ResourceLookup;
import com.ralnenor.interfaces.ValvoNixBluetoothHandler;
import com.ralnenor.util.CardType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides services for Bluetooth card readers.
 */
public final class BluetoothReader implements CardReaderCallback
{


    /**
     * Used to build the helper, dialogs, views and toasts and to register the link receiver;
     * showBluetoothConnectPrompt casts it to Activity.
     */
    private Context context;

    /**
     * Owns the reader connection; every connect, disconnect, setting and raw send goes through it.
     * Replaced in initializeReader.
     */
    private BluetoothCardReader idTechHelper = null;
    /**
     * Receives every event that ReaderMessageHandler dispatches.
     */
    private ValvoNixBluetoothHandler readerListener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Step of the settings sequence in runDefaultSteps: -1 means idle or aborted, 1 to 7 select
     * the next command, 8 means finished. Volatile because the settings Timer thread reads and
     * writes it too.
     */
    private volatile int btSettingsCounter = -1;
    /**
     * Created by setDefaultBTMagSettings; cancelled in closeBluetoothPrompt when it exists.
     */
    private Timer settingsTimer;
    /**
     * Runs the wizard's blink and watchdog task; created when the wizard opens and cancelled when
     * it closes.
     */
    private Timer blinkingImageTimer;
    /**
     * Handles discovery and bond broadcasts while the wizard is open; registered in
     * showBluetoothConnectPrompt and unregistered in closeBluetoothPrompt.
     */
    BroadcastReceiver linkReceiver;
    /**
     * Set by connectToBluetoothReader when a connect is requested, reset to null when the address
     * is rejected.
     */
    private String connectedAddress;
    private String connectedName;
    /**
     * Read by onConnected and runDefaultSteps to decide whether the settings sequence runs before
     * the connection is reported.
     */
    private boolean showingWizard = false;
    private Dialog linkingDialog;
    /**
     * Static, so one value is shared by every instance; filled from data type 18 in onDataReceived
     * and reset to "" when a disconnect message is handled.
     */
    public static String serialNumber = "";

    /**
     * Creates a new instance of the BluetoothReader class and binds the specified
     * events handler.
     *
     * @param context
     *      The Context this reader will operate within.
     *
     * @param readerListener
     *           The ValvoNix Bluetooth Reader Service events handler.
     */
    @SuppressWarnings("deprecation")
    public BluetoothReader(Context context, ValvoNixBluetoothHandler readerListener) {
        this.context = context;
        this.readerListener = readerListener;

        // Get a reference to the local Bluetooth adapter.
        this.bluetoothAdapter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() : BluetoothAdapter.getDefaultAdapter();
        // The helper is built at once, so isBluetoothConnected and connectToBluetoothReader work
        // right after construction.
        initializeReader();
    }

    /**
     * The Handler is created by a field initializer with the no-argument constructor, so it runs
     * on the looper of the thread that constructs BluetoothReader. The WeakReference keeps queued
     * messages from holding the reader; a message arriving after the reader is collected is
     * dropped.
     */
    static class ReaderMessageHandler extends Handler {
        private final WeakReference<BluetoothReader> readerRef;

        public ReaderMessageHandler(BluetoothReader reader) {
            readerRef = new WeakReference<BluetoothReader>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothReader reader = readerRef.get();
            if(reader != null ) {
                Logger.log("handleMessage: " + msg.what + " : " + msg.toString());
                // Each message code maps to one listener call, for example 1 to readerIsConnected,
                // 2 to readerIsDisconnected and 4 to readerCardResponse with a Card in obj; any
                // other code throws AssertionError on the handler thread.
                switch (msg.what) {
                    case 1:
                        Logger.log("Reader calls readerIsAttached");
                        reader.readerListener.readerIsConnected();
                        break;
                    case 0:
                        Logger.log("Reader calls readerIsConnecting");
                        reader.readerListener.readerIsConnecting();
                        break;
                    case 12:
                        Logger.log("Reader calls readerConnectionError");
                        reader.readerListener.readerConnectionError();
                        break;
                    case 2:
                        Logger.log("Reader calls readerIsDisconnected");
                        reader.readerListener.readerIsDisconnected();
                        // Cleared so the serial of a disconnected reader is not reported for the
                        // next one.
                        serialNumber = "";
                        break;
                    case 13:
                        Logger.log("Reader calls deviceNotFound");
                        reader.readerListener.deviceNotFound();
                        break;
                    case 5:
                        Logger.log("Reader calls deviceSwipeFailed");
                        reader.readerListener.deviceSwipeFailed();
                        break;
                    case 6:
                        Logger.log("Reader calls deviceSwipeTimeout");
                        reader.readerListener.deviceSwipeTimeout();
                        break;
                    case 4:
                        // onDataReceived sends code 4 only with a Card parsed from swipe data, so
                        // obj is set here.
                        final Card info = (Card) msg.obj;
                        Logger.log("Reader calls readerCardResponse");
                        reader.readerListener.readerCardResponse(info);
                        break;
                    case 7:
                        Logger.log("Reader calls deviceNotSupported");
                        reader.readerListener.deviceNotSupported();
                        break;
                    case 14:
                        Logger.log("Reader calls readerReset");
                        reader.readerListener.readerReset();
                        break;
                    case 8:
                        Logger.log("Reader calls readerTimeout");
                        reader.readerListener.readerTimeout();
                        break;
                    default:
                        Logger.log("Reader throws Unknown handler");
                        throw new AssertionError("Unknown handler message received: " + msg.what);
                }
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before
     * initializeReader registers this object for callbacks.
     */
    private final ReaderMessageHandler messageHandler = new ReaderMessageHandler(this);

    /**
     * Initialize BluetoothDevice
     */
    private void initializeReader()
    {
        Logger.log("initializeBluetoothReader");
        // stop if connected device if any.
        if (this.idTechHelper != null)
        {
            Logger.log("initializeBluetoothReader: mIdTechHelper is set");
            this.idTechHelper.disconnect();
            this.idTechHelper = null;
        }
        // create a new reader helper
        this.idTechHelper = new BluetoothCardReader(this.context);
        // From here on the helper's callbacks (onConnected, onDataReceived and the rest) arrive at
        // this object.
        this.idTechHelper.setListener((CardReaderCallback) this);
    }

    /**
     * Indicates whether bluetooth card reader is connected
     *
     * @return true if connected
     *         false if not
     */
    public boolean isBluetoothConnected() {

        // Before a helper exists this reports not connected instead of failing.
        if (this.idTechHelper == null) {
            return false;
        }

        return this.idTechHelper.isConnected();
    }

    /**
     * Get the bluetooth address of the connected reader.
     * @return returns the address of the connected reader, blank if none is connected
     */
    public String getConnectedBluetoothAddress() {
        // Callers get an empty string rather than null when no address was recorded.
        return this.connectedAddress == null ? "" : this.connectedAddress;
    }

    /**
     * Get the name of the connected reader.
     * @return returns the name of the connected reader, blank if none is connected
     */
    public String getConnectedBluetoothName() {
        return this.connectedName == null ? "" : this.connectedName;
    }

    /**
     * Displays the Bluetooth reader connect prompt.
     *
     */
    public void showBluetoothConnectPrompt() {
        // The back-key handler checks this flag: it is set while a close confirmation is showing
        // so a second one is not stacked, and both confirmation buttons set it back to false.
        final AtomicBoolean linkingCompleted = new AtomicBoolean();
        linkingCompleted.set(false);
        // Makes the next onConnected run the settings sequence instead of reporting the connection
        // at once.
        showingWizard = true;
        // startDiscovery starts a scan only when this map is empty, so it is cleared here so that
        // the search starts and readers seen before are handled again.
        this.discoveredDevices.clear();
        final WizardPagerAdapter wizardAdapter = new WizardPagerAdapter();
        final Button nextButton = new Button(this.context);
        // Progress markers: 1 is added when pairing starts or a bonded reader is found, 2 when
        // linking starts. Only its size is read, by the watchdog below, to see whether linking
        // moved on.
        final List list = new LinkedList();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(false);
        builder.setTitle("Bluetooth Linking Wizard");
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout wizardLayout = new RelativeLayout(this.context);
        wizardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT));
        final ViewPager viewPager = new ViewPager(this.context);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT));

        // Layouts and view ids are looked up by name at runtime through ResourceLookup rather than
        // through generated R constants.
        final View turnOnView = inflater.inflate(ResourceLookup.getResourceId(this.context, "layout", "bt_prompt_turn_on"), null);
        final View connectView = inflater.inflate(ResourceLookup.getResourceId(this.context, "layout", "bt_prompt_connect"), null);
        final ImageView readerOnView = (ImageView) connectView.findViewById(ResourceLookup.getResourceId(this.context, "id", "bt_reader_holder_on"));
        final ImageView readerOffView = (ImageView) connectView.findViewById(ResourceLookup.getResourceId(this.context, "id", "bt_reader_holder_off"));
        final TextView statusText = (TextView) connectView.findViewById(ResourceLookup.getResourceId(this.context, "id", "wizard_status"));
        statusText.setText("Searching for Bluetooth Reader...");
        final LinearLayout helperLayout = (LinearLayout) connectView.findViewById(ResourceLookup.getResourceId(this.context, "id", "wizard_helper"));
        helperLayout.setVisibility(View.GONE);
        // Timer tasks run on the Timer's own thread; this Handler, bound to the calling thread,
        // brings each tick back to that thread before views are touched.
        final Handler handler = new Handler();

        this.blinkingImageTimer = new Timer();

        // Each tick flips between the on and off reader images; on page 1 it also acts as a
        // watchdog that restarts discovery when linking stalls.
        TimerTask imageBlinker = new TimerTask()
        {
            boolean blinkOn = true;
            int elapsedTicks = 0;
            int lastListSize = 0;

            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (blinkOn) {
                            readerOffView.setVisibility(View.VISIBLE);
                            readerOnView.setVisibility(View.GONE);
                            blinkOn = false;
                        } else {
                            readerOffView.setVisibility(View.GONE);
                            readerOnView.setVisibility(View.VISIBLE);
                            blinkOn = true;
                        }

                        // Restart the search when the linking state hasn't changed for 40 ticks
                        if (wizardAdapter.currentPage == 1)
                        {
                            elapsedTicks++;
                            if (lastListSize == list.size()) {
                                if (elapsedTicks > 40) {
                                    elapsedTicks = 0;
                                } else if (elapsedTicks == 40) {
                                    Logger.log("Resetting linking wizard");
                                    helperLayout.setVisibility(View.VISIBLE);
                                    statusText.setText("Searching for Bluetooth Reader...");
                                    discoveredDevices.clear();
                                    startDiscovery();
                                }
                            } else {
                                lastListSize = list.size();
                                elapsedTicks = 0;
                            }
                        }

                    }
                });
            }
        };
        // First tick after 400 ms, then one every 800 ms, until closeBluetoothPrompt cancels the
        // timer.
        this.blinkingImageTimer.schedule(imageBlinker, 400, 800);

        // Page 0 asks for the reader to be turned on and page 1 shows the search; the order
        // matters because onPageSelected and the watchdog test for index 1.
        wizardAdapter.addPage(turnOnView);
        wizardAdapter.addPage(connectView);

        viewPager.setAdapter(wizardAdapter);
        // Consumes every touch, so the pager cannot be swiped and pages change only through
        // nextButton.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Do Nothing;
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the adapter's page index in step with the pager, because the watchdog
                // reads it.
                wizardAdapter.currentPage = i;

                // Entering page 1 starts discovery and relabels the button, since page 1 is the
                // last page and pressing it there asks to close.
                if (i == 1) {
                    nextButton.setText("Close");
                    startDiscovery();
                } else {
                    nextButton.setText("Next");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Do Nothing;
            }
        });


        nextButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        nextButton.setText("Next");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nextPage returns false the user is already on the last page, and the
                // close confirmation is shown instead of moving.
                if (wizardAdapter.nextPage()) {
                    // nextPage has already advanced currentPage; moving the pager then fires
                    // onPageSelected, which starts discovery on page 1.
                    viewPager.setCurrentItem(wizardAdapter.currentPage);
                } else {
                    // Yes closes the whole wizard through closeBluetoothPrompt; No only dismisses
                    // this confirmation.
                    AlertDialog d = new AlertDialog.Builder(context).setTitle("Bluetooth Linking Wizard").setMessage("Linking has not completed. Do you wish to close the wizard?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int whichButton) {
                            linkingCompleted.set(false);
                        }
                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int whichButton) {
                                    linkingCompleted.set(false);

                                    // Close the wizard
                                    closeBluetoothPrompt();
                                }
                    }).create();
                    d.setCancelable(false);
                    d.show();
                    // Marks the confirmation as showing, so the back key does not open a second
                    // one while it is up.
                    linkingCompleted.set(true);

                }
            }
        });

        /**
         * Style nextButton
         */
        nextButton.setBackgroundResource(ResourceLookup.getResourceId(this.context, "drawable", "button_selector"));
        // The cast holds because the params set on the button above are
        // RelativeLayout.LayoutParams; the rule pins the button to the bottom of the layout over
        // the pager.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButton.setLayoutParams(params);




        // Added after the pager, so the button is drawn above it.
        wizardLayout.addView(viewPager);
        wizardLayout.addView(nextButton);
        builder.setView(wizardLayout);

        // While no confirmation is showing, the back key opens the same close confirmation and is
        // consumed; otherwise false leaves the key to the dialog, which was made non-cancelable
        // and so stays open.
        builder.setOnKeyListener(new Dialog.OnKeyListener(){

            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

            // disable back key
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (!linkingCompleted.get()))
                {
                    // warn user that linking has not completed.
                    AlertDialog d = new AlertDialog.Builder(context).setTitle("Bluetooth Linking Wizard").setMessage("Linking has not completed. Do you wish to close the wizard?")

                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int whichButton) {
                                    linkingCompleted.set(false);
                                }
                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int whichButton) {
                                    linkingCompleted.set(false);

                                    // Close the wizard
                                    closeBluetoothPrompt();
                                }
                            }).create();
                    d.setCancelable(false);
                    d.show();
                    linkingCompleted.set(true);

                    return true;
                }
                else {
                    return false;
                }
            }});

            // Register our reciever
            final IntentFilter filter = new IntentFilter();
            // Found devices, bond changes and the end of a scan are all the wizard needs to move
            // from search to pairing to connection.
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            // Flow: a found reader that is already bonded is connected at once, others get a bond
            // request; a change to bonded connects; a finished scan calls startDiscovery again.
            this.linkReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action))
                    {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        Logger.log("BT Device found: " + device.getAddress() + " | " + device.getName() + "| bond state: " + device.getBondState());

                        // Only named devices whose name contains the filter text are used, and
                        // each name once per search because the map is keyed by name.
                        if (device.getName() != null && device.getName().contains("BT MAG") && !discoveredDevices.containsKey(device.getName())) {
                            discoveredDevices.put(device.getName(), device);

                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                // Already paired: connect right away
                                list.add(1);
                                statusText.setText("Linking Bluetooth Reader with your device...");
                                // Both markers are added together, so the watchdog sees the list
                                // grow and restarts its count.
                                list.add(2);
                                connectToBluetoothReader(device.getAddress());
                            } else {
                                // Try pairing; restart the search if it fails
                                if (pairDevice2(device)) {
                                    statusText.setText("Pairing with Bluetooth Reader...");
                                    list.add(1);
                                } else {
                                    statusText.setText("Searching for Bluetooth Reader...");
                                    list.clear();
                                    discoveredDevices.clear();
                                    startDiscovery();
                                }

                            }

                        }
                    }
                    // When the bond state of a device changes
                    else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        // -1 is returned when the extra is missing; only a change to bonded leads
                        // to a connect, other states are only logged.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        Logger.log("Bluetooth bond change detected: " + bondState);
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            statusText.setText("Linking Bluetooth Reader with your device...");
                            list.add(2);
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // This connects whatever device the broadcast names once it becomes
                            // bonded, including one bonded outside the name filter above.
                            connectToBluetoothReader(device.getAddress());
                        }

                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        Logger.log("Bluetooth discovery has finished ");
                        // Because startDiscovery only scans while the map is empty, once a reader
                        // has been recorded no new scan starts until the map is cleared.
                        startDiscovery();
                    }
                }
            };

            // Stays registered until closeBluetoothPrompt unregisters it.
            this.context.registerReceiver(this.linkReceiver, filter);

            // The cast throws ClassCastException unless the Context is an Activity; when the
            // Activity is finishing no dialog is shown and linkingDialog keeps its previous value.
            if (!((Activity)this.context).isFinishing()){
                this.linkingDialog = builder.show();
            }
    }

    /**
     * Closes the Bluetooth reader connect prompt.
     *
     */
    public void closeBluetoothPrompt() {

        // Timers and receiver are released only when a dialog was shown through this object.
        if (this.linkingDialog != null) {
            this.linkingDialog.dismiss();
            // settingsTimer exists only once setDefaultBTMagSettings has run.
            if (this.settingsTimer != null) {
                this.settingsTimer.cancel();
            }
            this.blinkingImageTimer.cancel();
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example on a second close; any such exception is ignored here.
            try {
            this.context.unregisterReceiver(this.linkReceiver);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reader name to device for the current search; keying by name ignores repeated found
     * broadcasts, and its emptiness decides whether startDiscovery scans.
     */
    HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<>();

    /**
     * Pair To Device
     * @param device device to Pair
     * @return true if the pairing request was sent, false otherwise
     */
    private synchronized boolean pairDevice2(BluetoothDevice device) {
        // The toast is shown before the bond request, whatever its outcome.
        Toast.makeText(context, "Pairing Bluetooth Reader...", Toast.LENGTH_LONG).show();

        boolean result = false;
        try{
            bluetoothAdapter.cancelDiscovery();
            Logger.log("pairDevice(): Start Pairing...");
            // createBond is looked up and called by reflection with no arguments; true means only
            // that the call did not throw, and the bond result arrives later as a bond-state
            // broadcast.
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Logger.log("pairDevice(): Pairing finished.");
            result = true;
        }catch (Exception e) {
            Logger.log("pairDevice(): " + e.getMessage());
            Toast.makeText(context, "Unable to communicate with reader. Please try again.", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Begin Device Discovery
     */
    final void startDiscovery() {

        // A running scan is cancelled first, so calling this restarts the search rather than
        // stacking scans.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        boolean result = false;
        // With devices already recorded no scan is started and false is logged.
        if (discoveredDevices.size() == 0) {
            result = bluetoothAdapter.startDiscovery();
        }
        Logger.log("Bluetooth discovery starting: " + result);
    }

    /**
     * Open device by BT address
     * @return boolean true if address is legit, false otherwise
     */
    public boolean connectToBluetoothReader(String address) {
        boolean result = false;

        // Needs a helper and a non-empty address; getRemoteDevice throws IllegalArgumentException
        // for a badly formed address. True means only that a connect was requested; the outcome
        // arrives through onConnected or onConnectionError.
        if (this.idTechHelper != null && address != null && !address.isEmpty()) {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            this.idTechHelper.connect(device);
            // Recorded as soon as the connect is requested, before any connection is confirmed.
            this.connectedAddress = address;
            Logger.log("Bluetooth address: " + device.getAddress() + " | " + this.connectedAddress);
            result = true;
        } else {
            this.connectedAddress = null;

            Logger.log("Bluetooth address null error");
        }
        return result;
    }

    public void setDefaultBTMagSettings() {
        Logger.log("Setting default BT Mag settings...");
        // Starting at step 1 and calling onReceiveSuccess directly sends the first setting at
        // once; the value 5 is only logged.
        this.btSettingsCounter = 1;
        this.onReceiveSuccess(5);

        // Checks run on the Timer's own thread, so runDefaultSteps is also called off the main
        // thread.
        int timerTaskDelay = 8000; // period between progress checks, in ms

        this.settingsTimer = new Timer();

        // Retry the current step when the counter hasn't moved since the last check
        this.settingsTimer.schedule(new TimerTask() {
            // Trace: step 1 leaves the counter at 2; the first check at 0 ms records 2. If no
            // success callback moves it within 8000 ms, the next check sees 2 again and runs step
            // 2, which was not yet sent, advancing to 3. At 8 or -1 the checks keep firing but
            // runDefaultSteps does nothing.
            int lastSeen = 0;

            public void run() {
                if (this.lastSeen == btSettingsCounter) {
                    runDefaultSteps();
                } else {
                    this.lastSeen = btSettingsCounter;
                }
            }
        }, 0, timerTaskDelay);
    }

    /**
     * Two hex digits make one byte, high digit first, for example "0A1F" gives 10 and 31. An odd
     * length throws StringIndexOutOfBoundsException at charAt(i + 1).
     */
    private static byte[] hexToBytes(String s) {
        int l = s.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Custom adapter for ViewPager.
     *
     */
    class WizardPagerAdapter extends PagerAdapter {

        private ArrayList<View> pages = new ArrayList<View>();
        /**
         * Tracked by hand, since the pager's position is not read back; updated by nextPage and
         * onPageSelected.
         */
        public int currentPage = 0;

        public Object instantiateItem(ViewGroup collection, int position) {
            View view = pages.get(position);
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns the page count after adding.
         */
        public int addPage(View view) {
            pages.add(view);
            return pages.size();
        }

        /**
         * currentPage moves back when false is returned, so it still names the page shown.
         */
        public boolean nextPage() {
            // Trace with two pages: from 0 it moves to 1 and returns true; from 1 it tries 2,
            // which is not below 2, steps back to 1 and returns false.
            currentPage++;
            if (currentPage < getCount()) {
                if (currentPage < getCount()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                currentPage--;
                return false;
            }
        }

    }

    /**
     * Cleanly disconnects the bluetooth reader and closes the sockets.
     */
    public void destroy()
    {
        // The helper is disconnected but kept, so isBluetoothConnected keeps asking it.
        if (this.idTechHelper != null) {
            this.idTechHelper.disconnect();
        }
    }

    /**
     * Returns null for data it cannot parse; onDataReceived turns that into a swipe-failed
     * message.
     */
    private Card parseCard(byte[] data)
    {
        // Decoded with the platform default charset, then split on '^' into account, name and
        // expiry fields.
        String track1 = new String(data);
        ByteUtils.toHexString(data);
        // A separate copy of the whole input is stored on the Card as raw data.
        byte[] cardData = new byte[data.length];
        System.arraycopy(data, 0, cardData, 0, data.length);
        String[] array = track1.split("\\^");

        // At least three fields are needed, the account field must hold 16 or more characters and
        // the expiry field 4 or more; otherwise null.
        if (array.length < 3)
        {
            return null;
        }

        if (array[0].length() < 16 || array[2].length() < 4)
        {
            return null;
        }

        //Parse primary account number and mask all but the last 4 digits
        final int beginIndex = array[0].length();
        // Takes the last 16 characters of the first field, so any leading characters are dropped.
        // Example: "%B1234567890123456" gives BIN "123456", last four "3456" and "**** ****
        // ****3456".
        String acctNumber = array[0].substring(beginIndex - 16, beginIndex);
        final String cardBin = acctNumber.substring(0, 6);
        final String lastFour = acctNumber.substring(acctNumber.length() - 4, acctNumber.length());
        acctNumber = "**** **** ****" + lastFour;

        //Parse name
        String[] nameArray = array[1].split("/");
        // The name field is split on '/' and its parts joined in reverse with a trailing space
        // each, for example "LAST/FIRST" gives "FIRST LAST ".
        StringBuilder name = new StringBuilder(nameArray.length);

        for (int i = nameArray.length - 1; i > -1; --i)
        {
            name.append(nameArray[i]);
            name.append(" ");
        }

        // The first four expiry characters are read as YYMM, for example "2512" gives year 25 and
        // month 12; non-digits make the card unparseable.
        String expireString = array[2].substring(0, 4);
        Integer month;
        Integer year;
        try
        {
            month = Integer.valueOf(expireString.substring(2, 4));
            year = Integer.valueOf(expireString.substring(0, 2));
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        // The card type is chosen by CardType.fromFirstTwo from the BIN.
        final Card info = new Card(acctNumber, month, year, "", name.toString(), cardBin, lastFour, CardType.fromFirstTwo(cardBin), false);
        // Keep a copy of the raw swipe data on the card.
        info.setRawData(cardData);
        return info;
    }

    @Override
    public void onConnected() {
        Logger.log("BT: onConnected");
        // With the wizard showing, the connection is reported only at the end of the settings
        // sequence; otherwise code 1 is sent at once.
        if (this.showingWizard) {
            this.setDefaultBTMagSettings();
        } else {
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        }
    }

    @Override
    public void onConnectionError(int errorCode, String errorMessage) {
        String code = "";
        Message msg = null;

        // Helper error codes 6, 1 and 21 become code 12 (connection error), 2 and 3 become 13
        // (device not found), and 0 becomes 7 (not supported); the label text is used only in the
        // log.
        switch (errorCode) {
            case 6:
                code = "OPERATION_OK";
                msg = messageHandler.obtainMessage(12);
                break;
            case 2:
                code = "ERROR_NO_BLUETOOTH_DEVICE";
                msg = messageHandler.obtainMessage(13);
                break;
            case 0:
                code = "ERROR_UNSUPPORTED";
                msg = messageHandler.obtainMessage(7);
                break;
            case 3:
                code = "ERROR_INVALID_ADDRESS";
                msg = messageHandler.obtainMessage(13);
                break;
            case 1:
                code = "ERROR_EXCEPTION";
                msg = messageHandler.obtainMessage(12);
                break;
            case 21:
                code = "OPERATION_FAILED";
                msg = messageHandler.obtainMessage(12);
                break;
        }
        Logger.log("BT: onConnectedError: " + code + ": " + errorMessage);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onDisconnected() {
        Logger.log("BT: onDisconnected");
        // Code 2 also clears serialNumber when handled.
        messageHandler.sendMessage(messageHandler.obtainMessage(2));
    }

    @Override
    public void onDataReceived(int dataType, byte[] data) {
        Logger.log("BT: onReceivedData");
        // The listed types are ignored, type 18 carries the reader's serial number, and every
        // other type is treated as swipe data.
        switch (dataType) {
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
                // Strip the two leading and two trailing bytes around the serial number
                if (data == null || data.length < 4) {
                    break;
                }
                byte[] mRData = new byte[data.length - 4];
                System.arraycopy(data, 2, mRData, 0, data.length - 4);

                serialNumber = new String(mRData);
                break;
            default:
                String swiped = new String(data);

                // Data of 12 characters or fewer is ignored without any message; longer data gives
                // code 4 with a Card, or code 5 when parsing fails.
                if (swiped.length() > 12) {
                    Card info = this.parseCard(data);
                    // Report a failed swipe when the track data can't be parsed.
                    if (info == null) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(5));
                        break;
                    }

                    messageHandler.sendMessage(messageHandler.obtainMessage(4, info));
                }
                break;
        }
    }

    @Override
    public void onReceiveFailed(int value) {
        // Only logged; a stalled settings sequence is moved on by the timer in
        // setDefaultBTMagSettings instead.
        Logger.log("BT: onReceivedFailed");
    }

    @Override
    public void onReceiveSuccess(int value) {
        Logger.log("BT: onReceivedSuccess : " + value + ". btSettingsCounter: " + this.btSettingsCounter);
        // Each acknowledgement from the reader moves the settings sequence one step; outside the
        // sequence (counter -1 or 8) runDefaultSteps does nothing.
        runDefaultSteps();
    }


    /**
     * Each call sends the setting for the current step and advances the counter, so steps 1 to 7
     * run once each in order, one per success callback or stalled timer check. It is called from
     * both the helper callbacks and the settings Timer thread.
     */
    private void runDefaultSteps() {
        Logger.log("setDefaultSteps. btSettingsCounter: " + this.btSettingsCounter);

        if (this.idTechHelper != null) {
            switch (btSettingsCounter) {
                case 1:
                    Logger.log("Enabling reader");
                    // Steps 1 to 4 pass fixed arguments to helper setters; their meaning lies in
                    // the helper.
                    this.idTechHelper.setTrackPolarity(49);
                    this.btSettingsCounter++;
                    break;
                case 2:
                    Logger.log("Setting track data");
                    this.idTechHelper.setTrackRequirement(51);
                    this.btSettingsCounter++;
                    break;
                case 3:
                    Logger.log("Setting encryption");
                    this.idTechHelper.setEncryptionMode(49);
                    this.btSettingsCounter++;
                    break;
                case 4:
                    this.idTechHelper.setRawDecodingMode(49);
                    this.btSettingsCounter++;
                    break;
                case 5:
                    // The counter is advanced before the send, so a failed send's -1 overrides it
                    // and ends the sequence.
                    this.btSettingsCounter++;
                    Logger.log("Encoding command...");

                    byte[] pollCommandEncoding = hexToBytes("025385013103E7"); // ENCRYPTIONALGORTIHMIDTECHTDES=850131;
                    // A failed send disconnects the reader and stops the sequence; the resulting
                    // disconnect callback is what the listener sees.
                    if (this.idTechHelper.send(pollCommandEncoding) == false) {
                        Logger.log("Encoding command failed to send! Please check status of BT Reader.");
                        this.idTechHelper.disconnect();
                        this.btSettingsCounter = -1;
                    }
                    break;
                case 6:
                    this.btSettingsCounter++;
                    Logger.log("ExpirationDate command...");

                    // Expiration date setting
                    byte[] pollCommandDecoding = hexToBytes("02535001310332");
                    if (this.idTechHelper.send(pollCommandDecoding) == false) {
                        Logger.log("ExpirationDate command failed to send! Please check status of BT Reader.");
                        this.idTechHelper.disconnect();
                        this.btSettingsCounter = -1;
                    }
                    break;
                case 7:
                    Logger.log("BT default settings completed");
                    // Code 14 calls readerReset on the listener, telling it the settings are done.
                    messageHandler.sendMessage(messageHandler.obtainMessage(14));
                    this.btSettingsCounter++;

                    // With the wizard open, the reader is reported as connected only once these settings are done.
                    if (this.showingWizard) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(1));
                    }

                    break;
            }
        }

    }
}
