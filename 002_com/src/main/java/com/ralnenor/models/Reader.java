package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import audio.calibrate.log.DebugLog;
import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * Drives one card reader over the headset jack, trying Rambler, Walker and Shuttle in turn while
 * auto-detecting. Events go to the main looper through eventHandler, so handler callbacks never
 * run on the caller's thread.
 */
public final class Reader {

	ValvoNixAutoConfigHandler autoConfigHandler;

	ValvoNixDeviceHandler deviceHandler;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	Context context;

	private BroadcastReceiver headsetReceiver;

	private ShuttleReader shuttleReader;

	private RamblerReader ramblerReader;

	WalkerReader walkerReader;

	private boolean readerTypeSet;

	private boolean forceAutoConfig = false;

	private int manualReaderType = 0;

	private int previousConnection = 0;

	/*
	 * Current connecting type Use this to restart connecting on currently set reader type
	 */
	private volatile int connectingType = 0;

	// 1 = shuttle, 2 = rambler, 3 = walker
	private volatile int readerType = 0;

	public static final int AUTO_DETECT = 0;

	public static final int SHUTTLE_READER = 1;

	public static final int RAMBLER_READER = 2;

	public static final int WALKER_READER = 3;

	volatile boolean connecting = false;

	public boolean autoConfigEnabled = false;

	public static String serialNumber = "N/A";

	/**
	 * Each public event method posts a message code (0 to 11) here instead of calling the handlers
	 * itself, so callbacks always arrive on the main thread.
	 */
	private final Handler eventHandler = new ReaderEventHandler(this,Looper.getMainLooper());

	/**
	 *
	 * Create a new ValvoNix Reader.<br>
	 * This constructor sets the handler, the reader type is set to the shuttle reader.<br>
	 * AutoConfig is disabled.
	 *
	 * @param context Pass in the calling activity context.
	 * @param deviceHandler A ValvoNixHandler to handle reader events.
	 */
	public Reader(Context context, ValvoNixDeviceHandler deviceHandler) {
		this(context);
		this.deviceHandler = deviceHandler;
		readerTypeSet = true;
		manualReaderType = SHUTTLE_READER;
		autoConfigEnabled = false;
		// Connecting starts before the headset receiver is registered, so a plug event that comes
		// during this first attempt is not seen.
		connect2();
		registerHeadsetReceiver();
	}

	/**
	 *
	 * Create a new ValvoNix Reader.<br>
	 * This constructor sets the handler, the reader type is set to the shuttle reader.<br>
	 * AutoConfig is enabled.
	 *
	 * @param context Pass in the calling activity context.
	 * @param deviceHandler A ValvoNixHandler to handle reader events.
	 * @param autoConfigHandler A ValvoNixAutoConfigHandler to handle AutoConfig events.
	 */
	public Reader(Context context, ValvoNixDeviceHandler deviceHandler, ValvoNixAutoConfigHandler autoConfigHandler) {
		this(context);
		this.deviceHandler = deviceHandler;
		this.autoConfigHandler = autoConfigHandler;
		readerTypeSet = true;
		manualReaderType = SHUTTLE_READER;
		autoConfigEnabled = true;
		connect2();
		registerHeadsetReceiver();
	}

	/**
	 *
	 * Create a new ValvoNix Reader.<br>
	 * This constructor sets the handler and reader type.<br>
	 * AutoConfig is disabled.
	 *
	 * @param context Pass in the calling activity context.
	 * @param deviceHandler A ValvoNixHandler to handle reader events.
	 * @param readerType The reader type that is to be set: <b>SHUTTLE_READER</b>,
	 * <b>RAMBLER_READER</b>, <b>WALKER_READER</b> or <b>AUTO_DETECT</b>.
	 */
	public Reader(Context context, ValvoNixDeviceHandler deviceHandler, int readerType) {
		this(context);
		this.deviceHandler = deviceHandler;
		// AUTO_DETECT clears readerTypeSet, which makes connect2 start with Rambler. Any other
		// value is kept as given and is not checked here, and an unknown value only logs "Reader
		// type invalid".
		if (readerType == AUTO_DETECT) {
			manualReaderType = 0;
			readerTypeSet = false;
		} else {
			manualReaderType = readerType;
			readerTypeSet = true;
		}
		autoConfigEnabled = false;
		connect2();
		registerHeadsetReceiver();
	}

