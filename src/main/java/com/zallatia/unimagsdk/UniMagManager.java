package com.zallatia.unimagsdk;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.unimagsdk.config.UmXmlParser;
import com.zallatia.unimagsdk.config.UniMagConfigHelper;
import com.zallatia.unimagsdk.io.IOManager;
import com.zallatia.unimagsdk.io.ToneType;
import com.zallatia.unimagsdk.tasks.AutoConfigTask;
import com.zallatia.unimagsdk.tasks.ClearBufferTask;
import com.zallatia.unimagsdk.tasks.CommandTask;
import com.zallatia.unimagsdk.tasks.CommandTestTask;
import com.zallatia.unimagsdk.tasks.ConnectTask;
import com.zallatia.unimagsdk.tasks.FwGetChallengeTask;
import com.zallatia.unimagsdk.tasks.FwSendPowerTask;
import com.zallatia.unimagsdk.tasks.FwUpdateTask;
import com.zallatia.unimagsdk.tasks.GetReaderTypeTask;
import com.zallatia.unimagsdk.tasks.SwipeTask;
import com.zallatia.unimagsdk.tasks.Task;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds the reader's attach/connect state and config, and runs at most one Task at a time on its
 * own thread. A new task is refused while _state_task is non-null.
 */
public class UniMagManager {

	// info

	private static final String TAG = "SDK";

	/**
	 * The SDK major version.
	 */
	private final static int SDK_VER_MAJOR = 4;

	/**
	 * The SDK minor version.
	 */
	private final static int SDK_VER_MINOR = 0;

	/**
	 * With major 4 and minor 0 this is "UniMag II SDK Ver 4.0".
	 */
	private final static String SDK_VER_STRING = "UniMag II SDK Ver "
			+ Integer.toString(SDK_VER_MAJOR)
			+ "." + Integer.toString(SDK_VER_MINOR);



	// states

	private volatile boolean _state_isListenerRegistered = false;
	private volatile boolean _state_isAttached = false;
	private volatile boolean _state_isConnected = false;
	private volatile uniMagReader.ReaderType _state_readerType = null;
	private volatile Task _state_task = null;
	private volatile Thread _state_task_thread = null;



	// objects

	private final uniMagReaderMsg _umrMsg;
	private final Context _context;
	private final BroadcastReceiver _listener;
	private final IOManager _ioManager;
	private final UniMagConfigHelper _configHelper;
	private final Object _actLock;



	// config properties; quasi-static values used at runtime

	private StructConfigParameters _cfg_config = null;
	private String _cfg_loadedXmlVersion = null;
	/**
	 * Default 20 seconds. release() restores this value.
	 */
	private double _cfg_swipeTimeoutSec = 20.0;
	private boolean _cfg_connectReaderWithCommand = true;



	/**
	 * Both arguments are required. A null either way throws NullPointerException before any field
	 * is set.
	 */
	public UniMagManager(uniMagReaderMsg umrMsg, Context context) {
		if (umrMsg == null || context == null)
			throw new NullPointerException();

		// objects

		_umrMsg = umrMsg;
		_context = context;
		_listener = new UMListener();
		_ioManager = new IOManager(context);
		_configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR);
		_actLock = new Object();



		// ok, lets start

