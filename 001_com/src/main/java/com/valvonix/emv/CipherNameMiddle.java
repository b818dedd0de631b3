/*
 * Drives a card reader attached through the headset jack or, when externalMode is set, an EMV
 * kernel, keeping the whole session in static fields shared with helper tasks, CryptoUtil and
 * DeviceState. The constructor resets that state, wires itself into those classes and registers a
 * headset-plug receiver. Entry points check connection and busy state, then start a worker thread
 * per command. Device replies come back through onResponse and onCommandReply, which route them by
 * status byte and command code to the transport, the command queue or the chunked upload. Results
 * reach the listener as notice objects posted to a Handler, and ensureTerminalData waits on lock
 * until a notifier wakes it.
 */
package com.valvonix.emv;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.dalravik.codec.AcquirerTransactionType;
import com.dalravik.codec.DeviceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

final class CipherNameMiddle {
	/**
	 * When true, most entry points hand the call to emvKernel and skip the headset connection and
	 * busy checks.
	 */
	protected static boolean externalMode;
	protected static DeviceController emvKernel;
	protected static PaymentListener config;
	static AudioController audio;
	static CommandTransport transport;
	static CommandQueue commandQueue;
	static boolean headsetPlugged;
	protected static double amount;
	static String amountText = "0", cashbackText = "0", currencyText = "";
	static TransactionType transactionType;
	/**
	 * Index of the 240-byte block of buffer to send next; a chunk starts at offset blockIndex *
	 * 240.
	 */
	static int blockIndex;
	protected static boolean inProgress, cardDetected;
	/**
	 * Stays null until the device reports terminal data; ensureTerminalData sends a request and
	 * waits while it is null.
	 */
	protected static byte[] terminalData;
	/**
	 * Monitor that ensureTerminalData waits on; onTerminalData, the first -15 reply in onResponse
	 * and notifyError for COMM_ERROR notify it.
	 */
	protected static final Object lock = new Object();
	static Handler handler;
	protected static final byte[] emptyBuffer = new byte[] {};
	/**
	 * Set when startTransaction runs before any transaction type is known; setTransactionParams
	 * then starts the swipe check itself and clears the flag.
	 */
	static boolean startPending;
	static Context context;
	/**
	 * Static, so a new instance unregisters the previous instance's receiver; checkSynchronized
	 * throws while it is null.
	 */
	private static HeadsetPlugReceiver headsetReceiver;
	protected static Hashtable resultTable;
	protected static String[] tagList;
	// Data sent to the device in blocks of 240 bytes
	private static byte[] buffer;