	/**
	 *
	 * Create a new ValvoNix Reader.<br>
	 * This constructor sets the handler and reader type.<br>
	 * AutoConfig is enabled.
	 *
	 * @param context Pass in the calling activity context.
	 * @param deviceHandler A ValvoNixHandler to handle reader events.
	 * @param autoConfigHandler A ValvoNixAutoConfigHandler to handle
	 * AutoConfig events.
	 * @param readerType The reader type that is to be set: <b>SHUTTLE_READER</b>,
	 * <b>RAMBLER_READER</b>, <b>WALKER_READER</b> or <b>AUTO_DETECT</b>.
	 */
	public Reader(Context context, ValvoNixDeviceHandler deviceHandler,
				  ValvoNixAutoConfigHandler autoConfigHandler, int readerType) {
		this(context);
		this.deviceHandler = deviceHandler;
		this.autoConfigHandler = autoConfigHandler;
		if (readerType == AUTO_DETECT) {
			manualReaderType = 0;
			readerTypeSet = false;
		} else {
			manualReaderType = readerType;
			readerTypeSet = true;
		}
		autoConfigEnabled = true;
		connect2();
		registerHeadsetReceiver();
	}

	private Reader(Context context) {
		this.context = context;
		// The receiver is made here but registered only by the public constructors, after
		// connect2. destroy unregisters it, so destroy must be called at most once per instance.
		headsetReceiver = new HeadsetReceiver(this);
		previousConnection = 0;
	}

	// Set up the reader to be ready for a swipe
	private void connectRambler(boolean forceAutoConfig) {
		DebugLog.log("Connecting with rambler attempt...");
		if (readerType == AUTO_DETECT) {
			if (shuttleReader != null) {
				shuttleReader.stopShuttle();
				shuttleReader = null;
			}
			if (walkerReader != null) {
				walkerReader.stopWalker();
				walkerReader = null;
			}
			connectingType = RAMBLER_READER;
			ramblerReader = new RamblerReader(context, this, forceAutoConfig);
			ramblerReader.startRambler();

			if (ramblerReader.isConnected()) {
				DebugLog.log("Checking rambler...");
				ramblerReader.checkRambler();
			} else {
				DebugLog.log("Rambler not connected");
			}
		} else {
			DebugLog.log("Reader is already Set to: " + getReaderName());
		}
	}

	/**
	 * The connecting flag stops a second attempt from starting while one is running. It is cleared
	 * by resetReaders, setReaderType, stopConnecting and reconnectPrevious. resetReaders runs
	 * first, so every new attempt starts from readerType AUTO_DETECT with no reader objects alive.
	 */
	final synchronized void connect2() {
		DebugLog.log("connect()");
		if (!connecting) {
			DebugLog.log("Connecting...");
			resetReaders();
			connecting = true;
			// A forced AutoConfig starts with Walker when no type was fixed. Otherwise it starts
			// with the manual type. The method returns so the fallback below is skipped.
			if (forceAutoConfig) {
				DebugLog.log("Connecting: forceRunAutoConfig true");
				if (!readerTypeSet) {
					connectWalker(true);
				} else {
					if (manualReaderType == SHUTTLE_READER) {
						connectShuttle(true);
					} else if (manualReaderType == RAMBLER_READER) {
						connectRambler(readerTypeSet);
					} else if (manualReaderType == WALKER_READER) {
						connectWalker(true);
					} else {
						DebugLog.log("Reader type invalid");
					}
				}
				return;
			}
			DebugLog.log("Connecting: forceRunAutoConfig false");
			DebugLog.log("Connecting: readerTypeSet " + readerTypeSet + " | previousConnection " + previousConnection +
					" | manualReaderType " + manualReaderType);
			// A reader that connected before takes priority over the manual type. For example,
			// with previousConnection RAMBLER and manualReaderType SHUTTLE, Shuttle is still tried
			// first, because the Shuttle test checks both values with or.
			if (!readerTypeSet && previousConnection == AUTO_DETECT) {
				connectRambler(false);
			} else if (previousConnection == SHUTTLE_READER || manualReaderType == SHUTTLE_READER) {
				connectShuttle(false);
			} else if (previousConnection == RAMBLER_READER || manualReaderType == RAMBLER_READER) {
				connectRambler(readerTypeSet);
			} else if (previousConnection == WALKER_READER || manualReaderType == WALKER_READER) {
				connectWalker(false);
			} else {
				DebugLog.log("Reader type invalid");
			}
		} else {
			DebugLog.log("Cannot connect: Reader is already connecting...");
		}
	}