		UMLog.i(TAG, "initialized");
		log_printAbout();
	}
	/**
	 * Call when not using the SDK any more.
	 */
	public void release() {
		UMLog.i(TAG, "un-initializing");

		// The task is stopped first so no task thread is still running when the IO manager is
		// released.
		task_stop();
		if (_ioManager != null)
			_ioManager.release();
		listener_unregister();
		UMLog.close();



		// states

		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;
		_state_task = null;
		_state_task_thread = null;



		// reset config properties

		_cfg_config = null;
		_cfg_loadedXmlVersion = null;
		_cfg_swipeTimeoutSec = 20.0;
		_cfg_connectReaderWithCommand = true;
	}



	// state

	/**
	 * Call to start the audio channel listener. The listener will detect reader attach/detach state changes.
	 */
	public void listener_register() {
		// Repeated calls are no-ops, so the receiver is never registered twice.
		if (_state_isListenerRegistered)
			return;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		_context.registerReceiver(_listener, filter);
		listener_mediaButtonReceiver(true);

		_state_isListenerRegistered = true;
		UMLog.i(TAG, "registered broadcast listener");
	}
	/**
	 * Call to stop the audio channel listener. The listener state must be set "unregistered" using this method when not using the SDK.
	 */
	public void listener_unregister() {
		// Repeated calls are no-ops, so the receiver is never unregistered twice.
		if (!_state_isListenerRegistered)
			return;

		_context.unregisterReceiver(_listener);
		listener_mediaButtonReceiver(false);

		_state_isListenerRegistered = false;
		UMLog.i(TAG, "un-registered broadcast listener");
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void listener_mediaButtonReceiver(boolean isRegistering) {
		// The media button receiver is registered by reflection and only on FROYO and later. Any
		// reflective failure is logged, not thrown, so registration of the broadcast filter still
		// counts as done.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
			Exception ex = null;

			try {
				Method regReceiver = AudioManager.class
						.getMethod(isRegistering ? "registerMediaButtonEventReceiver"
								 : "unregisterMediaButtonEventReceiver",
								ComponentName.class);
				regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
			} catch (SecurityException e) {
				ex = e;
			} catch (NoSuchMethodException e) {
				ex = e;
			} catch (IllegalArgumentException e) {
				ex = e;
			} catch (IllegalAccessException e) {
				ex = e;
			} catch (InvocationTargetException e) {
				ex = e;
			}

			if (ex != null)
				UMLog.w(TAG, (isRegistering ? "register" : "unregister")
						+ " media button receiver failed: "
						+ ex);
		}
	}



	/**
	 * Returns quasi-state indicating if the uniMagReader is attached to the audio channel.
	 * "Quasi"-state because the auto-activator needs to be used to determine actual reader connectivity.
	 */
	public boolean getState_isAttached() {
		return _state_isAttached;
	}
	/**
	 * Returns quasi-state indicating if the auto-activator has connected to the uniMagReader.
	 * "Quasi"-state because the SDK will not know if the reader loses power, etc.
	 */
	public boolean getState_isConnected() {
		return _state_isConnected;
	}
	public uniMagReader.ReaderType getState_readerType() {
		return _state_readerType;
	}
	/**
	 * @return The type of task currently running, or null if there is no active task.
	 */
	public TaskType getState_getRunningTask() {
		// Null means no task is running, or the main-thread cleanup after a task finished has not
		// run yet.
		return (_state_task != null ? _state_task.getType() : null);
	}



	// info

	/**
	 * Returns the uniMagReader App SDK version.
	 */
	public String getInfo_SDKVersionString() {
		return SDK_VER_STRING;
	}
	/**
	 * Returns the manufacture of this Android device.
	 */
	public String getInfo_Manufacturer() {
		return _configHelper.getManufacture();
	}
	/**
	 * Returns the model number of this Android device.
	 */
	public String getInfo_Model() {
		return _configHelper.getModel();
	}
	/**
	 * @return A querying of a reader type to determine if it is supported or unsupported by the Android device.
	 *         If the reader type is null, returns null. If no config is loaded, UNSUPPORTED is returned.
	 */
	public uniMagReader.SupportStatus getInfo_supportStatus(uniMagReader.ReaderType readerType) {
		if (readerType == null)
			return null;

		// With no config every reader type reports UNSUPPORTED, never null.
		if (_cfg_config == null) {
			UMLog.w(TAG, "get mobile device support status: no config loaded");
			return uniMagReader.SupportStatus.UNSUPPORTED;
		}

		return _cfg_config.querySupportStatus(readerType);
	}
	/**
	 * @return A string representation of the loaded config file version if it exists, otherwise null.
	 */
	public String getInfo_loadedXmlVersion() {
		return _cfg_loadedXmlVersion;
	}



	// internal



	/**
	 * @return A callback handler for reader messages, status, and responses.
	 */
	public uniMagReaderMsg getIntern_uniMagReaderMsg() {
		return _umrMsg;
	}
	/**
	 * @return Returns the IO manager; used to send/recevie audio signals.
	 * Internal use.
	 */
	public IOManager getIntern_IOManager() {
		return _ioManager;
	}
	/**
	 * @return Returns the config object.
	 * Internal use.
	 */
	public StructConfigParameters getIntern_StructConfigParameters() {
		return _cfg_config;
	}



	// config

	public boolean setCfg_config(StructConfigParameters config) {
		// Config cannot change while a task runs. A null config throws NullPointerException at
		// clone().
		if (_state_task != null) { // sdk busy
			UMLog.w(TAG, "setting config: config not set, SDK busy running task");
			return false;
		}
		_cfg_config = config.clone();
		_ioManager.setConfig(_cfg_config);
		// Cleared because this config did not come from a file. config_load sets the version again
		// right after this call.
		_cfg_loadedXmlVersion = null;

		return true;
	}
	public boolean setCfg_swipeTimeout(double seconds) {
        _cfg_swipeTimeoutSec = seconds;
        return true;
    }
    public void setCfg_connectReaderWithCommand(boolean connectReaderWithCommand) {
        _cfg_connectReaderWithCommand = connectReaderWithCommand;
    }



	// logs

	/**
	 * Set whether or not the SDK should output verbose log messages.
	 * Debugging use only.
	 */
	public void log_setEnableVerbose(boolean enable) {
		UMLog.setEnableVerbose(enable);
	}
	/**
	 * Setting to "true" will automatically create a txt log file to sdcard.
	 * All the internal transaction messages will be logged to the txt file.
	 * By default, the logging is off. One need to manually call
	 * this method to turn on the logging.
	 */
	public void log_setEnableSave(boolean enable) {
		// The about lines are written right after opening, so each log file starts with SDK and
		// device info.
		if (enable) {
			File dir = Common.getDir_externalOrSandbox(_context);
			UMLog.open(dir, log_getPrefix());
			log_printAbout();
		}
		else
			UMLog.close();

		_ioManager.setSaveLog(enable);
	}
	/**
	 * Deletes all logs in the log sandbox directory, and the log external directory if it exists.
	 * @return The number of logs found and successfully deleted.
	 */
	public int log_delete() {
		// Sums deletions from the files dir, the SD root when storage exists, and the IO manager's
		// own logs.
		int ta = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
		int ts = 0;
		if (Common.isStorageExist())
			ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());

		int w = _ioManager.deleteLogs();

		return ta + ts + w;
	}

	private String log_getPrefix() {
		String prefix = "IDT_UniMag_Log_Txt_";
		return prefix;
	}
	private void log_printAbout() {
		UMLog.i(TAG, SDK_VER_STRING);
		UMLog.i(TAG, "Device Manufacturer: " + getInfo_Manufacturer());
		UMLog.i(TAG, "Device Model: " + getInfo_Model());
		UMLog.i(TAG, "Android version: " + Build.VERSION.RELEASE);
	}



	// config file

	/**
	 * Used to set the path to try and load config file.
	 *
	 * Path is in format similar to linux.
	 * Only need to set the path once, and it only needs to be set to path location of the config file.
	 *
	 * Sub-folder can be delimiter by means of forward slashes. For example: "some_sub_folder/".
	 *
	 * Hint: If you are using the built-in IDT_UniMag_Common_xml.xml as your config file, then you will need to
	 * set the location for the file obviously, and whatever filename you have named it.
	 * For example: "Android/data/com.zallatia/files", and for the file name, "IDT_UniMag_Common_xml.xml".
	 *
	 * @param path
	 *            The path to look for the config file.
	 */
	public void config_setPath(String path) {
		_configHelper.setPathFileName(path);
	}
	/**
	 * Looks for a config file.
	 * Must call config_setPath() first to set location of a config file.
	 *
	 * The first common config file found will be used for all device models defined in the device list.
	 * If no file can be found, the built-in config file, IDT_UniMag_Common_xml.xml will be used.
	 *
	 * Will automatically load the config after finding file.
	 *
	 * @param searchOtherPlaces
	 *            If true, will look at places to find a config file, including
	 *            on sdcard (root), "/", "/SD","/data/user/0/com.zallatia/files/", and the built-in location "raw" folder in SDK.
	 *            If false, only the path set via config_setPath() function is used.
	 * @return True if a file was successfully loaded, false otherwise.
	 * @see #config_setPath
	 */
	public boolean config_load(boolean searchOtherPlaces) {
		if (_configHelper.loadingXMLFile(searchOtherPlaces)) {
			boolean ret = setCfg_config(_configHelper.getConfigParams());
			// Set even when setCfg_config refused the config because a task was busy. The return
			// value reports that refusal.
			_cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();
			return ret;
		}
		else
			return false;
	}



	// tasks

	public enum TaskStartRet { SUCCESS, NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED }
	public enum TaskType { Connect, Swipe, Command, FwUpdate, AutoConfig }
	/**
	 * Call to start the connect task for a reader.
	 * If the SDK was previously connected to a reader, this will automatically call the cxn_setDisconnected() method.
	 */
	public TaskStartRet task_start_connect() {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER,
				TaskStartRet.SDK_BUSY,
				TaskStartRet.NO_CONFIG);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		// An existing connection is dropped first, so the app gets the disconnected message before
		// the connect request message.
		if (_state_isConnected)
			cxn_setDisconnected();
		task_setAndStart(new ConnectTask(this, _cfg_connectReaderWithCommand));
		_umrMsg.onReceiveMsgToConnect();

		return TaskStartRet.SUCCESS;
	}
	/**
	 * Call to start the swipe card task.
	 */
	public TaskStartRet task_start_swipe() {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER,
				TaskStartRet.SDK_BUSY,
				TaskStartRet.NO_CONFIG,
				TaskStartRet.NOT_CONNECTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		task_setAndStart(new SwipeTask(this, _cfg_swipeTimeoutSec));
		_umrMsg.onReceiveMsgToSwipeCard();

		return TaskStartRet.SUCCESS;
	}
	/**
	 * Call to start the send-command task.
	 * 
	 * Requires a reader connection (NOT_CONNECTED).
	 */
    public TaskStartRet task_start_command(byte[] command, int commandID) {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG,
                TaskStartRet.NOT_CONNECTED);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new CommandTask(this, command, commandID));

        return TaskStartRet.SUCCESS;
    }
	/**
	 * Call to start the clear buffer task.
	 * 
	 * Requires a reader connection (NOT_CONNECTED).
	 */
	public TaskStartRet task_start_clearBuffer() {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER,
				TaskStartRet.SDK_BUSY,
				TaskStartRet.NO_CONFIG,
				TaskStartRet.NOT_CONNECTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		task_setAndStart(new ClearBufferTask(this));

		return TaskStartRet.SUCCESS;
	}
	/**
	 * Call to start the get reader type task.
	 */
    public TaskStartRet task_start_getReaderType() {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new GetReaderTypeTask(this));

        return TaskStartRet.SUCCESS;
    }
	/**
	 * Call to start the command test task.
	 */
    public TaskStartRet task_start_commandTest() {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new CommandTestTask(this));

        return TaskStartRet.SUCCESS;
    }
    /**
     * Call to start the fw get challenge task.
     */
    public TaskStartRet task_start_fwGetChallenge(uniMagReaderToolsMsg umtMsg) {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new FwGetChallengeTask(this, umtMsg));

        return TaskStartRet.SUCCESS;
    }
	/**
	 * Call to start the update-firmware task.
	 */
    public TaskStartRet task_start_fwUpdate(
            uniMagReaderToolsMsg umtMsg,
            boolean isEncryptedUpdate,
            byte[] binFile,
            byte[] challengeResponse) {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new FwUpdateTask(this, umtMsg, isEncryptedUpdate, binFile, challengeResponse));

        return TaskStartRet.SUCCESS;
    }
    /**
     * Call to start the send firmware power task.
     */
    public TaskStartRet task_start_fwSendPower(uniMagReaderToolsMsg umtMsg) {
        TaskStartRet chk = task_checkStatusAndWarn(
                TaskStartRet.NO_READER,
                TaskStartRet.SDK_BUSY,
                TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS)
            return chk;

        task_setAndStart(new FwSendPowerTask(this, umtMsg));

        return TaskStartRet.SUCCESS;
    }
	/**
	 * Call to start the auto config task for a reader.
	 * If the SDK was previously connected to a reader, this will automatically call the cxn_setDisconnected() method.
	 */
	public TaskStartRet task_start_autoConfig(String strXMLFilename) {
		// Auto-config needs no loaded config, unlike connect, which also checks NO_CONFIG.
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER,
				TaskStartRet.SDK_BUSY);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		List<StructConfigParameters> templates = null;

		// A null file name, an unreadable file or a failed parse all leave templates null. The
		// task still starts with null templates.
		if(strXMLFilename != null) {
			UmXmlParser.UMXmlParseResult parseResult = UmXmlParser.parseFile(strXMLFilename, null, null, true);
			
			if(parseResult.fileExists) {
				if(parseResult.templates != null) {
					templates = parseResult.templates;
				}
				else {
					UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
				}
			}
			else {
				UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
			}
		}

		// An existing connection is dropped before auto-config starts.
		if (_state_isConnected)
			cxn_setDisconnected();
		task_setAndStart(new AutoConfigTask(this, _cfg_connectReaderWithCommand, templates));

		return TaskStartRet.SUCCESS;
	}

	/**
	 * Checks run in argument order and the first failing one is returned, so order decides which
	 * status the caller sees. Passing SUCCESS is a usage error and throws
	 * IllegalArgumentException.
	 */
	private TaskStartRet task_checkStatusAndWarn(TaskStartRet... thingsToCheck) {
		for (TaskStartRet thing : thingsToCheck)
			switch (thing) {
				case SUCCESS:
					throw new IllegalArgumentException();
				case NO_READER:
					if (!_state_isAttached) {
						UMLog.w(TAG, "Task not started: Reader not attached");
						return thing;
					}
					break;
				case SDK_BUSY:
					if (_state_task != null) {
						UMLog.w(TAG, "Task not started: SDK busy");
						return thing;
					}
					break;
				case NO_CONFIG:
					if (_cfg_config == null) {
						UMLog.w(TAG, "Task not started: SDK config not loaded");
						return thing;
					}
					break;
				case NOT_CONNECTED:
					if (!_state_isConnected) {
						UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
						return thing;
					}
					break;
				default:
					break;
			}

		return TaskStartRet.SUCCESS;
	}
	private void task_setAndStart(Task task) {
		// _state_task is set before the thread starts, so the SDK_BUSY check sees the task at
		// once; the thread is set first, so task_stop never sees a task without its thread.
		_state_task_thread = new Thread(task);
		_state_task = task;
		_state_task_thread.setName("UMTask_" + _state_task.getType().toString());
		_state_task_thread.start();
	}
	/**
	 * Call to request a task to stop, and block until it has stopped.
	 */
	public void task_stop() {
		if (_state_task == null)
			return;

		_state_task.cancel();

		// Loops because join can be interrupted. The interrupt is swallowed and waiting resumes,
		// so this blocks until the task thread has ended.
		while (_state_task_thread.isAlive())
			try {
				_state_task_thread.join();
			} catch (InterruptedException e) { }

		_state_task = null;
		_state_task_thread = null;
	}
	/**
	 * For task use only. Should be called upon a task to stopped.
	 */
	public void task_signalStoppedStatus() {
		// do the actual clean up in main thread
		Handler h = new Handler(Looper.getMainLooper());
		// The task references are cleared later on the main looper, not here. Until that runnable
		// runs, _state_task stays set and new task starts return SDK_BUSY.
		h.post(new Runnable() {
			@Override
			public void run() {
				_state_task = null;
				_state_task_thread = null;
			}
		});
	}



	// cxn: connection

	public void cxn_setConnected(ToneType newTone) {
		// Attached is checked under the same lock the detach path uses, so connected can never be
		// set after a detach. The callback runs outside the lock.
		synchronized (_actLock) {
			if (!_state_isAttached)
				return;
			_state_isConnected = true;
			_ioManager.getTonePlayer().setPlayingTone(newTone);
		}

		_umrMsg.onReceiveMsgConnected();
	}
	public void cxn_setDisconnected() {
		synchronized (_actLock) {
			if (!_state_isConnected)
				return;
			_state_isConnected = false;
			_ioManager.getTonePlayer().setPlayingTone(null);
		}

		_umrMsg.onReceiveMsgDisconnected();
	}



	// reader type

	public void readerType_set(uniMagReader.ReaderType newType) {
		_state_readerType = newType;
	}



	private class UMListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			// Consumes the media button broadcast so later receivers of the ordered broadcast do
			// not get it.
			if (act.equals(Intent.ACTION_MEDIA_BUTTON))
				abortBroadcast();

			if (act.equals(Intent.ACTION_HEADSET_PLUG)) {
				// Sentinel for a missing int extra, used to tell an absent extra from a real 0 or
				// 1.
				final int invalidValue = -999;

				// plug-in: state =1, false_event=0 (audio path is finalized)
				// plug-out: state = 0, false_event = 0
				// unplug then plug: state = 0, false_event = 1

				int iPlugState = intent.getIntExtra("state", invalidValue);
				int iFalseEvent = intent.getIntExtra("false_event", invalidValue);

				// Only acts when the false_event extra is absent or 0. A broadcast with
				// false_event 1 leaves the state unchanged. A missing state counts as
				// detached, and any state other than 0 counts as attached.
				if (iFalseEvent == invalidValue || iFalseEvent == 0)
					if (iPlugState == invalidValue) {
						UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
						processAttachmentStateChange(false);
					}
					else if (iPlugState == 0)
						processAttachmentStateChange(false);
					else
						processAttachmentStateChange(true);
			}

			// Audio becoming noisy is treated as the reader being unplugged.
			if (act.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
				processAttachmentStateChange(false);
		}

		private void processAttachmentStateChange(boolean newState) {
			// Repeated broadcasts with the same state are ignored, so the attach prompt and detach
			// cleanup each run once per change.
			if (_state_isAttached == newState)
				return;

			UMLog.i(TAG, "headset " + ((newState) ? ("attached") : ("detached")));

			// grant only exists for generic customization, and won't be used for any other customization
			if (newState) {
				// attached
				_state_isAttached = true;
				// Auto-connect is offered only when SdkCustomization.CUST is 0 and a config is
				// loaded. The connect task starts only if the user grants the request.
				if (SdkCustomization.CUST == 0
						&& _cfg_config != null) {
					// the ask-for-grant message is fixed

					final int requestID = 0; // only one request kind
					boolean grant = _umrMsg.getUserGrant(requestID,
							"Device detected in headphone. Press Yes if it is UniMag.");
					if (grant)
						task_start_connect();
				}
			}
			else {
				// detached
				task_stop();

				// Read before disconnecting. cxn_setDisconnected sends onReceiveMsgDisconnected
				// only when it was connected, so the check below sends it otherwise. The app then
				// gets exactly one disconnected message per detach.
				final boolean orig_connectionState = _state_isConnected; // sync visibility
				// Clearing attached under _actLock means a concurrent cxn_setConnected either
				// finishes first and is undone here, or sees detached and returns. The nested
				// cxn_setDisconnected takes the same lock again, which Java monitors allow.
				synchronized (_actLock) {
					_state_isAttached = false;
					cxn_setDisconnected();
				}
				// _state_isConnected would definitely be false after this

				readerType_set(null);
				if (!orig_connectionState)
					_umrMsg.onReceiveMsgDisconnected();
			}
		}
	}
}