	/**
	 * Assigns every static field, so creating a second instance replaces the session state of the
	 * first.
	 */
	protected CipherNameMiddle(final Context caller,
            final PaymentListener listener) {
        context = caller.getApplicationContext();
        config = listener;
        // On a first construction transport and audio are still null here, so the null checks in
        // updateState leave them alone and only DeviceState is refreshed.
        updateState(false);

        LogUtil.init();
        CryptoUtil.controller = this;
        handler = new Handler();

        transport = new CommandTransport(this, caller);
        audio = new AudioController(this);
        commandQueue = new CommandQueue(this);
        terminalData = null;
        externalMode = false;
        pendingAbort = false;
        amount = 0D;
        aborted = false;
        headsetPlugged = false;
        startPending = false;
        amountText = "";
        cashbackText = "";
        currencyText = "";
        transactionType = null;
        buffer = null;
        blockIndex = 0;
        inProgress = false;
        cardDetected = false;
        resultTable = null;
        tagList = null;
        tagIndexes = null;
        tagNames = null;
        index = 0;
        tagCount = 0;
        tagMap = null;
        completed = false;
        // DeviceState holds its own references to the controller, transport, audio and caller
        // context.
        DeviceState.controller = this;
        DeviceState.transport = transport;
        DeviceState.audio = audio;
        DeviceState.context = caller;

        {
          // Any exception from unregistering is ignored so that a receiver which is no longer
          // registered does not stop construction.
          if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
              } catch (final Exception e) {
              }
          }
          final AudioManager localAudioManager = (AudioManager) context
              .getSystemService("audio");
          localAudioManager.getStreamVolume(3);
          final IntentFilter localIntentFilter = new IntentFilter(
              "android.intent.action.HEADSET_PLUG");
          // The entry points read this receiver's deviceConnected and headsetInserted flags to
          // decide whether a command may start.
          headsetReceiver = new HeadsetPlugReceiver(this, this, (byte) 0);
          context.registerReceiver(headsetReceiver, localIntentFilter);
        }

    }
	
	/**
	 * Takes a snapshot of DeviceState mode and state, refreshes it, then updates audio only if the
	 * mode changed and the transport only if the state changed.
	 */
	private static void updateState(boolean b) {
		int oldMode = DeviceState.mode;
		boolean oldState = DeviceState.state;
		DeviceState.refresh(false);
		
		if (audio!=null && oldMode != DeviceState.mode)
			audio.update();
		if (transport!=null && oldState != DeviceState.state)
			transport.update();
	}

	private static void checkSynchronized() {
		if (headsetReceiver == null)
			throw new IllegalStateException(
					"EmvSwipeController has been deleted already");
	}

	/**
	 * Clears emvKernel, posts KernelStartTask to the handler, then polls every 10 ms until
	 * emvKernel is set and the callback reports finished, and waits a further 500 ms. Because the
	 * task is posted, calling this on the handler's own thread would keep the task from ever
	 * running. An interrupt is printed and the polling goes on.
	 */
	protected final void awaitKernel(Hashtable sdkData) {
		emvKernel = null;
		CallbackBridge callback = new CallbackBridge(
				CipherNameMiddle.this);
		handler.post(new KernelStartTask(CipherNameMiddle.this, callback, sdkData));		

		while (emvKernel == null || !callback.finished) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}		
	}


	/**
	 * Clears the error count and the card-detected and aborted flags before sending, so that an
	 * earlier abort does not make onResponse and onCommandReply drop the replies to this frame. A
	 * false result means the frame was not sent.
	 */
	protected static boolean transmit(RequestFrame paramRequestFrame) {
		audio.errorCount = 0;
		cardDetected = false;
		aborted = false;
		return (transport.sendFrame(paramRequestFrame));
	}

	protected static void sendCommand(byte paramByte) {
		transport
				.sendBlock((ByteBlock) new EncodedBlock(paramByte, (byte) 0));
	}

	/**
	 * Same as sendCommand but with status byte -14.
	 */
	protected static void sendAbortCommand(byte paramByte) {
		transport.sendBlock((ByteBlock) new EncodedBlock(paramByte,
				(byte) -14));
	}

	/**
	 * The order of checks matters: replies are dropped after an abort, and while DeviceState is
	 * busy only status -12 is acknowledged and everything else is dropped. Status -16 only marks a
	 * card as detected.
	 */
	protected final void onResponse(EncodedBlock block) {
		cardDetected = false;
        if (aborted)
          return;
        if (DeviceState.busy) {
          if (block.getStatus() == -12)
        	  transport.acknowledge();
          return;
        }
        if (block.getStatus() == -16) {
          cardDetected = true;
          return;
        }
        if (block.getStatus() == -14) {
          transport.acknowledge();
          return;
        }
        // On the first -15 reply with no terminal data held, the block is forwarded, terminalData
        // becomes non-null and the thread waiting in ensureTerminalData is woken. Later -15
        // replies raise CMD_NOT_AVAILABLE only when they match the command in flight, and are
        // otherwise dropped.
        if (block.getStatus() == -15) {
          if (terminalData == null) {
			transport.handleResponse(block);
            terminalData = CryptoUtil.hexToBytes("000000");
            synchronized (lock) {
              lock.notify();
            }
            return;
          }
          else if (transport.getCurrentCommand() == block.getCommand()) {
        	  notifyError(DeviceError.CMD_NOT_AVAILABLE);
          }
          else {
            return;
          }
        }
        else if (block.getStatus() == -13) {
        	// Unlike -12 this branch does not return, so the block still reaches handleResponse at
        	// the end.
        	notifyError(DeviceError.TIMEOUT);
        }
        else if (block.getStatus() == -12) {
          return;
        }
        else if (block.getStatus() == -11) {
        	notifyBattery(BatteryLevel.LOW);
			transport.handleResponse(block);
          if (block.getCommand() == 122) {
        	  notifyEvent(EntryMode.SWIPE_OR_INSERT);
            return;
          }
          if (block.getCommand() == 126) {
           notifyFlag(true);
            return;
          }
          if (block.getCommand() == 104) {
            sendRemainingChunk();
            return;
          }
          return;
        }
        else if (block.getStatus() == -10) {
        	// Critically low battery is reported and the block forwarded, but the actions tied to
        	// command codes 122, 126 and 104 are skipped.
        	notifyBattery(BatteryLevel.CRITICALLY_LOW);
        } 
        else if (block.getCommand() == 122) {
        	notifyEvent(EntryMode.SWIPE_OR_INSERT);
        } 
        else if (block.getCommand() == 126) {
        	notifyFlag(true);
        } 
        else if (block.getCommand() == 104) {
          sendRemainingChunk();
        }
        transport.handleResponse(block);
	}

	/**
	 * Starts TransactionStartTask on a new thread only when the device is connected and not busy;
	 * otherwise it reports which of the two checks failed.
	 */
	private void startSwipeCheck() {
		if (!headsetReceiver.deviceConnected) {
			notifySwipeUnavailable();
		} else if (DeviceState.busy) {
        	notifyError(DeviceError.DEVICE_BUSY);
		}
		else {
	      new Thread(new TransactionStartTask(CipherNameMiddle.this)).start();
		}
	}

	private static boolean aborted;

	/**
	 * Encodes amount, cashback, currency and a type byte for the device. The decimal count
	 * defaults to 2 or comes from categoryCodes keyed by the currency text. Each amount is split
	 * at '.', its integer part is left-padded with zeros to 12 minus decimals digits and its
	 * fraction is right-padded to decimals digits. Example: "12.5" with 2 decimals gives
	 * "0000000012" + "50", hex-decoded to 6 bytes 00 00 00 00 12 50.
	 */
	protected static byte[] buildTransactionData() {
		String str1 = amountText;
		String str2 = cashbackText;
		String str4 = currencyText;
		TransactionType localGoodsType1 = transactionType;
		byte[] arrayOfByte1;
		byte[] arrayOfByte2;
		int numberOfDecimal = 2;
		if (TypeMapper.categoryCodes
				.containsKey(str4))
			numberOfDecimal = ((Integer) TypeMapper.categoryCodes
					.get(str4)).intValue();
		int i = str1.indexOf(".");
		String str5 = "";
		if (i != -1) {
			str5 = str1.substring(i + 1);
			str1 = str1.substring(0, i);
		}
		// Prepends one zero per pass until the integer part has at least 12 minus decimals digits;
		// a longer integer part is kept as it is.
		for (;;) {
			if (str1.length() >= 12 - numberOfDecimal) {
				while (str5.length() < numberOfDecimal)
					str5 = str5 + "0";
				arrayOfByte1 = CryptoUtil
						.hexToBytes(str1 + str5);
				// The cashback text is split here, once the amount is done, reusing str5 for its
				// fraction.
				i = str2.indexOf(".");
				str5 = "";
				if (i != -1) {
					str5 = str2.substring(i + 1);
					str2 = str2.substring(0, i);
				}
				break;
			}
			str1 = "0" + str1;
		}
		while (str2.length() < 12 - numberOfDecimal)
			str2 = "0" + str2;
		while (str5.length() < numberOfDecimal)
			str5 = str5 + "0";
		arrayOfByte2 = CryptoUtil
				.hexToBytes(str2 + str5);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

		// The currency text was left-padded to four digits in setTransactionParams, so it decodes
		// to two bytes.
		byte[] arrayOfByte3 = CryptoUtil
				.hexToBytes(str4);
		// Layout is amount (6) + cashback (6) + currency (2) + one type byte: GOODS 4, SERVICES 8,
		// CASHBACK 2, INQUIRY 6, TRANSFER 16, PAYMENT 18, REFUND 20.
		if (localGoodsType1 == TransactionType.GOODS) {
			localByteArrayOutputStream
					.write(arrayOfByte1, 0, arrayOfByte1.length);
			localByteArrayOutputStream
					.write(arrayOfByte2, 0, arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream.write(4);
		} else if (localGoodsType1 == TransactionType.SERVICES) {
			localByteArrayOutputStream
					.write(arrayOfByte1, 0, arrayOfByte1.length);
			localByteArrayOutputStream
					.write(arrayOfByte2, 0, arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream.write(8);
		} else if (localGoodsType1 == TransactionType.CASHBACK) {
			localByteArrayOutputStream
					.write(arrayOfByte1, 0, arrayOfByte1.length);
			localByteArrayOutputStream
					.write(arrayOfByte2, 0, arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream.write(2);
		} else if (localGoodsType1 == TransactionType.INQUIRY) {
			// INQUIRY writes twelve zero bytes in place of the amount and cashback fields.
			localByteArrayOutputStream.write(new byte[6], 0, 6);
			localByteArrayOutputStream.write(new byte[6], 0, 6);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream.write(6);
		} else if (localGoodsType1 == TransactionType.TRANSFER) {
			localByteArrayOutputStream.write(
					arrayOfByte1, 0,
					arrayOfByte1.length);
			localByteArrayOutputStream.write(
					arrayOfByte2, 0,
					arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream
					.write(16);
		} else if (localGoodsType1 == TransactionType.PAYMENT) {
			localByteArrayOutputStream.write(
					arrayOfByte1, 0,
					arrayOfByte1.length);
			localByteArrayOutputStream.write(
					arrayOfByte2, 0,
					arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream
					.write(18);
		} else if (localGoodsType1 == TransactionType.REFUND) {
			localByteArrayOutputStream.write(
					arrayOfByte1, 0,
					arrayOfByte1.length);
			localByteArrayOutputStream.write(
					arrayOfByte2, 0,
					arrayOfByte2.length);
			localByteArrayOutputStream.write(arrayOfByte3, 0,
					arrayOfByte3.length);
			localByteArrayOutputStream
					.write(20);
		}
		// A type that matches none of the branches, null included, gives an empty array.
		return (localByteArrayOutputStream.toByteArray());
	}

	/**
	 * Each chunk is 240 bytes except the last, which takes the remainder. Example: for a 500-byte
	 * buffer, blocks 0 and 1 give 240, block 2 gives 20, and block 3 computes -220 and returns
	 * without sending. The slice is copied so the sender thread works on its own array.
	 */
	protected final void sendNextChunk() {
		int i = 240;
		if ((240 + blockIndex * 240) > buffer.length) {
			i = buffer.length - blockIndex * 240;
		}
		final int l = i;
		if (l <= 0)
			return;
		final byte[] arrayOfByte = new byte[l];
		System.arraycopy(buffer, blockIndex * 240, arrayOfByte, 0, l);
		new Thread(new FirstChunkSender(CipherNameMiddle.this, arrayOfByte, l))
				.start();
	}

	/**
	 * Slices the same way as sendNextChunk but hands the chunk to RemainderChunkSender; onResponse
	 * calls it when a command-104 reply arrives.
	 */
	private void sendRemainingChunk() {
		int i = 240;
		if ((240 + blockIndex * 240) > buffer.length)
			i = buffer.length - blockIndex * 240;
		final int l = i;
		if (l <= 0)
			return;
		final byte[] arrayOfByte = new byte[l];
		System.arraycopy(buffer, blockIndex * 240, arrayOfByte, 0, l);
		new Thread(new RemainderChunkSender(CipherNameMiddle.this, arrayOfByte, l))
				.start();
	}

	/**
	 * Keys of the tags to read, in order; index points at the current one and tagMap collects the
	 * replies under these keys.
	 */
	private static int[] tagIndexes;

	private static String[] tagNames;

	static int index;

	private static int tagCount;

	private static Hashtable tagMap;

	// Stores the reply for the current tag and reads the next one until all are done
	protected final void storeTagValue(String paramString) {
		tagMap.put(tagIndexes[index], paramString);
        index = 1 + index;
		// While tags remain, external mode starts the next read at once. Otherwise the read starts
		// only if the device is connected and not busy; if not, an error notice is posted and no
		// further read is started.
		if (index < tagIndexes.length) {
			if (externalMode) {
				new Thread(new TagReadTask(
                        CipherNameMiddle.this)).start();
			} else {
              checkSynchronized();
              if (!headsetReceiver.deviceConnected) {
                notifySwipeUnavailable();
              } else if (DeviceState.busy) {
                notifyError(DeviceError.DEVICE_BUSY);
              } else {
                new Thread(new TagReadTask(
                        CipherNameMiddle.this)).start();
              }
            }
          }

        // After the last reply the same value is put again under the last key, which the put above
        // already filled, and the whole table is posted whether or not the reply ends in 9000.
        if (index >= tagIndexes.length) {
          tagMap.put(tagIndexes[(index - 1)], paramString);
          if (!paramString.endsWith("9000"))
          {
            handler.post(new ResultNotice(tagMap));
            return;
          }
          handler.post(new ResultNotice(tagMap));
        }
	}

	private static boolean completed;

	protected final void notifyText(String str) {
        handler.post(new TextNotice(str));
	}

	/**
	 * Sends command 80 with the device address while holding lock and then waits, so a reply
	 * handled during the send cannot notify before the wait begins; the notifiers must take the
	 * same monitor. Returns whether terminal data is now present, which is false after a
	 * COMM_ERROR wake-up. An interrupt is ignored.
	 */
	protected final boolean ensureTerminalData() {
        {
          if (terminalData == null) {
        	  byte[] d = {DeviceState.address, 0, -6};
            synchronized (lock)
            {
              if (!transmit(new RequestFrame((byte) 80,
                d)))
              {
                notifyError(DeviceError.DEVICE_BUSY);
                return false;
              }
              try
              {
                lock.wait();
              }
              catch (InterruptedException localInterruptedException) {}
            }
          }
        }
        if (terminalData == null) {
          return false;
        }
        return true;
	}

	/**
	 * Checks only the connection, not the busy state, before starting SwipeReadTask.
	 */
	protected final boolean startReading() {
		if (!headsetReceiver.deviceConnected) {
			notifySwipeUnavailable();
			return false;
		}
		new Thread(new SwipeReadTask(CipherNameMiddle.this)).start();
		return true;
	}
	
	/**
	 * Checks only the connection before handing cmd to RawSendTask on a new thread.
	 */
	protected final boolean sendRawData(byte[] cmd) {
		if (!headsetReceiver.deviceConnected) {
			notifySwipeUnavailable();
			return false;
		}
		new Thread(new RawSendTask(CipherNameMiddle.this, cmd)).start();
		return true;
	}

	/**
	 * Stores the data, refreshes DeviceState and wakes the thread waiting in ensureTerminalData.
	 */
	protected static void onTerminalData(final byte[] paramArrayOfByte) {
		terminalData = paramArrayOfByte;
        updateState(false);
        synchronized (lock)
        {
          lock.notify();
          return;
        }
	}

	/**
	 * Dropped after an abort. A reply to command 78 is also dropped while the transport has a
	 * command in flight (current command not -1). The transport is cancelled when the reply is not
	 * for the queue's current command or has status 0, and the queue handles the reply in every
	 * case that gets this far.
	 */
	protected static void onCommandReply(RequestFrame paramRequestFrame) {
		if (aborted)
			return;
		if ((paramRequestFrame.getCommand() == 78) && (transport.getCurrentCommand() != -1))
			return;
		if ((commandQueue.getCurrentCommand() != paramRequestFrame.getCommand())
				|| (paramRequestFrame.getStatus() == 0))
			transport.cancel();
		commandQueue.handle(paramRequestFrame);
	}

	/**
	 * When set, the next notifyConnectionStatus flushes the kernel instead of notifying, and
	 * stopTransaction leaves a busy DeviceState uncancelled.
	 */
	protected static boolean pendingAbort;

	/**
	 * Each notify method posts a notice to handler, so listener callbacks run on the handler's
	 * thread, not the caller's.
	 */
	protected final void notifyEvent(final EntryMode eventQueryMode) {
		handler.post(new EventNotice(eventQueryMode));
	}

	protected final void notifyStatus(final CardReadStatus cardStatus) {
		notifyStatusWithData(cardStatus, (Hashtable) null);
	}

	protected final void notifyTable(final Hashtable tableData) {
        handler.post(new TableNotice(tableData));
	}

	protected final void notifyPair(final String key, final String value) {
		handler.post(new StatusPairNotice(key, value));
	}

	protected final void notifyStatusWithData(final CardReadStatus cardStatus,
			final Hashtable tableData) {
		handler.post(new StatusDataNotice(cardStatus, tableData));
	}

	protected final void notifyFlag(final boolean paramBoolean) {
		handler.post(new BoolNotice(paramBoolean));
	}

	protected final void notifyKind(final SimpleResult paramInt) {
		notifyKindWithText(paramInt, "");
	}

	protected final void notifyKindWithText(final SimpleResult outcome,
			final String myString) {
		handler.post(new KeyNotice(outcome, myString));
	}

	/**
	 * While busy, the table is not delivered; instead the transport is cancelled and DeviceState
	 * is finished with true.
	 */
	protected final void notifyCompleteTable(Hashtable paramHashtable) {
		if (DeviceState.busy) {
			transport.cancel();
			DeviceState.finish(true);
		} else {
			handler.post(new CompleteTableNotice(paramHashtable));
		}
	}

	protected final void notifyList(final List list) {
		handler.post(new ListNotice(list));
	}

	protected final void notifyObject(final ResultStore transactionInfo) {
		handler.post(new ObjectNotice(transactionInfo));
	}

	protected final void notifyStringValue(final String value) {
		handler.post(new StringNotice(value));
	}

	protected final void notifyFlagValue(final boolean value) {
		handler.post(new FlagNotice(value));
	}

	protected final void notifyResultTable(final Hashtable table) {
		handler.post(new ResultTableNotice(table));
	}

	protected final void notifyTextValue(final String value) {
		handler.post(new MessageNotice(value));
	}

	protected final void notifyModeTable(final TransactionResult resultCode,
			final Hashtable table) {
		handler.post(new ModeTableNotice(resultCode, table));
	}

	/**
	 * Logs through LogUtil before posting the batch data.
	 */
	protected final void notifyBatchData(final String batchData) {
       new StringBuilder("onReturnBatchData: ").append(batchData).toString();
		LogUtil.log();
		handler.post(new BatchDataNotice(batchData));
	}

	protected final void notifyString(final String signatureStatus) {
		handler.post(new StringDataNotice(signatureStatus));
	}

	protected final void notifyReversalData(final String reversalData) {
       new StringBuilder("onReturnReversalData: ").append(reversalData).toString();
        LogUtil.log();
		handler.post(new ReversalDataNotice(reversalData));
	}

	protected final void notifyDetailed(final boolean value,
			final String keyId, final String macData, final int errorCode) {
		handler.post(new DetailedNotice(value, keyId, macData, errorCode));
	}

	protected final void notifyStateFlag(final boolean value) {
		handler.post(new StateFlagNotice(value));
	}

	protected final void notifyFlagText(final boolean value, final String message, final int errorCode) {
		handler.post(new FlagTextNotice(value, message, errorCode));
	}

	protected final void notifyPinData(final String pinData) {
		handler.post(new TextNotice(pinData));
	}

	protected final void notifyResultData(final Hashtable deviceData) {
		handler.post(new ResultNotice(deviceData));
	}

	protected final void notifyFlagAndText(final boolean value, final String message) {
		handler.post(new FlagAndTextNotice(value, message));
	}

	protected final void notifyPinStatus(final boolean value, final String pinStatus) {
		handler.post(new PinStatusNotice(value, pinStatus));
	}

	protected final void notifyStringArray(final String[] values) {
		handler.post(new StringArrayNotice(values));
	}

	protected final void notifySecondStringArray(final String[] values) {
		handler.post(new SecondStringArrayNotice(values));
	}

	protected final void notifyTagData(final boolean value, final String tagData, final int errorCode) {
		handler.post(new TagDataNotice(value, tagData, errorCode));
	}

	protected final void notifyResultFlag(final boolean value) {
		handler.post(new ResultFlagNotice(value));
	}

	protected final void notifyPowerStatus(final PowerStatus batteryData, final String rawCurrency, final int currencyCode) {
		handler.post(new PowerStatusNotice(batteryData, rawCurrency, currencyCode));
	}

	protected final void notifyEmpty() {
		handler.post(new EmptyNotice());
	}

	protected final void notifyDataTable(final Hashtable paramHashtable) {
		handler.post(new DataTableNotice(paramHashtable));
	}

	protected final void notifyLabel(final TlvResult label) {
		handler.post(new TlvResultNotice(label));
	}

	protected final void notifyLabelWithText(final TlvResult label, final String value) {
		handler.post(new TlvResultTextNotice(label, value));
	}

	protected final void notifyArrayList(final ArrayList scanDevices) {
        scanDevices.size();
        handler.post(new ArrayListNotice(scanDevices));
	}

	/**
	 * With a transaction type already set, the swipe check starts at once. Otherwise the start is
	 * marked pending and the listener is asked for parameters; setTransactionParams then completes
	 * the start.
	 */
	protected final void startTransaction() {
		if (transactionType != null) {
			startSwipeCheck();
		} else {
			startPending = true;
			handler.post(new StartTransactionNotice());
		}
	}

	protected final void notifyStart() {
		handler.post(new StartNotice());
	}

	protected final void notifyDataText(final String value) {
		handler.post(new DataTextNotice(value));
	}

	protected final void notifyProgress() {
		handler.post(new ProgressNotice());
	}

	protected final void notifyInfo(final String value) {
		handler.post(new InfoNotice(value));
	}

	protected final void notifyClear() {
		handler.post(new ClearNotice());
	}

	/**
	 * Prompts for amount and PIN entry are not passed to the listener.
	 */
	protected final void notifyEnter(final PromptType enter) {
		if ((enter != PromptType.ENTER_AMOUNT) &&
			(enter != PromptType.ENTER_PIN)) {
			handler.post(new EnterNotice(enter));
		}
	}


	protected final void notifyWaiting() {
		handler.post(new WaitingNotice());
	}

	protected final void notifySessionData(String sesData) {
		handler.post(new SessionDataNotice(sesData));
	}

	protected final void notifyValue(String value) {
		handler.post(new ValueNotice(value));
	}

	protected final void notifyReady() {
		handler.post(new ReadyNotice());
	}

	protected static byte[] emptyData = new byte[] {};

	/**
	 * The amount is stored only outside external mode, but the notice is posted in both modes.
	 */
	protected final void setAmount(double paramDouble) {
		if (!externalMode) {
			amount = paramDouble;
		}
		handler.post(new AmountNotice(paramDouble));
	}

	protected final void notifyStatusText(boolean paramBoolean, String paramString) {
		handler.post(new StatusTextNotice(paramBoolean,
				paramString));
	}

	/**
	 * A pending abort is consumed here: the kernel is flushed and no status notice is posted.
	 */
	protected final void notifyConnectionStatus(final ConnectionStatus paramInt) {
        if (pendingAbort) {
            pendingAbort = false;
            emvKernel.flush();
        } else {
          handler.post(new ConnectionStatusNotice(paramInt));
        }
	}

	protected final void notifyBattery(final BatteryLevel paramInt) {
		handler.post(new BatteryNotice(paramInt));
	}

	protected final void notifySwipeUnavailable() {
		handler.post(new SwipeUnavailableNotice());
	}

	protected final void notifyDevicePlugged() {
		handler.post(new DevicePluggedNotice());
	}

	/**
	 * Cancels the transport and posts a no-device notice.
	 */
	protected final void cancelAll() {
		transport.cancel();
		handler.post(new NoDeviceNotice());
	}

	/**
	 * COMM_ERROR also cancels the transport and wakes any thread waiting in ensureTerminalData,
	 * which then returns false.
	 */
	protected final void notifyError(final DeviceError errorType) {
		if (errorType == DeviceError.COMM_ERROR) {
			transport.cancel();
			synchronized (lock) {
				lock.notify();
			}
		}
		handler.post(new ErrorNotice(errorType));
	}

	/**
	 * While busy, DeviceState is finished with false instead of posting the release notice.
	 */
	protected final void notifyRelease() {
		if (DeviceState.busy) {
			DeviceState.finish(false);
		} else {
			handler.post(new ReleaseNotice());
		}
	}

	protected final void notifyDisconnect() {
		handler.post(new DisconnectNotice());
	}

	/**
	 * In external mode the values go to the kernel unchecked, apart from the type mapping, and the
	 * kernel's checkCapabilities result is returned. Otherwise the inputs are validated, stored
	 * for buildTransactionData, and any pending start is run.
	 */
	protected final boolean setTransactionParams(final String amount, final String cashbackAmount,
			final String currencyCode, final TransactionType type) {
		String str1 = amount;
		if (externalMode) {
			Hashtable table = new Hashtable();

			table.put("amount", amount);
			table.put("cashbackAmount", cashbackAmount);
			table.put("currencyCode", currencyCode);
			
			AcquirerTransactionType qType = TypeMapper.convertTransactionType(type);
			if (qType == null) {
				notifyError(DeviceError.INPUT_INVALID);
				return false;
			}
			
			table.put("transactionType", qType);
			return (emvKernel.checkCapabilities(table));
		}
		checkSynchronized();
        // An empty or null amount stays "", and an empty or null cashback becomes "0"; commas are
        // turned into decimal points.
        String str2 = "";
        if (str1 != null && !str1.equals("")) {
          str2 = str1;
        }
        String str3 = "0";
        if (cashbackAmount != null && !cashbackAmount.equals("")) {
          str3 = cashbackAmount;
        }
        str2 = str2.replaceAll(",", ".");
        str3 = str3.replaceAll(",", ".");
        String str4 = currencyCode;
        // The currency is left-padded to four characters and must decode to exactly two bytes,
        // e.g. "840" becomes "0840"; a decode failure is reported as INPUT_INVALID.
        while (str4.length() < 4) {
          str4 = "0" + str4;
        }
        try {
          byte[] arg = CryptoUtil.hexToBytes(str4);
          if (arg.length != 2) {
            notifyError(DeviceError.INPUT_INVALID);
            return false;
          }
        } catch (Exception e) {
        	notifyError(DeviceError.INPUT_INVALID);
            return false;
        }
        if (type == null) {
        	notifyError(DeviceError.INPUT_INVALID);             
          return false;
        }
        // Only currencies listed in categoryCodes are accepted; any other reaches the
        // INPUT_INVALID at the end.
        if (TypeMapper.categoryCodes.containsKey(str4)) {
          int numberOfDecimal = ((Integer) TypeMapper.categoryCodes.get(str4)).intValue();
          
          String str;
          if (numberOfDecimal>0) {
        	  str = "" + (12    - numberOfDecimal) + "" + numberOfDecimal + "})?";
          } else {
        	  str = "";
          }
          if (!Pattern.matches(str, str2)) {
        	  notifyError(DeviceError.INPUT_INVALID_FORMAT);
            return false;
          }
          double num_1 = Double.parseDouble(str2);
          if (!Pattern.matches(str, str3)) {
        	  notifyError(DeviceError.INPUT_INVALID_FORMAT);
            return false;
          }
          double num_2 = Double.parseDouble(str3);
          // GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need an amount above zero and no
          // cashback; CASHBACK needs both above zero; INQUIRY has no numeric check.
          if ((type == TransactionType.GOODS) || 
        		  (type == TransactionType.SERVICES) ||
        		  (type == TransactionType.TRANSFER) ||
        		  (type == TransactionType.PAYMENT) ||
        		  (type == TransactionType.REFUND)) {
            if (num_1 <= 0D) {
            	notifyError(DeviceError.INPUT_INVALID);
              return false;
            }
            if (num_2 > 0D) {
            	notifyError(DeviceError.CASHBACK_NOT_SUPPORTED);
              return false;
            }
          } else if ((type == TransactionType.CASHBACK) && ((num_1 <= 0D) || (num_2 <= 0D))) {
        	  notifyError(DeviceError.INPUT_INVALID);
            return false;
          }
          // Zero values are stored as "0" so buildTransactionData pads them to all-zero digits.
          str2 = num_1 == 0D ? "0" : str2;
          str3 = num_2 == 0D ? "0" : str3;
          amountText = str2;
          cashbackText = str3;
          currencyText = str4;
          transactionType = type;

          if (startPending) {
              startPending = false;
              startSwipeCheck();
            }
          return true;
        }
        notifyError(DeviceError.INPUT_INVALID);     
        return false;
	}

	/**
	 * Outside external mode the usual liveness, connection and busy checks run first; in external
	 * mode the task starts directly.
	 */
	protected final void startSwipeRead() {
		if (!externalMode) {
			checkSynchronized();
			if (!headsetReceiver.deviceConnected) {
				notifySwipeUnavailable();
				return;
			}
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);
				return;
			}
		} 
		// Schedule the command
		new Thread(new CardReadTask(CipherNameMiddle.this)).start();
	}

	protected final void startFlagRead(final boolean pinRequired) {
		if (!externalMode) {
			checkSynchronized();
			if (!headsetReceiver.deviceConnected) {
				notifySwipeUnavailable();
				return;
			}
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);
				return;
			}
		} 
		// Schedule the command
		new Thread(new FlagTask(CipherNameMiddle.this, pinRequired)).start();
	}

	/**
	 * The PIN block must be 12 characters. Each pair is parsed as a decimal number into one byte,
	 * so "010203040506" gives bytes 1 to 6, and any non-digit pair ends in INPUT_INVALID_FORMAT.
	 * These checks also apply in external mode.
	 */
	protected final void startPinEntry(final String pinBlock) {
		if (!externalMode) {
			checkSynchronized();
			if (!headsetReceiver.deviceConnected) {
				notifySwipeUnavailable();			
				return;
			}
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);			
				return;
			}
		} 
        if (pinBlock.length() != 12) {
        	notifyError(DeviceError.INPUT_INVALID_FORMAT);          
          return;
        }
        byte[] arrayOfByte;
        try {
          arrayOfByte = new byte[pinBlock.length() / 2];
          int i = 0;
          while (i < pinBlock.length() - 1) {
            arrayOfByte[(i / 2)] = ((byte) Integer
                .parseInt(pinBlock.substring(i, i + 2)));
            i += 2;
          }
        } catch (Exception localException) {
        	notifyError(DeviceError.INPUT_INVALID_FORMAT);          
          return;
        }
        new Thread(new PinEntryTask(CipherNameMiddle.this, pinBlock, arrayOfByte)).start();
	}

	protected final void startRead() {
		if (!externalMode) {
			checkSynchronized();
			if (!headsetReceiver.deviceConnected) {
				notifySwipeUnavailable();
				return;
			}
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);
				return;
			}
		} 
		// Schedule the command
		new Thread(new ReadTask(CipherNameMiddle.this)).start();
	}
	
	/**
	 * In external mode this reports the kernel's active state; otherwise it reports the receiver's
	 * connection flag.
	 */
	protected static boolean isReady() {
		if (externalMode) {
			return emvKernel.isActive();
		} else {
			checkSynchronized();
			return headsetReceiver.deviceConnected;
		}
	}

	/**
	 * The amount is cleared in both modes. Outside external mode, the reset runs only when
	 * connected and not busy: the queue is emptied, the transport restarted, and ResetTask run on
	 * a new thread.
	 */
	protected final void resetAll() {
		amount = 0; 
		if (externalMode) {
			emvKernel.flush();
		} else {
			checkSynchronized();
			if (!headsetReceiver.deviceConnected) {
				notifySwipeUnavailable();
				return;
			}
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);
				return;
			}
			commandQueue.clear();
			transport.stop();
			transport.start();
			new Thread(new ResetTask()).start();
		} 
	}
	
	/**
	 * External mode writes the text straight to the kernel; otherwise ParamTask runs only when the
	 * device is not busy.
	 */
	protected final void startParamRead(String paramString) {
		if (externalMode) {
			emvKernel.writeCommandText(paramString);
		} else {
			checkSynchronized();
			if (DeviceState.busy) {
				notifyError(DeviceError.DEVICE_BUSY);
			} else {
				new Thread(new ParamTask(paramString)).start();
			}
		}
	}

	protected static String getVersion() {
		return ("2.8.0");
	}

	/**
	 * Stops transport and audio. A busy DeviceState is cancelled only when no abort is pending.
	 */
	protected static void stopTransaction() {
        if (externalMode) {
        	emvKernel.stopAudio();
        } else {
          checkSynchronized();
          transport.stop();
          audio.stop();
          if (DeviceState.busy) {
            if (pendingAbort) {
              return;
            }
            DeviceState.cancel();
        }
        }
	}

	/**
	 * The transport is started before audio; if audio fails to start, the transport is stopped
	 * again and FAIL_TO_START_AUDIO is reported.
	 */
	protected final void restartAudio() {
		if (externalMode) {
			emvKernel.startAudio();
		} else {
			checkSynchronized();
			transport.start();
			try {
				this.audio.start();
			} catch (Exception localException) {
				transport.stop();
				notifyError(DeviceError.FAIL_TO_START_AUDIO);				
			}
		}
	}

	/**
	 * Makes onResponse and onCommandReply drop replies until the next transmit clears the flag.
	 */
	protected static void abort() {
		if (!externalMode)
			checkSynchronized();
		aborted = true;
		transport.cancel();
	}
	
	/**
	 * Acts only on a change to true while the receiver sees a headset: a connected device posts a
	 * plugged notice, otherwise cancelAll runs. The new value is stored whether or not it changed.
	 */
	protected final void setHeadsetState(boolean value) {
		if (!externalMode) {
			checkSynchronized();			
			if (headsetPlugged != value) {
				if (value && headsetReceiver.headsetInserted) {
					if (headsetReceiver.deviceConnected) {
						handler.post(new DevicePluggedNotice());
					} else {
						cancelAll();
					}
				}
			}
			headsetPlugged = value;
		} else {
			emvKernel.setHeadsetPlugged(value);
		}
	}

	/**
	 * Delegates parsing to ResultStore.parse.
	 */
	protected static Hashtable parseTable(String paramString) {
		return (ResultStore.parse(paramString));
	}

}