	/**
	 * Change the swipe timeout duration.
	 *
	 * @param duration Duration in milliseconds.
	 */
	public final void setSwipeTimeoutDuration(int duration) {
		// Walker and AUTO_DETECT ignore the timeout. The reader field for the current type is
		// expected to be non-null whenever readerType names it.
		if (readerType == SHUTTLE_READER) {
			shuttleReader.setSwipeTimeout(duration);
		} else if (readerType == RAMBLER_READER) {
			ramblerReader.setSwipeTimeout(duration);
		}
	}

	// Starts a swipe on the currently set reader
	public final void beginSwipe() {
		// With no reader confirmed, a swipe request turns into stopConnecting. For Walker it only
		// checks the connection and does not start a swipe.
		if (readerType == AUTO_DETECT) {
			DebugLog.log("No reader set");
			stopConnecting();
		} else if (readerType == SHUTTLE_READER) {
			DebugLog.log("Shuttle is being used");
			shuttleReader.beginSwipe();
		} else if (readerType == RAMBLER_READER) {
			DebugLog.log("Rambler is being used");
			ramblerReader.beginSwipe();
		} else if (readerType == WALKER_READER) {
			DebugLog.log("Walker is being used");
			walkerReader.checkWalkerConnection();
		} else {
			DebugLog.log("No reader has been set");
		}
	}



	/**
	 * Forces the AutoConfig process to run and reconnects.
	 */
	public final void startAutoConfigProcess() {
		forceAutoConfig = true;
		connect2();
	}

	/**
	 *
	 * Load reader configuration profiles.<br>
	 *
	 * @param context Pass in calling activity context.
	 */
	public static void loadReaderProfiles(Context context) {
		ProfileResource profileResource = new ProfileResource(context);
		DebugLog.log("ProfileResource fetching profiles");
		AsyncHttpClient client = new AsyncHttpClient();
		// The request timeout is 10 seconds here, while postRequest and postProfiles use 30
		// seconds.
		client.a(10 * 1000);

		// The names are swapped: sdkVersion holds the OS release and is never sent, while
		// androidVersion holds manufacturer and model and is sent as device_model.
		String sdkVersion = String.valueOf(Build.VERSION.RELEASE);
		String androidVersion = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

		RequestParams postParams = new RequestParams();
		postParams.a("device_model", androidVersion);
		ProfileLoadCallback tokenizeCallback = new ProfileLoadCallback(profileResource);
		final String url = "https://staging.main.api.example/config_profile";
		client.a(url, postParams, tokenizeCallback);
	}

	/**
	 *
	 * Return the string representation of the currently set reader type.
	 *
	 * @return The reader type.
	 */
	public final String getReaderName() {
		if (readerType == SHUTTLE_READER) {
			return "SHUTTLE";
		} else if (readerType == RAMBLER_READER) {
			return "RAMBLER";
		} else if (readerType == WALKER_READER) {
			return "WALKER";
		}
		return "NO READER";
	}

	public final int getReaderType() {
		return readerType;
	}

	/**
	 * Properly disconnects reader.<br>
	 * Unregisters headset receiver and destroys all readers.
	 */
	public final void destroy() {
		context.unregisterReceiver(headsetReceiver);
		resetReaders();
	}

	// Sets the reader type to 0 and destroys all readers.
	final void resetReaders() {
		DebugLog.log("*** DESTROYING READERS ***");
		if (shuttleReader != null) {
			shuttleReader.stopShuttle();
			shuttleReader = null;
		}
		if (ramblerReader != null) {
			ramblerReader.stopRambler();
			ramblerReader = null;
		}
		if (walkerReader != null) {
			walkerReader.stopWalker();
			walkerReader = null;
		}
		// Resetting readerType to AUTO_DETECT matters because each connect* method and
		// setReaderType act only while readerType is AUTO_DETECT.
		readerType = AUTO_DETECT;
		connectingType = AUTO_DETECT;
		connecting = false;
	}

