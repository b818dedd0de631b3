/*
 * Coordinates a card reader that talks to the phone over the headset audio path. It keeps all
 * transaction, batch and session state in static fields, which CardCheck, HexCodec and the worker
 * and task classes share. Public operations check readiness, validate and normalise their input,
 * then start a worker thread; device replies come back through handleResponse and
 * handleDeviceCommand. Every listener notification is posted to the Handler so it runs on the
 * thread that built this object. When sessionActive is set, most operations go to the
 * DeviceController session instead of the audio path; release() ends the object, and later calls
 * then throw IllegalStateException.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.comm.CardEntryMode;
import com.bbpos.comm.DeviceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings({"rawtypes", "unchecked"})
final class DeviceCallback {
	// Resets every static field, so a new instance discards the transaction and batch state of any
	// earlier one. It then points CardCheck and HexCodec at this instance and its audio objects;
	// the most recently built instance is the one they use.
	protected DeviceCallback(Context context, EmvSwipeListener listener) {
		appContext = context.getApplicationContext();
		callback = listener;
		
		// Runs before the audio sender and controller exist, which is why applyAudioState checks
		// them for null.
		applyAudioState(false); 
		
		Logger.init();
		HexCodec.deviceCallback = this;

		// The Handler binds to the looper of the constructing thread, and every post* method
		// delivers its callbacks there.
		handler = new Handler();
		commandQueue = new AudioSender(this, context);
		audioPlayer = new AudioController(this);
		commandDispatcher = new DeviceResponseHandler(this);

		encryptionKey = null;
		sessionActive = false;
		pendingCancel = false;
		amountValue = 0;
		cancelled = false;
		audioRouteActive = false;
		commandCount = -1;
		autoStart = false;
		amountText = "";
		cashbackText = "";
		currencyCodeText = "";
		transactionType = null;
		batchData = null;
		chunkIndex = 0;
		batchActive = false;
		pinRequired = false;
		batchRecords = null;
		pinEntryTags = null;
		batchTags = null;
		batchValues = null;
		batchIndex = 0;
		batchSendIndex = 0;
		batchResults = null;
		cashbackLayout = false;

		// CardCheck reads these static references during calibration and audio setup, so they must
		// be set before any command is sent.
		CardCheck.deviceCallback = this;
		CardCheck.audioSender = commandQueue;
		CardCheck.audioController = audioPlayer;
		CardCheck.context = context;

		// The receiver field is static, so a receiver left by an earlier instance is unregistered
		// first; if that fails, the exception is ignored.
		if (headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		// The current music-stream volume is saved here so that release() can restore it after
		// setVolumeForDevice has changed it.
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The headset-plug broadcast tells the receiver whether the reader is connected;
		// isReceiverActive and ensureNotDeleted both rely on this receiver.
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetReceiver = new HeadsetReceiver(this, this);
		appContext.registerReceiver(headsetReceiver, filter);
	}
	
	// Application context shared by the receiver registration, the audio-service lookups and
	// CardCheck.
	static Context appContext;
	
	// Listener that the posted tasks call; it is static, so the last constructed instance's
	// listener receives every event.
	protected static EmvSwipeListener callback;
	static Handler handler;
	static AudioSender commandQueue;
	static AudioController audioPlayer;
	static DeviceResponseHandler commandDispatcher;
	// Last route state passed to setAudioRoute; only a change from false to true can trigger a
	// volume adjustment.
	static boolean audioRouteActive = false;
	static String amountText = "0";
	static String cashbackText = "0";
	static String currencyCodeText = "";
	private static HeadsetReceiver headsetReceiver;
	
	// Monitor used by requestEncryptionKey to wait; setEncryptionKey, handleResponse and
	// postErrorEvent notify it.
	protected static final Object lock = new Object();

	// Alternative connection; when sessionActive is true, most operations call it instead of using
	// the audio queue.
	protected static DeviceController deviceSession;
	// Null until a key arrives; requestEncryptionKey treats null as "must fetch" and reports
	// success only once this is set.
	protected static byte[] encryptionKey = null;
	// Selects between the DeviceController session path and the headset audio path throughout this
	// class.
	protected static boolean sessionActive = false;
	// When true, the next postCallbackEvent calls readCardData on the session instead of notifying
	// the listener, and calibration is left running on stop or release.
	protected static boolean pendingCancel = false;
	protected static boolean otaDisabled = false;
	// Amount recorded by postAmount only when no session is active; startReset sets it back to 0.
	protected static double amountValue = 0;
	
	// Music volume captured at construction and written back in release().
	private static int originalVolume = 0;
	
	// Set by cancelSession; while true, handleResponse and handleDeviceCommand drop incoming data.
	// The next sendCommand clears it.
	private static boolean cancelled = false;
	
	// Number of entries in the last list posted by postArrayList; selectApplication accepts an
	// index only in 0..commandCount-1, so -1 rejects every index.
	private static int commandCount = -1;
	// Set when a transaction was requested before its amount was known; startPayment then starts
	// the card worker once the amount is validated.
	static boolean autoStart = false;

	// Null means no amount has been supplied yet; startTransaction uses this to choose between
	// starting at once and asking the app for the amount.
	static TransactionType transactionType = null;
	
	// Batch state: startBatch fills the records, tags and values, and handleBatchReply and
	// advanceBatch walk through them using batchIndex and batchSendIndex.
	protected static boolean batchActive = false;
	// Set when a reply with status -16 arrives, and cleared on every new command and every other
	// response.
	protected static boolean pinRequired = false;
	protected static Hashtable batchRecords;
	// Extra fields of the "15" record in the last batch; their presence switches
	// handleReversalReply into batch mode and lets advanceBatch continue.
	protected static String[] pinEntryTags;
	
	// Sorted Integer keys of the batch records, parallel to batchValues, used as the keys of
	// batchResults.
	private static int[] batchTags = null;
	// Bytes sent by sendDataChunk in 240-byte pieces, starting at chunkIndex * 240.
	static byte[] batchData;
	static int chunkIndex = 0;
	// Bytes sent by sendReversalChunk, which shares chunkIndex with the data sender.
	static byte[] reversalData;
	// Concatenated record strings in key order; batchIndex counts the replies received and
	// batchSendIndex counts the progress through pinEntryTags.
	static String[] batchValues = null;
	static int batchIndex = 0;
	static int batchSendIndex = 0;
	// Collects the reply status for each batch tag; it is posted to the listener through
	// postTableF when the batch ends or fails.
	private static Hashtable batchResults = null;
	
	// Chooses which of two tasks postFlagTextC posts.
	static boolean cashbackLayout = false;

	// Blocks the caller until the posted SynchronousStartTask has created deviceSession and marked
	// the WaitState done. It polls every 10 ms and then sleeps another 500 ms. It must not run on
	// the Handler's own thread: the busy-wait would stop the posted task from ever running.
	protected final void runSynchronously(final Hashtable params) {
        deviceSession = null;
        final WaitState waitState = new WaitState(this);
        // deviceSession was cleared above, so the loop below cannot exit on a session left over
        // from an earlier call.
        this.handler.post(new SynchronousStartTask(this, waitState, params));
        // Wait until the posted task has created the device session and finished.
        while ((DeviceCallback.deviceSession == null) || (!waitState.done)) {
            try {
                Thread.sleep(10L);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The extra pause runs after both conditions hold; it comes before control returns to the
        // caller.
        try {
            Thread.sleep(500L);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
	}

	protected static byte[] asciiTag = { 67, 66, 47, 78, 111, 80, 97 };
	
	// Clears the error count, the PIN flag and the cancel flag before sending, so a new command is
	// not dropped because of an earlier cancel. It returns false when the queue does not accept
	// the command; requestEncryptionKey reports that as DEVICE_BUSY.
	protected static boolean sendCommand(DeviceCommand command){
		audioPlayer.errorCount = 0;
		pinRequired = false;
		cancelled = false;
        return DeviceCallback.commandQueue.startTimeoutThread(command);
	}
	
	// Queues a one-byte response whose status is 0; handleResponse then treats it as an ordinary
	// reply and dispatches on the command code.
	protected static void sendCommandByte(final byte code) {
        DeviceCallback.commandQueue.enqueue(new Response(code, (byte)0));
	}

	// Queues a response with status -14, which handleResponse turns into a retry of the current
	// command.
	protected static void sendCommandByteAlt(final byte code) {
        DeviceCallback.commandQueue.enqueue(new Response(code, (byte)-14));
    }

	// Reacts to each reply status in turn. Most branches end by clearing the queued command if the
	// response matches it, while -16, -14 and -12 return without clearing. Status -15 with no
	// current match also returns without clearing.
	protected final void handleResponse(Response response) {
		pinRequired = false;
		
		// A cancelled session ignores all replies, including low-battery notices, until
		// sendCommand clears the flag.
		if (cancelled) {
			return;
		}
		
		// During calibration, only status -12 matters and it causes a resend; no listener event is
		// posted.
		if (CardCheck.calibrating) {
			if (response.getStatus() == (byte)-12) {
				commandQueue.retry();
			}
			return;
		}
		
        // Leaves the current command in the queue, so the device can finish its PIN step before
        // the final reply.
        if (response.getStatus() == (byte)-16) {
			pinRequired = true;
			return;
		} 
		
        if (response.getStatus() == (byte)-14) {
			commandQueue.retry();
			return;
		} 
		
		// The first -15 reply, while no key is held, sets a fixed placeholder key and wakes the
		// thread blocked in requestEncryptionKey. That wait then ends with true.
		if (response.getStatus() == (byte)-15) {
			if (encryptionKey == null) {
		        commandQueue.clearIfMatched(response);
				encryptionKey = HexCodec.hexToBytes("000000");
				synchronized (lock) {
					lock.notify();
				}
				return;
			}
			
			// A -15 reply for a command other than the one in flight is ignored, so a stale reply
			// cannot fail the current operation.
			if (commandQueue.getCurrentCommandCode() != response.getCommandCode()) {
				return;
			}
			
			// Execution then continues to the clearIfMatched call at the end of the method.
			postErrorEvent(ErrorCode.CMD_NOT_AVAILABLE, "");
		} 
		
		else if (response.getStatus() == (byte)-13) {
			// The timeout is reported before the matching command is cleared at the end of the
			// method.
			postErrorEvent(ErrorCode.TIMEOUT, "");
		} 
		
		else if (response.getStatus() == (byte)-12) {
			// Returns without clearing, so the queued command stays pending.
			return;
		} 
		
		else if (response.getStatus() == (byte)-11) {
			// Low battery is reported, and the command still completes: it is cleared, then the
			// same command-code follow-ups as a normal reply run.
			postVolumeLevel(BatteryLevel.LOW);
	        commandQueue.clearIfMatched(response);
			if (response.getCommandCode() == 0x7a) {
				postCheckCardMode(CardCheckMode.SWIPE_OR_INSERT);
				return;
			} 
			if (response.getCommandCode() == 0x7e) {
				postFlag(true);
				return;
			} 
			if (response.getCommandCode() == 0x68) {
				// A reply to command 0x68 sends the next piece of reversalData; the sequence ends
				// when sendReversalChunk finds no bytes left.
				sendReversalChunk();
				return;
			}
			return;
		} 
		
		else if (response.getStatus() == (byte)-10) {
			// Unlike low battery, critically low battery skips the command-code follow-ups and
			// only clears the command.
			postVolumeLevel(BatteryLevel.CRITICALLY_LOW);
		} 
		
		else if (response.getCommandCode() == 0x7a) {
			// Replies with any other status are dispatched on command code alone.
			postCheckCardMode(CardCheckMode.SWIPE_OR_INSERT);
		} 
		
		else if (response.getCommandCode() == 0x7e) {
			postFlag(true);
		} 
		
		else if (response.getCommandCode() == 0x68) {
			sendReversalChunk();
		}

        // Runs for every status branch that did not return early.
        commandQueue.clearIfMatched(response);
	}
	
	// release() sets the receiver to null, so every later call that reaches this check fails fast.
	private static void ensureNotDeleted() {
		if (headsetReceiver == null) {
			throw new IllegalStateException(
					"EmvSwipeController has been deleted already");
		}
	}

	// Sets the music volume to its maximum minus CardCheck.volumeOffset. For example, a maximum of
	// 15 and an offset of 2 give 13. Two device models named in the code get special handling: one
	// is muted first, the other is kept at 0.
	private void setVolumeForDevice() {
		AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		// When CardCheck asks for a delay, the adjustment runs 300 ms later from DelayedVolumeTask
		// instead.
		if (CardCheck.delayVolumeChange) {
			handler.postDelayed(new DelayedVolumeTask(this, am), 300L);
			return;
		} 
		
		if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			// When the volume reads back as nonzero, the retry task is posted to the handler.
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				handler.post(new MuteVolumeRetryTask(this, am));
			}
		} else {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - CardCheck.volumeOffset, 0);
			// Some devices do not apply the value at once; when it reads back different,
			// VolumeRetryTask is posted to try again.
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - CardCheck.volumeOffset) {
				handler.post(new VolumeRetryTask(this, am));
			}
		}
	}

	// Reloads the audio settings in CardCheck. It then rebuilds only what changed: new player
	// settings when audioLevel differs, and a new audio track when headsetMode differs. An
	// unchanged setting leaves the running audio untouched.
	private static void applyAudioState(boolean resetSource) {
		int previousLevel = CardCheck.audioLevel;
		boolean previousHeadset = CardCheck.headsetMode;
		CardCheck.loadAudioSettings(resetSource);
		if (DeviceCallback.audioPlayer != null && previousLevel != CardCheck.audioLevel) {
			DeviceCallback.audioPlayer.applySettings();
		}
		if (DeviceCallback.commandQueue != null && previousHeadset != CardCheck.headsetMode) {
			DeviceCallback.commandQueue.resetAudioTrack();
		}
	}

	// Records a reply for the batch record at batchIndex and advances. While records remain, the
	// next one is sent. After the last one, a status not ending in "9000" ends the batch and
	// reports the results, and a status ending in "9000" moves on to advanceBatch.
	protected final void handleBatchReply(String status){
		batchResults.put(batchTags[batchIndex], status);
		batchIndex++;
		if (batchIndex < batchValues.length) {
			sendCurrentRecord();
		}
		if (batchIndex >= batchValues.length) {
			batchResults.put(batchTags[batchIndex - 1], status);
			if (!status.endsWith("9000")) {
				postTableF(batchResults);
			} else {
				advanceBatch();
			}
		}
	}

	// With pinEntryTags present, the reply belongs to a batch: it is stored under the last sent
	// tag and ends or continues the batch as handleBatchReply does. Without them, it is passed to
	// the listener as text.
	protected final void handleReversalReply(String status){
		if (pinEntryTags != null) {
			batchResults.put(batchTags[batchIndex - 1], status);
			if (!status.endsWith("9000")) {
				postTableF(batchResults);
			} else {
				advanceBatch();
			}
		} else {
			postTextH(status);
		}
	}

	// Returns at once when a key is already held. Otherwise it sends command 80 and blocks on the
	// lock until a notifier wakes it. The result is true only if a key arrived meanwhile, so a
	// wake-up from a communication error returns false.
	protected final boolean requestEncryptionKey() {
		if (encryptionKey == null) {
			// Three-byte payload: CardCheck's command prefix, a zero byte and -6.
			byte[] payload = new byte[3];
			payload[0] = CardCheck.commandPrefix;
			payload[2] = -6;
			// When the queue refuses the command, busy is reported and no wait happens.
			// Released by setEncryptionKey, handleResponse or a communication error.
			synchronized (lock) {
				// The command is sent while the lock is held, so a notify from a reply thread
				// cannot happen before this thread starts waiting.
				if (!sendCommand(new DeviceCommand((byte) 80, payload))) {
					postErrorEvent(ErrorCode.DEVICE_BUSY, "");
					return false;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return encryptionKey != null;
	}

	// Checks only headset readiness and calibration, not sessionActive, before starting AbortTask
	// on its own thread.
	private void startCardWorker() {
		if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
			postNotReady();
			return;
		}
		
		if (CardCheck.calibrating) {
			postErrorEvent(ErrorCode.DEVICE_BUSY, "");
			return;
		}
		
		new Thread(new AbortTask(this)).start();
	}

	// The same guard opens most start methods. With an active session, the audio checks are
	// skipped. Otherwise the object must not have been released, the headset must be ready, and
	// calibration must not be running; failing either of the last two posts an event instead of
	// starting the worker.
	private void sendCurrentRecord() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new RecordSendWorker(this)).start();
	}

	// Continues a batch while pinEntryTags has entries beyond batchSendIndex. Once none remain, or
	// no batch is loaded, the collected results go to the listener.
	private void advanceBatch() {
		if (batchRecords != null && pinEntryTags != null && batchSendIndex < pinEntryTags.length) {
			if (!sessionActive) {
				ensureNotDeleted();
				if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
					postNotReady();
					return;
				}
				if (CardCheck.calibrating) {
					postErrorEvent(ErrorCode.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new BatchAdvanceWorker(this)).start();
		} else {
			postTableF(batchResults);
		}
	}

	// Sends the piece of batchData at chunkIndex, using 240-byte pieces. For 600 bytes, indices 0,
	// 1 and 2 give 240, 240 and 120 bytes. Index 3 gives -120, so nothing is sent.
	protected final void sendDataChunk(Hashtable params) {
		int chunkLen = 240;
		if (chunkIndex * 240 + 240 > batchData.length) {
			chunkLen = batchData.length - chunkIndex * 240;
		}
		// A zero or negative length means every piece has gone, so the method returns quietly
		// without posting an event.
		if (chunkLen <= 0) {
			return;
		}
		byte[] chunk = new byte[chunkLen];
		System.arraycopy(batchData, chunkIndex * 240, chunk, 0, chunkLen);
		
		new Thread(new DataChunkWorker(this, params, chunk, chunkLen)).start();
	}
	

	// Same slicing as sendDataChunk but over reversalData. handleResponse calls it after each
	// reply to command 0x68.
	protected final void sendReversalChunk() {
		int chunkLen = 240;
		if (chunkIndex * 240 + 240 > reversalData.length) {
			chunkLen = reversalData.length - chunkIndex * 240;
		}
		if (chunkLen <= 0) {
			return;
		}
		byte[] chunk = new byte[chunkLen];
		System.arraycopy(reversalData, chunkIndex * 240, chunk, 0, chunkLen);
		
		new Thread(new ReversalChunkWorker(this, chunk, chunkLen)).start();
	}
	
	// Amounts are padded to 12 digits using the currency's number of decimals.
	protected static byte[] buildTransactionData(){
		// The fields are copied into locals, so the encoding works on one set of values even if
		// another thread changes them during the call.
		String amount = DeviceCallback.amountText;
		String cashback = cashbackText;
		String currencyCode = currencyCodeText;
		TransactionType type = transactionType;
		
        byte[] amountBytes;
        byte[] cashbackBytes;
        // The currency's decimal count defaults to 2 when the code is not in the table.
        int exponent = 2;
        if (EnumConverter.currencyExponents.containsKey(currencyCode)) {
            exponent = ((Integer) (EnumConverter.currencyExponents.get(currencyCode))).intValue();
        }
        String amountInteger = "";
        String amountFraction = "";
        int amountDot = amount.indexOf(".");
        if (amountDot != -1) {
            amountInteger = amount.substring(0, amountDot);
            amountFraction = amount.substring(amountDot + 1);
        }
        else {
            amountInteger = amount;
        }
        // Example with exponent 2: "12.5" gives an integer part "0000000012" and a fraction "50".
        // Together that is "000000001250", which hexToBytes turns into 6 bytes. Each byte holds
        // two decimal digits.
        while (amountInteger.length() < (12 - exponent)) {
            amountInteger = "0" + amountInteger;
        }
        while (amountFraction.length() < exponent) {
            amountFraction = amountFraction + "0";
        }
        amount = amountInteger + amountFraction;
        amountBytes = HexCodec.hexToBytes(amount);
        String cashbackInteger = "";
        String cashbackFraction = "";
        int cashbackDot = cashback.indexOf(".");
        if (cashbackDot != -1) {
            cashbackInteger = cashback.substring(0, cashbackDot);
            cashbackFraction = cashback.substring(cashbackDot + 1);
        }
        else {
            cashbackInteger = cashback;
        }
        while (cashbackInteger.length() < (12 - exponent)) {
            cashbackInteger = "0" + cashbackInteger;
        }
        while (cashbackFraction.length() < exponent) {
            cashbackFraction = cashbackFraction + "0";
        }
        cashback = cashbackInteger + cashbackFraction;
        cashbackBytes = HexCodec.hexToBytes(cashback);
        
        // The currency code was padded to 4 characters by startPayment, so it yields 2 bytes.
        // "840", for example, becomes "0840".
        byte[] currencyBytes = HexCodec.hexToBytes(currencyCode);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each layout is 6 amount bytes, 6 cashback bytes, 2 currency bytes and one type byte;
        // only the final byte differs between types. A type matching no branch yields an empty
        // array.
        if (type == TransactionType.GOODS) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 4);
        }
        else if (type == TransactionType.SERVICES) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 8);
        }
        else if (type == TransactionType.CASHBACK) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 2);
        }
        else if (type == TransactionType.INQUIRY) {
            // An inquiry sends zeros for both amounts, whatever values were stored.
            byte[] zeros = new byte[6];
            baos.write(zeros, 0, zeros.length);
            baos.write(zeros, 0, zeros.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 6);
        }
        else if (type == TransactionType.TRANSFER) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 16);
        }
        else if (type == TransactionType.PAYMENT) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 18);
        }
        else if (type == TransactionType.REFUND) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackBytes, 0, cashbackBytes.length);
            baos.write(currencyBytes, 0, currencyBytes.length);
            baos.write((byte) 20);
        }
        return baos.toByteArray();
	}

	protected static final byte[] magicBytes = { -30, -104, -30, 49 };

	// Routes a device command to the dispatcher unless the session is cancelled.
	protected static void handleDeviceCommand(DeviceCommand command) {
		if (cancelled) {
			return;
		}
		// Command 78 is dropped while another command is pending, that is, while the current
		// command code is not -1.
		if (command.getCommandCode() == 78 && commandQueue.getCurrentCommandCode() != -1) {
			return;
		}
		// The pending command is cleared when a different command starts or a sequence restarts at
		// packet 0. Later packets of the same command keep it pending.
		if (commandDispatcher.getLastCommandCode() != command.getCommandCode() || command.getPacketIndex() == 0) {
			commandQueue.clearCurrentCommand();
		}
		commandDispatcher.handle(command);
	}

	protected final void postNoticeE() {
		this.handler.post(new NoticeETask(this));
	}

	protected final void postNoticeF() {
		this.handler.post(new NoticeFTask(this));
	}

	protected final void postNoticeG() {
		this.handler.post(new NoticeGTask(this));
	}

	protected final void postStatus(SwipeStatus status) {
		postStatusTable(status, null);
	}

	protected final void postBatchTable(Hashtable table) {
		this.handler.post(new BatchTableTask(this, table));
	}

	protected final void postCheckCardMode(CardCheckMode mode) {
		handler.post(new CheckCardModeTask(this, mode));
	}

	protected final void postFlagTable(boolean flag, Hashtable table) {
		this.handler.post(new FlagTableTask(this, flag, table));
	}

	protected final void postStatusTable(final SwipeStatus status, final Hashtable table) {
		this.handler.post(new StatusTableTask(this, status, table));
	}

	protected final void postFlag(final boolean flag) {
		this.handler.post(new FlagTask(this, flag));
	}

	protected final void postEvent(ResultCode result) {
		postEventText(result, "");
	}

	protected final void postEventText(ResultCode result, String text) {
		this.handler.post(new EventTextTask(this, result, text));
	}

	// During calibration, the table ends calibration successfully and is not passed to the
	// listener.
	protected final void postConfigTable(Hashtable table) {
		if (CardCheck.calibrating) {
			commandQueue.clearCurrentCommand();
			CardCheck.finishCalibration(true);
		} else {
			this.handler.post(new ConfigTableTask(this, table));
		}
	}

	protected final void postList(List list) {
		this.handler.post(new ListTask(this, list));
	}

	protected final void postResult(AidInfo info) {
		this.handler.post(new ResultTask(this, info));
	}

	protected final void postTextC(String text) {
		this.handler.post(new TextCTask(this, text));
	}

	protected final void postFlagB(boolean flag) {
		this.handler.post(new FlagBTask(this, flag));
	}

	protected final void postTableE(Hashtable table) {
		this.handler.post(new TableETask(this, table));
	}

	protected final void postTextD(String text) {
		this.handler.post(new TextDTask(this, text));
	}

	protected final void postDataTable(EmvStatus status, Hashtable table) {
		this.handler.post(new DataTableTask(this, status, table));
	}

	protected final void postBatchData(String data) {
		Logger.log("onReturnBatchData: " + data);
		this.handler.post(new BatchDataTask(this, data));
	}

	protected final void postTextF(String text) {
		this.handler.post(new TextFTask(this, text));
	}

	protected final void postReversalData(String data) {
		Logger.log("onReturnReversalData: " + data);
		this.handler.post(new ReversalDataTask(this, data));
	}

	protected final void postAmountEvent(boolean flag, String first, String second, int number) {
		this.handler.post(new AmountEventTask(this, flag, first, second, number));
	}

	protected final void postFlagC(boolean flag) {
		this.handler.post(new FlagCTask(this, flag));
	}

	protected final void postTextIntEvent(boolean flag, String text, int number) {
		this.handler.post(new TextIntEventTask(this, flag, text, number));
	}

	protected final void postFlagText(boolean flag, String text) {
		this.handler.post(new FlagTextTask(this, flag, text));
	}

	protected final void postTextH(String text) {
		this.handler.post(new TextHTask(this, text));
	}

	protected final void postTableF(Hashtable table) {
		this.handler.post(new TableFTask(this, table));
	}

	protected final void postFlagTextB(boolean flag, String text) {
		this.handler.post(new FlagTextBTask(this, flag, text));
	}

	// cashbackLayout decides which of the two tasks delivers the flag and text.
	protected final void postFlagTextC(boolean flag, String text) {
		if (!cashbackLayout) {
			this.handler.post(new FlagTextCTask(this, flag, text));
		} else {
			this.handler.post(new AlternateFlagTextCTask(this, flag, text));
		}
	}

	protected final void postTextI(String text) {
		this.handler.post(new TextITask(this, text));
	}

	protected final void postStrings(String[] values) {
		this.handler.post(new StringsTask(this, values));
	}

	protected final void postStringsB(String[] values) {
		this.handler.post(new StringsBTask(this, values));
	}

	protected final void postFlagTextInt(boolean flag, String text, int number) {
		this.handler.post(new FlagTextIntTask(this, flag, text, number));
	}

	protected final void postFlagD(boolean flag) {
		this.handler.post(new FlagDTask(this, flag));
	}

	protected final void postOptionEvent(ResponseStatus status, String text, int number) {
		this.handler.post(new OptionEventTask(this, status, text, number));
	}

	protected final void postIdle() {
		this.handler.post(new IdleTask(this));
	}

	protected final void postTableG(Hashtable table) {
		this.handler.post(new TableGTask(this, table));
	}

	protected final void postStateEvent(TlvResult result) {
		this.handler.post(new StateEventTask(this, result));
	}

	protected final void postStateText(TlvResult result, String text) {
		this.handler.post(new StateTextTask(this, result, text));
	}

	// The list size is recorded so that selectApplication can range-check the index the user
	// picks.
	protected final void postArrayList(ArrayList list) {
		commandCount = list.size();
		this.handler.post(new ArrayListTask(this, list));
	}

	// With a type already stored, the card worker starts at once. Otherwise the listener is asked
	// for the amount, and autoStart makes startPayment start the worker once the amount is valid.
	// With an active session, the session path handles that start instead.
	protected final void startTransaction(){
		if (transactionType!=null) {
			startCardWorker();
		}else {
			if (!sessionActive) {
				autoStart = true;
			}
			this.handler.post(new TransactionRequestTask(this));
		}
	}

	protected final void postPrompt() {
		this.handler.post(new PromptTask(this));
	}

	protected final void postTextJ(String text) {
		this.handler.post(new TextJTask(this, text));
	}

	protected final void postDisplay() {
		this.handler.post(new DisplayTask(this));
	}

	protected final void postTextK(String text) {
		this.handler.post(new TextKTask(this, text));
	}

	protected final void postClear() {
		this.handler.post(new ClearTask(this));
	}

	// Amount and PIN prompts are filtered out here and never reach the listener.
	protected final void postInputPrompt(DisplayMessage message) {
		if (message != DisplayMessage.ENTER_AMOUNT && message != DisplayMessage.ENTER_PIN) {
			this.handler.post(new InputPromptTask(this, message));
		}
	}

	protected final void postWait() {
		this.handler.post(new WaitTask(this));
	}

	protected final void postTextL(String text) {
		this.handler.post(new TextLTask(this, text));
	}

	protected final void postTextM(String text) {
		this.handler.post(new TextMTask(this, text));
	}

	protected final void postDone() {
		this.handler.post(new DoneTask(this));
	}

	// The amount is stored only on the audio path; the listener is notified either way.
	protected final void postAmount(double value) {
		if (!sessionActive) {
			amountValue = value;
		}
		
		this.handler.post(new AmountTask(this, value));
	}

	protected final void postFlagTextD(boolean flag, String text) {
		this.handler.post(new FlagTextDTask(this, flag, text));
	}

	// A pending cancel takes the place of the callback: the flag is consumed and the session reads
	// card data again.
	protected final void postCallbackEvent(OperationResult result) {
		if (pendingCancel) {
			pendingCancel = false;
			deviceSession.readCardData();
		} else {
			this.handler.post(new CallbackEventTask(this, result));
		}
	}

	protected final void postVolumeLevel(BatteryLevel level) {
		this.handler.post(new BatteryLevelTask(this, level));
	}

	protected final void postNotReady() {
		this.handler.post(new NotReadyTask(this));
	}

	protected final void postAbort() {
		this.handler.post(new AbortNoticeTask(this));
	}

	protected final void resetOta() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable t) {
		}
		commandQueue.clearCurrentCommand();
		handler.post(new OtaResetTask(this));
	}

	protected final void postFlagE(boolean flag) {
		this.handler.post(new FlagETask(this, flag));
	}

	// Before posting the error, clean-up runs for some codes. A communication error clears the
	// current command and wakes any thread in requestEncryptionKey, which then returns false. Some
	// codes also notify the OTA controller; any Throwable it raises is ignored, so the error is
	// still reported.
	protected final void postErrorEvent(ErrorCode errorCode, String message) {
		if (errorCode == ErrorCode.COMM_ERROR) {
			commandQueue.clearCurrentCommand();
			synchronized (lock) {
				lock.notify();
			}
		}
		
		if (errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY || errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable t) {
			}
		}
		
		if (errorCode == ErrorCode.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable t) {
			}
		}
		
		if (errorCode == ErrorCode.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable t) {
			}
		}
		
		// Every error code reaches the listener, whichever steps ran above.
		this.handler.post(new ErrorEventTask(this, errorCode, message));
	}

	// During calibration, this ends calibration as failed instead of notifying the listener.
	protected final void postRestart() {
		if (CardCheck.calibrating) {
			CardCheck.finishCalibration(false);
		} else {
			this.handler.post(new RestartTask(this));
		}
	}

	protected final void postSignal() {
		this.handler.post(new SignalTask(this));
	}

	// With an active session, the raw values go straight to the session. Otherwise the amounts are
	// normalised and validated against the currency's decimal count and stored for
	// buildTransactionData; the result is false on any rejection. Example: "1,5" with currency
	// "840" becomes "1.5" and "0840".
	protected final boolean startPayment(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
		if (sessionActive) {
			Hashtable request = new Hashtable();
			request.put("amount", amount);
			request.put("cashbackAmount", cashbackAmount);
			request.put("currencyCode", currencyCode);

			com.bbpos.comm.TransactionType sessionType;

			if ((sessionType = EnumConverter.toSessionTransactionType(type)) == null) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			request.put("transactionType", sessionType);
			return deviceSession.startTransaction(request);
		}
		
		ensureNotDeleted();

		if (amount == null || amount.equals("")) {
			amount = "0";
		}

		if (cashbackAmount == null || cashbackAmount.equals("")) {
			cashbackAmount = "0";
		}

		// A comma decimal separator is accepted by turning it into a dot before the pattern check.
		amount = amount.replaceAll(",", ".");

		cashbackAmount = cashbackAmount.replaceAll(",", ".");

		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		// The padded code must decode to exactly 2 bytes; a longer or non-hex code is rejected.
		try {
			if (HexCodec.hexToBytes(currencyCode).length != 2) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return false;
			}
		} catch (Exception e) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		if (type == null) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		if (!EnumConverter.currencyExponents.containsKey(currencyCode)) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		int exponent;
		String pattern;
		// For 2 decimals, the pattern is \d{1,10}(\.\d{1,2})? so "12.34" passes and "12.345"
		// fails; for 0 decimals, only up to 12 digits with no point are allowed.
		if ((exponent = ((Integer) EnumConverter.currencyExponents.get(currencyCode)).intValue()) > 0) {
			pattern = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
		} else {
			pattern = "\\d{1,12}";
		}

		if (!Pattern.matches(pattern, amount)) {
			postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
			return false;
		}

		double parsedAmount = Double.parseDouble(amount);

		if (!Pattern.matches(pattern, cashbackAmount)) {
			postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
			return false;
		}

		double parsedCashback = Double.parseDouble(cashbackAmount);

		// These types need a positive amount and no cashback; a cashback transaction needs both to
		// be positive. Other types, such as inquiry, accept zero amounts.
		if ((type == TransactionType.GOODS) || (type == TransactionType.SERVICES) || (type == TransactionType.TRANSFER) || (type == TransactionType.PAYMENT) || (type == TransactionType.REFUND)) {
			if (parsedAmount <= 0.0D) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			if (parsedCashback > 0.0D) {
				postErrorEvent(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
				return false;
			}
		} else if (type == TransactionType.CASHBACK) {
			if ((parsedAmount <= 0.0D) || (parsedCashback <= 0.0D)) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return false;
			}
		}

		// Zero values are stored as "0", so "0.00" and "0" encode the same way.
		if (parsedAmount == 0.0D) {
			amount = "0";
		}
		if (parsedCashback == 0.0D) {
			cashbackAmount = "0";
		}

		amountText = amount;
		cashbackText = cashbackAmount;
		currencyCodeText = currencyCode;
		transactionType = type;

		// A transaction requested earlier through startTransaction while no type was stored starts
		// here.
		if (autoStart) {
			startCardWorker();
		}

		return true;
	}

	protected final void startRecordWorker() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				this.postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new RecordWorker(this)).start();
	}

	// Resolves the entry mode from an enum, from one of the strings SWIPE, INSERT, TAP or
	// SWIPE_INSERT, or from the SWIPE_OR_INSERT default. It then checks readiness and the timeout
	// and runs CheckCardWorker.
	protected final void startCheckCard(Hashtable params) {
		CardEntryMode entryMode;
		if (params.containsKey("checkCardMode")) {
			Object mode;
			if (((mode = params.get("checkCardMode")) instanceof CardCheckMode)) {
				if ((entryMode = EnumConverter.toCardEntryMode((CardCheckMode) mode)) == null) {
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				if(!(mode instanceof String)){
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				} else{
					if (((String) mode).equals("SWIPE")) {
						entryMode = CardEntryMode.SWIPE;
					} else if(((String) mode).equals("INSERT")){
						entryMode = CardEntryMode.INSERT;
					} else if(((String) mode).equals("TAP")){
						entryMode = CardEntryMode.TAP;
					} else if(((String) mode).equals("SWIPE_INSERT")){
						entryMode = CardEntryMode.SWIPE_OR_INSERT;
					} else{
						postErrorEvent(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
			}
		} else {
			// SWIPE_OR_INSERT is the default mode
			entryMode = CardEntryMode.SWIPE_OR_INSERT;
		}
		
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		String timeout;
		String orderId;
		String randomNumber;
		String encPinKey;
		String encDataKey;
		String encMacKey;
		String amount;
		int timeoutValue;
		try {
			// A value of the wrong type fails the cast and is reported as invalid input.
			timeout = (String) params.get("checkCardTimeout");
			orderId = (String) params.get("orderID");
			randomNumber = (String) params.get("randomNumber");
			encPinKey = (String) params.get("encPinKey");
			encDataKey = (String) params.get("encDataKey");
			encMacKey = (String) params.get("encMacKey");
			amount = (String) params.get("amount");
		} catch (Exception e) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}

		if ((randomNumber != null) && ((timeout == null) || (randomNumber == null))) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}

		// A missing timeout fails to parse, so this method needs a timeout in practice.
		try {
			timeoutValue = Integer.parseInt(timeout);
		} catch (Exception e) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}

		// The timeout must fit in 16 unsigned bits, 0 to 65535.
		if ((timeoutValue >= 0) && (timeoutValue <= 65535)) {
			new Thread(new CheckCardWorker(this, entryMode, timeout, orderId, randomNumber, encPinKey, encDataKey, encMacKey, amount, timeoutValue)).start();
		} else {
			postErrorEvent(ErrorCode.INPUT_OUT_OF_RANGE, "");
		}
	}

	protected final void startSearch() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new SearchWorker(this)).start();
	}

	protected final void startDataSend(String data) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		if (data.length() % 16 != 0) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}
		batchData = HexCodec.hexToBytes(data);
		chunkIndex = 0;
		sendDataChunk(null);
	}

	protected final void startEmvWorker(StartMode startMode) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new EmvWorker(this, startMode)).start();
	}

	// Takes optional amount fields, an EMV start option, a check-card mode, a terminal time and an
	// all-or-nothing set of six timeouts. It validates each one and then hands everything to
	// FullTransactionWorker.
	protected final void startFullTransaction(Hashtable params) {
		String terminalTime = (String) params.get("terminalTime");
		String checkCardTimeout = (String) params.get("checkCardTimeout");
		String setAmountTimeout = (String) params.get("setAmountTimeout");
		String selectApplicationTimeout = (String) params.get("selectApplicationTimeout");
		String finalConfirmTimeout = (String) params.get("finalConfirmTimeout");
		String onlineProcessTimeout = (String) params.get("onlineProcessTimeout");
		String pinEntryTimeout = (String) params.get("pinEntryTimeout");
		String orderId = (String) params.get("orderID");
		String randomNumber = (String) params.get("randomNumber");

		try {
			// The amount block applies only when all four keys are present; it repeats the
			// startPayment rules on the static fields directly.
			if (params.containsKey("amount") && params.containsKey("cashbackAmount") && params.containsKey("currencyCode") && params.containsKey("transactionType")) {
				amountText = (String) params.get("amount");
				cashbackText = (String) params.get("cashbackAmount");
				currencyCodeText = (String) params.get("currencyCode");
				transactionType = (TransactionType) params.get("transactionType");

				if (amountText == null || amountText.equals("")) {
					amountText = "0";
				}

				if (cashbackText == null || cashbackText.equals("")) {
					cashbackText = "0";
				}

				amountText = amountText.replaceAll(",", ".");

				cashbackText = cashbackText.replaceAll(",", ".");

				while (currencyCodeText.length() < 4) {
					currencyCodeText = "0" + currencyCodeText;
				}

				try {
					if (HexCodec.hexToBytes(currencyCodeText).length != 2) {
						postErrorEvent(ErrorCode.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				}

				if (transactionType == null) {
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				}

				if (!EnumConverter.currencyExponents.containsKey(currencyCodeText)) {
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				}

				int exponent;
				String pattern;
				if ((exponent = ((Integer) EnumConverter.currencyExponents.get(currencyCodeText)).intValue()) > 0) {
					pattern = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
				} else {
					pattern = "\\d{1,12}";
				}

				if (!Pattern.matches(pattern, amountText)) {
					postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}

				double parsedAmount = Double.parseDouble(amountText);

				if (!Pattern.matches(pattern, cashbackText)) {
					postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}

				double parsedCashback = Double.parseDouble(cashbackText);

				if ((transactionType == TransactionType.GOODS) || (transactionType == TransactionType.SERVICES) || (transactionType == TransactionType.TRANSFER) || (transactionType == TransactionType.PAYMENT) || (transactionType == TransactionType.REFUND)) {
					if (parsedAmount <= 0.0D) {
						postErrorEvent(ErrorCode.INPUT_INVALID, "");
						return;
					}

					if (parsedCashback > 0.0D) {
						postErrorEvent(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
						return;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if ((parsedAmount <= 0.0D) || (parsedCashback <= 0.0D)) {
						postErrorEvent(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
			}
		} catch (Exception e) {
			// A value of the wrong type reaches here; the partly assigned transaction fields are
			// cleared, so a later buildTransactionData does not use half-applied input.
			amountText = "";
			cashbackText = "";
			currencyCodeText = "";
			transactionType = null;

			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}

		StartMode startMode;
		// A missing option or an empty string means START; only START_WITH_FORCE_ONLINE is
		// accepted as an alternative string.
		if (params.get("emvOption") == null) {
			startMode = StartMode.START;
		} else if ((params.get("emvOption") instanceof StartMode)) {
			startMode = (StartMode) params.get("emvOption");
		} else {
			if(!(params.get("emvOption") instanceof String)){
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}	
			
			if ((((String) params.get("emvOption")).equals("")) || (params.get("emvOption").equals("START"))) {
				startMode = StartMode.START;
			} else if (((String) params.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
				startMode = StartMode.START_WITH_FORCE_ONLINE;
			} else {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
		}
		CardCheckMode checkCardMode;
		// A missing mode defaults to INSERT, while an empty string passes null to the worker. The
		// combined string here is SWIPE_OR_INSERT, not the SWIPE_INSERT that startCheckCard
		// accepts.
		if (params.get("checkCardMode") == null) {
			checkCardMode = CardCheckMode.INSERT;
		} else if ((params.get("checkCardMode") instanceof CardCheckMode)) {
			checkCardMode = (CardCheckMode) params.get("checkCardMode");
		} else {
			if(!(params.get("checkCardMode") instanceof String)){
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			if(params.get("checkCardMode").equals("SWIPE")){
				checkCardMode = CardCheckMode.SWIPE;
			}else if((params.get("checkCardMode").equals("INSERT"))){
				checkCardMode = CardCheckMode.INSERT;
			}else if((params.get("checkCardMode").equals("TAP"))){
				checkCardMode = CardCheckMode.TAP;
			}else if((params.get("checkCardMode").equals("SWIPE_OR_INSERT"))){
				checkCardMode = CardCheckMode.SWIPE_OR_INSERT;
			}else if((params.get("checkCardMode").equals(""))){
				checkCardMode = null;
			}else{
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
		}

		Object enableDisplayText = params.get("enableDisplayText");
		
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		// The terminal time, when given, must have 12 characters, parsed below as six two-digit
		// pairs.
		if ((terminalTime != null) && (terminalTime.length() != 12)) {
			postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}

		int checkCardTimeoutValue = -1;
		int setAmountTimeoutValue = -1;
		int selectApplicationTimeoutValue = -1;
		int finalConfirmTimeoutValue = -1;
		int onlineProcessTimeoutValue = -1;
		// Either all six timeouts are given or none is. When none is given, the worker receives -1
		// for each.
		if ((checkCardTimeout != null) || (setAmountTimeout != null) || (selectApplicationTimeout != null) || (onlineProcessTimeout != null) || (finalConfirmTimeout != null) || (pinEntryTimeout != null)) {
			if ((checkCardTimeout == null) || (setAmountTimeout == null) || (selectApplicationTimeout == null) || (onlineProcessTimeout == null) || (finalConfirmTimeout == null) || (pinEntryTimeout == null)) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}

			try {
				checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			try {
				setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			try {
				selectApplicationTimeoutValue = Integer.parseInt(selectApplicationTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			try {
				finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			try {
				onlineProcessTimeoutValue = Integer.parseInt(onlineProcessTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			int pinEntryTimeoutValue;
			try {
				pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}

			if ((checkCardTimeoutValue < 0) || (checkCardTimeoutValue > 65535) || (setAmountTimeoutValue < 0) || (setAmountTimeoutValue > 65535) || (selectApplicationTimeoutValue < 0) || (selectApplicationTimeoutValue > 65535) || (finalConfirmTimeoutValue < 0) || (finalConfirmTimeoutValue > 65535) || (onlineProcessTimeoutValue < 0) || (onlineProcessTimeoutValue > 65535) || (pinEntryTimeoutValue < 0) || (pinEntryTimeoutValue > 65535)) {
				postErrorEvent(ErrorCode.INPUT_OUT_OF_RANGE, "");
				return;
			}

		}

		// Each pair of decimal digits of the terminal time becomes one byte.
		byte[] terminalTimeBytes = null;
		// Example: "123456789012" becomes the bytes 12, 34, 56, 78, 90 and 12. A non-digit pair
		// fails to parse and is reported as a format error.
		if (terminalTime != null) {
			try {
				terminalTimeBytes = new byte[terminalTime.length() / 2];
				for (int index = 0; index < terminalTime.length() - 1; index += 2) {
					terminalTimeBytes[(index / 2)] = ((byte) Integer.parseInt(terminalTime.substring(index, index + 2)));
				}
			} catch (Exception e) {
				postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}
		}

		new Thread(new FullTransactionWorker(this, startMode, checkCardMode, terminalTime, checkCardTimeout, setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout, pinEntryTimeout, orderId, randomNumber, enableDisplayText, params, terminalTimeBytes, setAmountTimeoutValue, checkCardTimeoutValue, selectApplicationTimeoutValue, finalConfirmTimeoutValue, onlineProcessTimeoutValue)).start();
	}

	// Starts selection of the application at index. An index outside 0..commandCount-1 posts an
	// error and restarts the record read, so the device is polled again.
	protected final void selectApplication(int index) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		if ((index < 0) || (index >= commandCount)) {
			postErrorEvent(ErrorCode.INPUT_OUT_OF_RANGE, "");
			startRecordRead();
			return;
		}
		new Thread(new ApplicationSelectWorker(this, index)).start();
	}

	// Uses the standard readiness guard, then runs RecordReadWorker.
	protected final void startRecordRead() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new RecordReadWorker(this)).start();
	}

	protected final void startWorkerF(boolean flag) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerFRunnable(this, flag)).start();
	}

	protected final void startWorkerG(boolean flag) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerGRunnable(this, flag)).start();
	}

	protected final void startWorkerO(String value) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerORunnable(this, value)).start();
	}

	@Deprecated
	protected final void startDeprecatedWorker(LegacyOperation operation) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new DeprecatedWorker(this, operation)).start();
	}

	// Checks that dateTime has 12 characters and converts each two-digit pair to one byte, as the
	// terminal-time code does. It then runs KeyLoadWorker with both forms.
	protected final void startKeyLoad(String dateTime) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		
		if (dateTime.length() != 12) {
			postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}

		byte[] dateTimeBytes;
		try {
			dateTimeBytes = new byte[dateTime.length() / 2];
			for (int index = 0; index < dateTime.length() - 1; index += 2) {
				dateTimeBytes[(index / 2)] = ((byte) Integer.parseInt(dateTime.substring(index, index + 2)));
			}
		} catch (Exception e) {
			postErrorEvent(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}

		new Thread(new KeyLoadWorker(this, dateTime, dateTimeBytes)).start();
	}

	protected final void startWorkerH(boolean flag) {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerHRunnable(this, flag)).start();
	}

	// Validates every record before anything is sent. Keys must be Integers and are processed in
	// sorted order. Each value is a String array of type (2 characters), a 14-character field and
	// an even-length data field. An example is {"01", "12345678901234", "ABCD"}, which is sent as
	// "0112345678901234ABCD".
	protected final void startBatch(Hashtable records) {
		batchRecords = records;
		// batchRecords keeps the new table even when validation then fails, but pinEntryTags is
		// always reset here.
		pinEntryTags = null;
		if (records == null || records.size() == 0) {
			postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}
		
		ArrayList<String> commands = new ArrayList<String>();
		Object[] keys = records.keySet().toArray();
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			String[] fields;
			
			// A record whose value is not a String array fails with a ClassCastException rather
			// than an error event.
			if ((fields = (String[]) records.get(keys[i])) == null || fields.length < 3) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			// Only a record of type "15" may carry more than three fields.
			if (!"15".equalsIgnoreCase(fields[0]) && fields.length != 3) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			for (int j = 0; j < fields.length; j++) {
				String field;
				if ((field = fields[j]) == null || field.length() == 0) {
					postErrorEvent(ErrorCode.INPUT_INVALID, "");
					return;
				}
			}

			if (fields[0].length() != 2) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (fields[1].length() != 14) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (fields[2].length() % 2 != 0) {
				postErrorEvent(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			// Each "15" record replaces pinEntryTags, so with several such records the one with
			// the highest key wins.
			if (fields[0].equalsIgnoreCase("15")) {
				pinEntryTags = new String[fields.length - 3];
				for (int j = 0; j < pinEntryTags.length; j++) {
					if (fields[(j + 3)].length() % 2 != 0) {
						postErrorEvent(ErrorCode.INPUT_INVALID, "");
						return;
					}
					pinEntryTags[j] = fields[(j + 3)];
				}
			}
			
			commands.add(fields[0] + fields[1] + fields[2]);
		}
		
		// Counters are reset only after every record has passed, so a rejected batch leaves the
		// earlier indices untouched.
		batchIndex = 0;
		batchSendIndex = 0;
		batchTags = new int[commands.size()];
		for (int i = 0; i < keys.length; i++) {
			// Keys were cast to Integer here; any other key type throws instead of posting an
			// error.
			batchTags[i] = ((Integer)keys[i]).intValue();
		}
		batchValues = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++) {
			batchValues[i] = ((String)commands.get(i));
		}
		
		batchResults = new Hashtable();
		sendCurrentRecord();
	}

	protected final void startWorkerW() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerWRunnable(this)).start();
	}

	protected final void startWorkerX() {
		if (!sessionActive) {
			ensureNotDeleted();
			if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
				postNotReady();
				return;
			}
			if (CardCheck.calibrating) {
				postErrorEvent(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new WorkerXRunnable(this)).start();
	}

	protected static String getSdkVersion() {
		return "2.11.2";
	}
	
	// With an active session, readiness comes from the session. Otherwise the object must not be
	// released, and the headset receiver decides.
	protected final boolean isReady() {
		if (sessionActive) {
			return deviceSession.isReady();
		}

		ensureNotDeleted();

		return HeadsetReceiver.isReceiverActive(headsetReceiver);
	}

	protected static Hashtable parseTags(String data) {
		return TlvParser.parse(data);
	}

	// Clears the stored amount. Then, on the audio path, it resets the dispatcher and restarts the
	// queue threads before ResetWorker runs, so a new exchange does not see stale packets or
	// commands.
	protected final void startReset() {
		amountValue = 0;

		if (sessionActive) {
			deviceSession.readCardData();
			return;
		}
		
		ensureNotDeleted();
		if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
			postNotReady();
			return;
		}
		
		if (CardCheck.calibrating) {
			postErrorEvent(ErrorCode.DEVICE_BUSY, "");
			return;
		}

		commandDispatcher.reset();
		commandQueue.stopThreads();
		commandQueue.restart();

		new Thread(new ResetWorker(this)).start();
	}

	// With an active session, the language is also passed to the session. In both cases,
	// TransferWorker runs unless calibration is in progress.
	protected final void startTransfer(String language) {
		if (sessionActive) {
			deviceSession.setLanguage(language);
		} else {
			ensureNotDeleted();
		}
		
		if (!CardCheck.calibrating) {
			new Thread(new TransferWorker(this, language)).start();
		} else {
			postErrorEvent(ErrorCode.DEVICE_BUSY, "");
		}
	}

	// Clears the saved CardCheck configuration and reloads the audio settings with resetSource
	// set, rebuilding the player or track only when a setting changed.
	protected final void clearSession() {
		if (sessionActive) {
			deviceSession.initSession();
		} else {
			ensureNotDeleted();
		}

		CardCheck.savedConfig = "";
		applyAudioState(true);
	}

	// Tells the OTA controller to stop unless otaDisabled is set; then stops the session audio or,
	// on the audio path, the queue threads and the player.
	protected final void stopOta() {
		if (!otaDisabled) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable t) {
				
			}
		}
		
		if (sessionActive) {
			deviceSession.stopAudio();
		} else {
			ensureNotDeleted();
			commandQueue.stopThreads();
			audioPlayer.stop();

			// Calibration is stopped only when no cancel is pending.
			if (CardCheck.calibrating && !pendingCancel) {
				CardCheck.stopCalibration();
			}
		}
	}

	// Starts audio: the session's audio when a session is active, or otherwise the queue threads
	// and the player. When the player fails to start, the queue threads are stopped and
	// FAIL_TO_START_AUDIO is reported.
	protected final void stopListening() {
		if (sessionActive) {
			deviceSession.startAudio();
		} else {
			ensureNotDeleted();
			commandQueue.restart();
			try {
				audioPlayer.start();
			} catch (Exception e) {
				commandQueue.stopThreads();
				postErrorEvent(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		}
	}

	// Only headset readiness is checked here; sessionActive and calibration are not consulted
	// before RawDataWorker starts.
	protected final boolean sendRawData(final byte[] data) {
		if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
			postNotReady();
			return false;
		}
		new Thread(new RawDataWorker(this, data)).start();
		return true;
	}
	
	// Same readiness-only check as sendRawData, and returns false when not ready.
	protected final boolean startListening() {
		if (!HeadsetReceiver.isReceiverActive(headsetReceiver)) {
			postNotReady();
			return false;
		}
		new Thread(new ListenWorker(this)).start();
		return true;
	}

	// Stores the key, reloads the audio settings, and wakes a thread waiting in
	// requestEncryptionKey, which then returns true if the key is not null.
	protected final void setEncryptionKey(byte[] key) {
		encryptionKey = key;
		applyAudioState(false);
		synchronized (lock) {
			lock.notify();
		}
	}

	// Restarts the queue and the audio player, then stores the key. The key is stored even when
	// the player failed to start and an error was posted.
	protected final void startWithData(byte[] key) {
		ensureNotDeleted();
		commandQueue.restart();
		
		try {
			audioPlayer.start();
		} catch (Exception e) {
			commandQueue.stopThreads();
			postErrorEvent(ErrorCode.FAIL_TO_START_AUDIO, "");
		}

		setEncryptionKey(key);
	}

	// Sets the cancel flag, so replies and device commands are ignored, and drops the current
	// command; the next sendCommand clears the flag.
	protected final void cancelSession() {
		if (!sessionActive) {
			ensureNotDeleted();
		}
		cancelled = true;
		commandQueue.clearCurrentCommand();
	}

	// With an active session, the route goes to the session. Otherwise the volume is adjusted only
	// when the route changes from inactive to active while the receiver has seen a plug event and
	// reports the headset plugged.
	protected final void setAudioRoute(boolean active) {
		if (sessionActive) {
			deviceSession.setHeadsetPlugged(active);
		} else {
			ensureNotDeleted();
			if (audioRouteActive != active && active
					&& headsetReceiver.headsetEventSeen
					&& headsetReceiver.headsetPlugged) {
				setVolumeForDevice();
			}
			
			audioRouteActive = active;
		}
	}

	// Shuts down the session or the audio path and restores the music volume saved at
	// construction. It then nulls the receiver, so every later call fails in ensureNotDeleted.
	protected final void release() {
		if (sessionActive) {
			try {
				// A failing shutdown is reported as an IllegalStateException, and the rest of the
				// release is then skipped.
				deviceSession.shutdown();
			} catch (Exception e) {
				throw new IllegalStateException(
						"EmvSwipeController has been deleted already");
			}
			
			sessionActive = false;
		} else {
			ensureNotDeleted();
		}
		
		commandQueue.stopThreads();
		audioPlayer.stop();
		try {
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		
		// Setting this to null marks the object as released for ensureNotDeleted.
		headsetReceiver = null;
		if (CardCheck.calibrating && !pendingCancel) {
			CardCheck.stopCalibration();
		}
	}

	// Compares the arrays byte by byte as unsigned values; a null first array counts as smaller.
	static int compareBytes(byte[] first, byte[] second) {
		if (first == null) {
			return -1;
		}
		// The loop runs over first's length, so second must be at least as long. Masking with 0xff
		// makes 0x80 (128) greater than 0x7F (127); as signed bytes, 0x80 would be -128 and sort
		// lower.
		for (int index = 0; index < first.length; index++) {
			if ((first[index] & 0xff) > (second[index] & 0xff)) {
				return 1;
			}
			if ((first[index] & 0xff) < (second[index] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}
}