	public final void readerConnected() {
		eventHandler.sendMessage(eventHandler.obtainMessage(0));
	}

	// Used by readers to set their reader type. Pass one of the *_READER constants
	public final void setReaderType(int type) {
		connecting = false;
		if (readerType == AUTO_DETECT) {
			
			if (type == SHUTTLE_READER) {
				DebugLog.log("**** SHUTTLE IS SET ****");
				readerType = SHUTTLE_READER;
				previousConnection = SHUTTLE_READER;
				if (ramblerReader != null) {
					ramblerReader.stopRambler();
					ramblerReader = null;
				}
				if (walkerReader != null) {
					walkerReader.stopWalker();
					walkerReader = null;
				}
				eventHandler.sendMessage(eventHandler.obtainMessage(1));
			} else if (type == RAMBLER_READER) {
				DebugLog.log("**** RAMBLER IS SET ****");
				readerType = RAMBLER_READER;
				previousConnection = RAMBLER_READER;
				if (shuttleReader != null) {
					shuttleReader.stopShuttle();
					shuttleReader = null;
				}
				if (walkerReader != null) {
					walkerReader.stopWalker();
					walkerReader = null;
				}
				eventHandler.sendMessage(eventHandler.obtainMessage(1));
			} else if (type == WALKER_READER) {
				DebugLog.log("**** RAMBLER IS SET ****");
				readerType = WALKER_READER;
				previousConnection = WALKER_READER;
				if (shuttleReader != null) {
					shuttleReader.stopShuttle();
					shuttleReader = null;
				}
				if (ramblerReader != null) {
					ramblerReader.stopRambler();
					ramblerReader = null;
				}
				eventHandler.sendMessage(eventHandler.obtainMessage(1));
			} else {
				DebugLog.log("**** NO READER TYPE IS SET ****");
				if (shuttleReader != null) {
					shuttleReader.stopShuttle();
					shuttleReader = null;
				}
				if (ramblerReader != null) {
					ramblerReader.stopRambler();
					ramblerReader = null;
				}
				if (walkerReader != null) {
					walkerReader.stopWalker();
					walkerReader = null;
				}
				readerType = AUTO_DETECT;
				connectingType = AUTO_DETECT;
				previousConnection = AUTO_DETECT;
			}
			
		}
	}
	
	/**
	 * Stop trying to autodetect reader.
	 */
	public final void stopConnecting() {
		eventHandler.sendMessage(eventHandler.obtainMessage(2));
		connecting = false;
		forceAutoConfig = false;
	}

	public final void endSwipe() {
		eventHandler.sendMessage(eventHandler.obtainMessage(3));
	}

	 // Start processing the card
	 public final void processCard(Card card) {
			eventHandler.sendMessage(eventHandler.obtainMessage(4, card));
	 }

	  // Cancel card processing
	public final void cancelCard() {
		eventHandler.sendMessage(eventHandler.obtainMessage(5));
	}

	public final void pauseSwipe() {
		eventHandler.sendMessage(eventHandler.obtainMessage(6));
	}

	public final void stopSwipe() {
		eventHandler.sendMessage(eventHandler.obtainMessage(7));
	}

	/**
	 * Retry connecting to the hardware reader.<br>
	 * If reader type is already set,
	 * it will attempt to re-establish a connection.<br>
	 * While auto-detecting, it moves on to the next reader type.
	 */
	public final void retryConnect() {
		if (readerTypeSet) {
			if (!reconnectPrevious()) {
				eventHandler.sendMessage(eventHandler.obtainMessage(8));
			}
		} else {
			if (forceAutoConfig) {
				if (connectingType == WALKER_READER) {
					connectShuttle(true);
				} else {
					eventHandler.sendMessage(eventHandler.obtainMessage(7));
				}
			} else {
				if (connectingType == RAMBLER_READER) {
					if (manualReaderType == AUTO_DETECT) {
						// forceAutoConfig is always false in this branch, so the next reader is
						// tried without AutoConfig.
						connectWalker(forceAutoConfig);
					} else if (!reconnectPrevious()) {
						eventHandler.sendMessage(eventHandler.obtainMessage(8));
					}
				} else if (connectingType == WALKER_READER) {
					if (manualReaderType == AUTO_DETECT) {
						connectShuttle(forceAutoConfig);
					} else if (!reconnectPrevious()) {
						eventHandler.sendMessage(eventHandler.obtainMessage(8));
					}
				} else if (!reconnectPrevious()) {
					eventHandler.sendMessage(eventHandler.obtainMessage(8));
				}

			}
		}
	}

	/**
	 * Posts a timeout value to the event handler.
	 * 
	 * @param time Duration in milliseconds.
	 */
	public final void setTimeoutValue(int time) {
		eventHandler.sendMessage(eventHandler.obtainMessage(9, time));
	}
	
	public final void disconnectReader(){
		eventHandler.sendMessage(eventHandler.obtainMessage(10));
	}

	public final void restartSwipe() {
		if (readerTypeSet) {
			eventHandler.sendMessage(eventHandler.obtainMessage(11));
		} else {
			// While auto-detecting after a Walker attempt, a restart moves on to Shuttle with
			// AutoConfig forced instead of restarting the swipe.
			if (connectingType == WALKER_READER) {
				connectShuttle(true);
			} else {
				eventHandler.sendMessage(eventHandler.obtainMessage(11));
			}
		}
	}

	/**
	 * Not used for anything at all.
	 */
	public static void emptyHookOne() {
	}

	/**
	 * Not used for anything at all.
	 */
	public static void emptyHookTwo() {
	}

	/**
	 * Not used for anything at all.
	 */
	public static void emptyHookThree() {
	}

	// Try connecting to whatever reader was last connected
	private boolean reconnectPrevious() {
		// previousConnection is cleared once connect2 has read it, so a failed reconnect returns
		// false next time instead of looping on the same type. connecting is cleared so connect2
		// is not blocked by the attempt in progress.
		if (previousConnection != AUTO_DETECT) {
			connecting = false;
			connect2();
			previousConnection = AUTO_DETECT;
			return true;
		}

		return false;
	}

	private void connectWalker(boolean forceAutoConfig) {
		DebugLog.log("Connecting with walker attempt...");
		if (readerType == AUTO_DETECT) {
			if (shuttleReader != null) {
				shuttleReader.stopShuttle();
				shuttleReader = null;
			}
			if (ramblerReader != null) {
				ramblerReader.stopRambler();
				ramblerReader = null;
			}

			connectingType = WALKER_READER;
			walkerReader = new WalkerReader(context, this, forceAutoConfig);
			walkerReader.startWalker();

			// Detect if we are wasting time
			mainHandler.postDelayed(new WalkerTimeoutTask(this), 1200L);
		} else {
			DebugLog.log("Reader is already Set to: " + getReaderName());
		}
	}

	// Set up the reader to be ready for a swipe
	private void connectShuttle(boolean forceAutoConfig) {
		DebugLog.log("Connecting with shuttle attempt...");
		if (readerType == AUTO_DETECT) {
			if (ramblerReader != null) {
				ramblerReader.stopRambler();
				ramblerReader = null;
			}
			if (walkerReader != null) {
				walkerReader.stopWalker();
				walkerReader = null;
			}
			connectingType = SHUTTLE_READER;
			shuttleReader = new ShuttleReader(context, this, forceAutoConfig);
			shuttleReader.startShuttle();
		} else {
			DebugLog.log("Reader is already Set to: " + getReaderName());
		}
	}

	// Register the headset receiver
	private void registerHeadsetReceiver() {
		context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		DebugLog.log("AUDIO MODES: \n mode: " + String.valueOf(audioManager.getMode()) + "\n mic mute: "
				+ String.valueOf(audioManager.isMicrophoneMute()) + "\n music active: " + String.valueOf(audioManager.isMusicActive()));
		// Music volume is raised to the maximum with no UI flag, and the earlier level is not
		// stored or restored.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

}
