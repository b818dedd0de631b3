/*
 * Drives an audio-jack card reader. Public entry points check that a headset is plugged in and no
 * calibration is running, then hand the work to short-lived threads, while replies are routed
 * through onPacket and dispatch into the shared CommandQueue and Closer. Results reach the app
 * only as small Runnable tasks posted to a Handler, so the static ReaderHolder listener is called
 * on the thread that built the reader. The connection, tone receiver, queue, listener and
 * handshake response are static, so each new CardReader rewires them and AudioCalibrator for every
 * caller. startup must run before use and shutdown after, and validateAndStart must store amount,
 * cashback, currency and type before buildRequest encodes them.
 */
package com.dalravik.calibrate;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public final class CardReader {
	// Currency code -> number of fraction digits used when encoding amounts
	private static final Hashtable decimalPlaces = new Hashtable();
	/**
	 * Shared with AudioCalibrator as its recorder; it is replaced on each construction and started
	 * and stopped by startup and shutdown.
	 */
	private static CommandQueue connection;
	/**
	 * Shared with AudioCalibrator as its tone player; sendPacket zeroes its failCount before every
	 * command.
	 */
	private static ToneReceiver sessionManager;
	/**
	 * Closed before each new balance, transfer, read or send thread starts, and asked by dispatch
	 * for the last command it tracked.
	 */
	static Closer queue;
	/**
	 * Registered in startup and unregistered in shutdown; every headset check reads its state
	 * through HeadsetPlugReceiver.isHeadsetConnected.
	 */
	private static HeadsetPlugReceiver headsetReceiver;
	private Context context;
	Handler handler;
	/**
	 * Music stream volume captured by startup and written back by shutdown; it stays 0 if shutdown
	 * runs without a prior startup.
	 */
	private int savedVolume;
	/**
	 * Set by pause; while true, onPacket and dispatch drop everything until the next sendPacket
	 * clears it.
	 */
	private boolean paused;
	/**
	 * Set when requestNext finds no transaction type yet; validateAndStart then clears it and
	 * starts the session itself.
	 */
	boolean startPending;
	/**
	 * amount and cashback hold decimal strings with '.' as separator, set by validateAndStart and
	 * read by buildRequest; a zero value is kept as "0".
	 */
	String amount;
	String cashback;
	String currencyCode;
	TransactionType transactionType;
	int chunkIndex;
	protected boolean busy;
	/**
	 * Cleared on every incoming packet and by sendPacket; only a packet with subcommand -16 sets
	 * it.
	 */
	protected boolean acked;
	/**
	 * Stays null until the first handshake; waitForAck blocks on lock until onPacket or
	 * setResponse fills it, and once it is set, later waitForAck calls send nothing.
	 */
	protected static byte[] response;
	protected static final Object lock;
	protected static byte[] merchantPrefix;
	int fieldIndex;
	protected static final byte[] magicBytes;
	/**
	 * Static, so the listener of the most recently constructed reader receives every posted task.
	 */
	static ReaderHolder listener;
	static {
		lock = new Object();
		CardReader.response = null;
		// Keys are four-digit strings, which is why validateAndStart left-pads a shorter code with
		// zeros before looking it up; the values are 0, 2 or 3.
		CardReader.decimalPlaces.put("0108", 0);
		CardReader.decimalPlaces.put("0152", 0);
		CardReader.decimalPlaces.put("0174", 0);
		CardReader.decimalPlaces.put("0262", 0);
		CardReader.decimalPlaces.put("0324", 0);
		CardReader.decimalPlaces.put("0352", 0);
		CardReader.decimalPlaces.put("0392", 0);
		CardReader.decimalPlaces.put("0410", 0);
		CardReader.decimalPlaces.put("0548", 0);
		CardReader.decimalPlaces.put("0600", 0);
		CardReader.decimalPlaces.put("0646", 0);
		CardReader.decimalPlaces.put("0704", 0);
		CardReader.decimalPlaces.put("0800", 0);
		CardReader.decimalPlaces.put("0940", 0);
		CardReader.decimalPlaces.put("0950", 0);
		CardReader.decimalPlaces.put("0952", 0);
		CardReader.decimalPlaces.put("0953", 0);
		CardReader.decimalPlaces.put("0974", 0);
		CardReader.decimalPlaces.put("0990", 0);
		CardReader.decimalPlaces.put("0008", 2);
		CardReader.decimalPlaces.put("0012", 2);
		CardReader.decimalPlaces.put("0032", 2);
		CardReader.decimalPlaces.put("0036", 2);
		CardReader.decimalPlaces.put("0044", 2);
		CardReader.decimalPlaces.put("0050", 2);
		CardReader.decimalPlaces.put("0051", 2);
		CardReader.decimalPlaces.put("0052", 2);
		CardReader.decimalPlaces.put("0060", 2);
		CardReader.decimalPlaces.put("0064", 2);
		CardReader.decimalPlaces.put("0068", 2);
		CardReader.decimalPlaces.put("0072", 2);
		CardReader.decimalPlaces.put("0084", 2);
		CardReader.decimalPlaces.put("0090", 2);
		CardReader.decimalPlaces.put("0096", 2);
		CardReader.decimalPlaces.put("0104", 2);
		CardReader.decimalPlaces.put("0116", 2);
		CardReader.decimalPlaces.put("0124", 2);
		CardReader.decimalPlaces.put("0132", 2);
		CardReader.decimalPlaces.put("0136", 2);
		CardReader.decimalPlaces.put("0144", 2);
		CardReader.decimalPlaces.put("0156", 2);
		CardReader.decimalPlaces.put("0170", 2);
		CardReader.decimalPlaces.put("0188", 2);
		CardReader.decimalPlaces.put("0191", 2);
		CardReader.decimalPlaces.put("0192", 2);
		CardReader.decimalPlaces.put("0203", 2);
		CardReader.decimalPlaces.put("0208", 2);
		CardReader.decimalPlaces.put("0214", 2);
		CardReader.decimalPlaces.put("0222", 2);
		CardReader.decimalPlaces.put("0230", 2);
		CardReader.decimalPlaces.put("0232", 2);
		CardReader.decimalPlaces.put("0238", 2);
		CardReader.decimalPlaces.put("0242", 2);
		CardReader.decimalPlaces.put("0270", 2);
		CardReader.decimalPlaces.put("0292", 2);
		CardReader.decimalPlaces.put("0320", 2);
		CardReader.decimalPlaces.put("0328", 2);
		CardReader.decimalPlaces.put("0332", 2);
		CardReader.decimalPlaces.put("0340", 2);
		CardReader.decimalPlaces.put("0344", 2);
		CardReader.decimalPlaces.put("0348", 2);
		CardReader.decimalPlaces.put("0356", 2);
		CardReader.decimalPlaces.put("0360", 2);
		CardReader.decimalPlaces.put("0364", 2);
		CardReader.decimalPlaces.put("0376", 2);
		CardReader.decimalPlaces.put("0388", 2);
		CardReader.decimalPlaces.put("0398", 2);
		CardReader.decimalPlaces.put("0404", 2);
		CardReader.decimalPlaces.put("0408", 2);
		CardReader.decimalPlaces.put("0417", 2);
		CardReader.decimalPlaces.put("0418", 2);
		CardReader.decimalPlaces.put("0422", 2);
		CardReader.decimalPlaces.put("0426", 2);
		CardReader.decimalPlaces.put("0428", 2);
		CardReader.decimalPlaces.put("0430", 2);
		CardReader.decimalPlaces.put("0440", 2);
		CardReader.decimalPlaces.put("0446", 2);
		CardReader.decimalPlaces.put("0454", 2);
		CardReader.decimalPlaces.put("0458", 2);
		CardReader.decimalPlaces.put("0462", 2);
		CardReader.decimalPlaces.put("0478", 2);
		CardReader.decimalPlaces.put("0480", 2);
		CardReader.decimalPlaces.put("0484", 2);
		CardReader.decimalPlaces.put("0496", 2);
		CardReader.decimalPlaces.put("0498", 2);
		CardReader.decimalPlaces.put("0504", 2);
		CardReader.decimalPlaces.put("0516", 2);
		CardReader.decimalPlaces.put("0524", 2);
		CardReader.decimalPlaces.put("0532", 2);
		CardReader.decimalPlaces.put("0533", 2);
		CardReader.decimalPlaces.put("0554", 2);
		CardReader.decimalPlaces.put("0558", 2);
		CardReader.decimalPlaces.put("0566", 2);
		CardReader.decimalPlaces.put("0578", 2);
		CardReader.decimalPlaces.put("0586", 2);
		CardReader.decimalPlaces.put("0590", 2);
		CardReader.decimalPlaces.put("0598", 2);
		CardReader.decimalPlaces.put("0604", 2);
		CardReader.decimalPlaces.put("0608", 2);
		CardReader.decimalPlaces.put("0634", 2);
		CardReader.decimalPlaces.put("0643", 2);
		CardReader.decimalPlaces.put("0654", 2);
		CardReader.decimalPlaces.put("0678", 2);
		CardReader.decimalPlaces.put("0682", 2);
		CardReader.decimalPlaces.put("0690", 2);
		CardReader.decimalPlaces.put("0694", 2);
		CardReader.decimalPlaces.put("0702", 2);
		CardReader.decimalPlaces.put("0706", 2);
		CardReader.decimalPlaces.put("0710", 2);
		CardReader.decimalPlaces.put("0728", 2);
		CardReader.decimalPlaces.put("0748", 2);
		CardReader.decimalPlaces.put("0752", 2);
		CardReader.decimalPlaces.put("0756", 2);
		CardReader.decimalPlaces.put("0760", 2);
		CardReader.decimalPlaces.put("0764", 2);
		CardReader.decimalPlaces.put("0776", 2);
		CardReader.decimalPlaces.put("0780", 2);
		CardReader.decimalPlaces.put("0784", 2);
		CardReader.decimalPlaces.put("0807", 2);
		CardReader.decimalPlaces.put("0818", 2);
		CardReader.decimalPlaces.put("0826", 2);
		CardReader.decimalPlaces.put("0834", 2);
		CardReader.decimalPlaces.put("0840", 2);
		CardReader.decimalPlaces.put("0858", 2);
		CardReader.decimalPlaces.put("0860", 2);
		CardReader.decimalPlaces.put("0882", 2);
		CardReader.decimalPlaces.put("0886", 2);
		CardReader.decimalPlaces.put("0901", 2);
		CardReader.decimalPlaces.put("0931", 2);
		CardReader.decimalPlaces.put("0932", 2);
		CardReader.decimalPlaces.put("0934", 2);
		CardReader.decimalPlaces.put("0936", 2);
		CardReader.decimalPlaces.put("0937", 2);
		CardReader.decimalPlaces.put("0938", 2);
		CardReader.decimalPlaces.put("0941", 2);
		CardReader.decimalPlaces.put("0943", 2);
		CardReader.decimalPlaces.put("0944", 2);
		CardReader.decimalPlaces.put("0946", 2);
		CardReader.decimalPlaces.put("0947", 2);
		CardReader.decimalPlaces.put("0948", 2);
		CardReader.decimalPlaces.put("0949", 2);
		CardReader.decimalPlaces.put("0951", 2);
		CardReader.decimalPlaces.put("0967", 2);
		CardReader.decimalPlaces.put("0968", 2);
		CardReader.decimalPlaces.put("0969", 2);
		CardReader.decimalPlaces.put("0970", 2);
		CardReader.decimalPlaces.put("0971", 2);
		CardReader.decimalPlaces.put("0972", 2);
		CardReader.decimalPlaces.put("0973", 2);
		CardReader.decimalPlaces.put("0975", 2);
		CardReader.decimalPlaces.put("0976", 2);
		CardReader.decimalPlaces.put("0977", 2);
		CardReader.decimalPlaces.put("0978", 2);
		CardReader.decimalPlaces.put("0979", 2);
		CardReader.decimalPlaces.put("0980", 2);
		CardReader.decimalPlaces.put("0981", 2);
		CardReader.decimalPlaces.put("0984", 2);
		CardReader.decimalPlaces.put("0985", 2);
		CardReader.decimalPlaces.put("0986", 2);
		CardReader.decimalPlaces.put("0997", 2);
		CardReader.decimalPlaces.put("0998", 2);
		CardReader.decimalPlaces.put("0048", 3);
		CardReader.decimalPlaces.put("0368", 3);
		CardReader.decimalPlaces.put("0400", 3);
		CardReader.decimalPlaces.put("0414", 3);
		CardReader.decimalPlaces.put("0434", 3);
		CardReader.decimalPlaces.put("0512", 3);
		CardReader.decimalPlaces.put("0788", 3);
		CardReader.merchantPrefix = new byte[] {67, 66, 47, 78, 111, 80, 97};
		magicBytes = new byte[] { -30, -104, -30, 49 };
	}
	
	public CardReader(final Context context, final ReaderHolder listener) {
		// A Handler built without a Looper argument binds to the constructing thread, so every
		// notify method delivers its callback there; the constructor needs a thread with a Looper.
		this.handler = new Handler();
		this.savedVolume = 0;
		this.paused = false;
		this.startPending = false;
		this.amount = "0";
		this.cashback = "0";
		this.currencyCode = "";
		this.transactionType = null;
		this.chunkIndex = 0;
		this.busy = false;
		this.acked = false;
		this.context = context.getApplicationContext();
		CardReader.listener = listener;
		// Runs before the new connection and tone receiver are assigned, so on first construction
		// its null checks skip the decoder and audio resets and only the calibrator config is
		// applied.
		refreshVolume(false);
		Indicator.flash();
		// From here the statics point at this instance, so a second CardReader takes over the
		// audio link from the first.
		Codec.cardReader = this;
		CardReader.connection = new CommandQueue(this, context);
		CardReader.sessionManager = new ToneReceiver(this);
		CardReader.queue = new Closer(this);
		AudioCalibrator.progressListener = this;
		AudioCalibrator.audioRecorder = CardReader.connection;
		AudioCalibrator.tonePlayer = CardReader.sessionManager;
		AudioCalibrator.context = context;
	}
	
	/**
	 * Reapplies AudioCalibrator's config and rebuilds only what changed: a new durationMs
	 * reinitialises the tone decoder, and a new useHighRate resets the recorder's audio. The
	 * enabled flag is not read; applyConfig always receives false.
	 */
	private static void refreshVolume(final boolean enabled) {
		final int prevDuration = AudioCalibrator.durationMs;
		final boolean prevHighRate = AudioCalibrator.useHighRate;
		AudioCalibrator.applyConfig(false);
		if (CardReader.sessionManager != null && prevDuration != AudioCalibrator.durationMs) {
			CardReader.sessionManager.initDecoder();
		}
		if (CardReader.connection != null && prevHighRate != AudioCalibrator.useHighRate) {
			CardReader.connection.resetAudio();
		}
	}
	
	/**
	 * Clears the per-command state before transmitting, so an earlier pause or failure count does
	 * not carry into the new exchange. It returns what CommandQueue.startSending reports, and
	 * callers treat false as DEVICE_BUSY.
	 */
	protected final boolean sendPacket(final SecretPartD secretPartD) {
		CardReader.sessionManager.failCount = 0;
		this.acked = false;
		this.paused = false;
		return CardReader.connection.startSending(secretPartD);
	}
	
	/**
	 * Queues a short packet with second byte 0; sendCodeWithSuffix differs only by sending -14,
	 * the same subcommand value that onPacket treats as a retry request.
	 */
	protected static void sendCode(final byte commandCode) {
		CardReader.connection.enqueue((Packet)new ShortPacket(commandCode, (byte)0));
	}
	
	protected static void sendCodeWithSuffix(final byte commandCode) {
		CardReader.connection.enqueue((Packet)new ShortPacket(commandCode, (byte)(-14)));
	}
	
	/**
	 * Routes a short reply by its subcommand. Pause drops everything, and during calibration only
	 * -12 triggers a retry. -16 marks an ack and -14 asks for a retry. -15 completes the first
	 * handshake or reports CMD_NOT_AVAILABLE for the running command, -13 reports TIMEOUT, and -11
	 * and -10 report low battery. Every path that does not return early ends in handleResponse at
	 * the bottom.
	 */
	protected final void onPacket(final ShortPacket shortPacket) {
		this.acked = false;
		if (this.paused) {
			return;
		}
		if (AudioCalibrator.isRunning) {
			if (shortPacket.getSubcommand() == -12) {
				CardReader.connection.retryCurrent();
			}
			return;
		}
		if (shortPacket.getSubcommand() == -16) {
			this.acked = true;
			return;
		}
		if (shortPacket.getSubcommand() == -14) {
			CardReader.connection.retryCurrent();
			return;
		}
		if (shortPacket.getSubcommand() == -15) {
			// The first such reply completes the handshake awaited in waitForAck()
			if (CardReader.response == null) {
				CardReader.connection.handleResponse(shortPacket);
				// Any non-null value ends the wait; notify is sent while holding the same lock
				// that waitForAck waits on.
				CardReader.response = Codec.toBytes("000000");
				synchronized (CardReader.lock) {
					CardReader.lock.notify();
				}
				return;
			}
			// Later -15 replies count only when they name the command still in progress; a stale
			// one is ignored and never reaches handleResponse.
			if (CardReader.connection.getCurrentStatus() != shortPacket.getCommand()) {
				return;
			}
			// After reporting, this falls through to handleResponse, as the TIMEOUT branch does.
			this.onError(ErrorCode.CMD_NOT_AVAILABLE);
		}
		else if (shortPacket.getSubcommand() == -13) {
			this.onError(ErrorCode.TIMEOUT);
		}
		else {
			if (shortPacket.getSubcommand() == -12) {
				return;
			}
			if (shortPacket.getSubcommand() == -11) {
				// Unlike the other branches, this one calls handleResponse itself and then
				// returns, so the packet is not handled twice.
				this.notifyBatteryLevel(ResponseData.LOW);
				CardReader.connection.handleResponse(shortPacket);
				if (shortPacket.getCommand() == 122) {
					this.handler.post((Runnable)new DeviceEventTask());
					return;
				}
				if (shortPacket.getCommand() == 126) {
					this.notifyFlag(true);
					return;
				}
				return;
			}
			if (shortPacket.getSubcommand() == -10) {
				// -10 only reports the battery level; the 122 and 126 checks below apply only to
				// the other subcommands.
				this.notifyBatteryLevel(ResponseData.CRITICALLY_LOW);
			}
			else if (shortPacket.getCommand() == 122) {
				this.handler.post((Runnable)new DeviceEventTask());
			}
			else if (shortPacket.getCommand() == 126) {
				this.notifyFlag(true);
			}
		}
		CardReader.connection.handleResponse(shortPacket);
	}
	
	/**
	 * True while the CommandQueue is transmitting; this does not check the headset.
	 */
	protected static boolean isConnected() {
		return CardReader.connection.isSending();
	}
	
	/**
	 * Guard used by the transaction path: no headset posts HeadsetMissingTask, a running
	 * calibration reports DEVICE_BUSY, and otherwise StartSessionWorker runs on its own thread.
	 */
	private void startSession() {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		new Thread(new StartSessionWorker(this)).start();
	}
	
	/**
	 * Encodes the values stored by validateAndStart as amount digits, cashback digits, currency
	 * bytes and one type byte (4 goods, 8 services, 2 cashback, 6 inquiry, 16 transfer, 18
	 * payment, 20 refund). A null type leaves the stream empty and returns a zero-length array.
	 */
	protected final byte[] buildRequest() {
		final String amount = this.amount;
		final String cashback = this.cashback;
		final String currencyCode = this.currencyCode;
		final TransactionType transactionType = this.transactionType;
		// Unknown codes fall back to 2 places; validateAndStart rejects such codes, so this
		// default only covers the initial empty currency.
		final int intValue = CardReader.decimalPlaces.containsKey(currencyCode) ? ((int)CardReader.decimalPlaces.get(currencyCode)) : 2;
		// Splits at the first '.'; validateAndStart has already turned commas into dots.
		final int index = amount.indexOf(".");
		String s;
		String s2 = "";
		if (index != -1) {
			s = amount.substring(0, index);
			s2 = amount.substring(index + 1);
		}
		else {
			s = amount;
		}
		String string;
		// Left-pads the integer part to 12 minus places digits and right-pads the fraction to
		// places digits, giving 12 digits for validated input. Example: "12.5" with 2 places gives
		// "0000000012" + "50" = "000000001250"; with 0 places, "7" becomes "000000000007".
		for (string = s; string.length() < 12 - intValue; string = "0" + string) {}
		String string2;
		for (string2 = s2; string2.length() < intValue; string2 = String.valueOf(string2) + "0") {}
		final byte[] bytes = Codec.toBytes(String.valueOf(string) + string2);
		// Cashback goes through the same padding, so "0" with 2 places becomes twelve zero digits.
		final int index2 = cashback.indexOf(".");
		String s3;
		String s4 = "";
		if (index2 != -1) {
			s3 = cashback.substring(0, index2);
			s4 = cashback.substring(index2 + 1);
		}
		else {
			s3 = cashback;
		}
		String string3;
		for (string3 = s3; string3.length() < 12 - intValue; string3 = "0" + string3) {}
		String string4;
		for (string4 = s4; string4.length() < intValue; string4 = String.valueOf(string4) + "0") {}
		final byte[] bytes2 = Codec.toBytes(String.valueOf(string3) + string4);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final byte[] bytes3 = Codec.toBytes(currencyCode);
		if (transactionType == TransactionType.GOODS) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(4);
		}
		else if (transactionType == TransactionType.SERVICES) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(8);
		}
		else if (transactionType == TransactionType.CASHBACK) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(2);
		}
		else if (transactionType == TransactionType.INQUIRY) {
			// Inquiry ignores both amounts and writes six zero bytes in place of each.
			byteArrayOutputStream.write(new byte[6], 0, 6);
			byteArrayOutputStream.write(new byte[6], 0, 6);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(6);
		}
		else if (transactionType == TransactionType.TRANSFER) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(16);
		}
		else if (transactionType == TransactionType.PAYMENT) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(18);
		}
		else if (transactionType == TransactionType.REFUND) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
			byteArrayOutputStream.write(bytes2, 0, bytes2.length);
			byteArrayOutputStream.write(bytes3, 0, bytes3.length);
			byteArrayOutputStream.write(20);
		}
		return byteArrayOutputStream.toByteArray();
	}
	
	protected final void sendChunk() {
		int n = 240;
		if (this.chunkIndex * 240 + 240 > ((Object[])null).length) {
			n = ((Object[])null).length - this.chunkIndex * 240;
		}
		if (n <= 0) {
			return;
		}
		final byte[] array = new byte[n];
		System.arraycopy((Object)null, this.chunkIndex * 240, (Object)array, 0, n);
		CardReader.queue.close();
		new Thread(new ChunkSendTask(this, array, n)).start();
	}
	
	protected final void addRecord(final String s) {
		((Hashtable)null).put(((int[])null)[this.fieldIndex], s);
		++this.fieldIndex;
		if (this.fieldIndex < ((Object[])null).length) {
			if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
				this.handler.post((Runnable)new HeadsetMissingTask());
				return;
			}
			if (AudioCalibrator.isRunning) {
				this.onError(ErrorCode.DEVICE_BUSY);
				return;
			}
			new Thread(new SendFramedDataTask(this)).start();
		}
		else {
			this.handler.post((Runnable)new ResultTask(null));
		}
	}
	
	/**
	 * Performs the one-time handshake. While no response is stored, it sends command 80 with
	 * AudioCalibrator.volumeCode and blocks on lock until onPacket (first -15 reply) or
	 * setResponse fills response, so callers such as CommandTask run it on their own thread. A
	 * failed send reports DEVICE_BUSY and returns false; an interrupt ends the wait, and the
	 * result is whatever response then holds.
	 */
	protected final boolean waitForAck() {
		if (CardReader.response == null) {
			if (!this.sendPacket(new SecretPartD((byte)80, new byte[] { AudioCalibrator.volumeCode }))) {
				this.onError(ErrorCode.DEVICE_BUSY);
				return false;
			}
			synchronized (CardReader.lock) {
				try {
					// The loop rechecks after each wake and skips waiting entirely if the reply
					// arrived before the lock was taken.
					while (CardReader.response == null) {
						CardReader.lock.wait();
					}
				}
				catch (InterruptedException ex) {}
			}
		}
		return CardReader.response != null;
	}
	
	/**
	 * Unlike startSession, this does not check for a running calibration; it only closes the queue
	 * and starts SendPollTask.
	 */
	protected final boolean startRead() {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return false;
		}
		CardReader.queue.close();
		new Thread(new SendPollTask(this)).start();
		return true;
	}
	
	/**
	 * Same path as startRead, but hands the given bytes to SendBytesTask; it returns false only
	 * when no headset is plugged in.
	 */
	protected final boolean startSend(final byte[] array) {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return false;
		}
		CardReader.queue.close();
		new Thread(new SendBytesTask(this, array)).start();
		return true;
	}
	
	/**
	 * Stores a response that arrives outside onPacket, reapplies the calibrator config and wakes a
	 * waitForAck caller; passing null sends that caller back to waiting.
	 */
	protected static void setResponse(final byte[] response) {
		CardReader.response = response;
		refreshVolume(false);
		synchronized (CardReader.lock) {
			CardReader.lock.notify();
		}
	}
	
	/**
	 * Feeds a full packet into the Closer. It is ignored while paused, and command 78 is ignored
	 * while the connection's current status is not -1. The current command is cleared whenever the
	 * packet starts a different command or has subcommand 0, before track records it.
	 */
	protected final void dispatch(final SecretPartD secretPartD) {
		if (this.paused) {
			return;
		}
		if (secretPartD.getCommand() == 78 && CardReader.connection.getCurrentStatus() != -1) {
			return;
		}
		if (CardReader.queue.getLastCommand() != secretPartD.getCommand() || secretPartD.getSubcommand() == 0) {
			CardReader.connection.clearCurrent();
		}
		CardReader.queue.track(secretPartD);
	}
	
	protected final void notifySwipe(final SwipeResult swipeResult) {
		this.notifySwipeWithTags(swipeResult, null);
	}
	
	protected final void notifyTwoStrings(final String s, final String s2) {
		this.handler.post((Runnable)new TwoStringTask(s, s2));
	}
	
	protected final void notifyStringPair(final String s, final String s2) {
		this.handler.post((Runnable)new StringPairTask(s, s2));
	}
	
	protected final void notifySwipeWithTags(final SwipeResult swipeResult, final Hashtable hashtable) {
		this.handler.post((Runnable)new HashtableTask(swipeResult, hashtable));
	}
	
	protected final void notifyFlag(final boolean b) {
		this.handler.post((Runnable)new FlagTask(b));
	}
	
	protected final void notifyOperation(final OperationResult operationResult) {
		this.notifyOperationText(operationResult, "");
	}
	
	protected final void notifyOperationText(final OperationResult operationResult, final String s) {
		this.handler.post((Runnable)new OptionTask(operationResult, s));
	}
	
	/**
	 * While calibrating, a table reply counts as a calibration success instead of reaching the
	 * listener; notifyCommandFailed mirrors this for failure.
	 */
	protected final void notifyTable(final Hashtable hashtable) {
		if (AudioCalibrator.isRunning) {
			CardReader.connection.clearCurrent();
			AudioCalibrator.notifyResult(true);
			return;
		}
		this.handler.post((Runnable)new TableSendTask(hashtable));
	}
	
	protected final void notifyCommandRequest(final CommandRequest commandRequest, final Hashtable hashtable) {
		this.handler.post((Runnable)new RequestTableTask(commandRequest, hashtable));
	}
	
	protected final void notifyBatchData(final String str) {
		new StringBuilder("onReturnBatchData: ").append(str).toString();
		Indicator.pulse();
		this.handler.post((Runnable)new StringResetTask(str));
	}
	
	protected final void notifyStringAlt(final String s) {
		this.handler.post((Runnable)new StringAltTask(s));
	}
	
	protected final void notifyStatus(final String s) {
		this.handler.post((Runnable)new StringTask(s));
	}
	
	protected final void notifyDelayedAction(final boolean b, final String s, final String s2, final int n) {
		this.handler.post((Runnable)new DelayedAction(b, s, s2, n));
	}
	
	protected final void notifyFlagSet(final boolean b) {
		this.handler.post((Runnable)new FlagSetTask(b));
	}
	
	protected final void notifyFlagStringInt(final boolean b, final String s, final int n) {
		this.handler.post((Runnable)new FlagStringIntTask(b, s, n));
	}
	
	protected final void notifyStringSend(final String s) {
		this.handler.post((Runnable)new StringSendTask(s));
	}
	
	protected final void notifyFlagString(final boolean b, final String s) {
		this.handler.post((Runnable)new FlagStringTask(b, s));
	}
	
	protected final void notifyFlagStringIntAlt(final boolean b, final String s, final int n) {
		this.handler.post((Runnable)new FlagStringIntAltTask(b, s, n));
	}
	
	protected final void notifyFlagReset(final boolean b) {
		this.handler.post((Runnable)new FlagResetTask(b));
	}
	
	protected final void notifyPower(final PowerResult powerResult, final String s, final int n) {
		this.handler.post((Runnable)new PowerStringIntTask(powerResult, s, n));
	}
	
	protected final void notifyNoop2() {
		this.handler.post((Runnable)new NoopTask2());
	}
	
	protected final void notifyApplyTable(final Hashtable hashtable) {
		this.handler.post((Runnable)new ApplyTableTask(hashtable));
	}
	
	protected final void notifySettings(final TlvResult tlvResult) {
		this.handler.post((Runnable)new SettingsTask(tlvResult));
	}
	
	protected final void notifySettingsNamed(final TlvResult tlvResult, final String s) {
		this.handler.post((Runnable)new SettingsNamedTask(tlvResult, s));
	}
	
	protected final void refreshList(final ArrayList list) {
		list.size();
		this.handler.post((Runnable)new ListRefreshTask(list));
	}
	
	/**
	 * If validateAndStart already stored a transaction type, the session starts now. Otherwise
	 * startPending is set and StartSessionTask is posted, and the session starts when
	 * validateAndStart next succeeds.
	 */
	protected final void requestNext() {
		if (this.transactionType != null) {
			this.startSession();
			return;
		}
		this.startPending = true;
		this.handler.post((Runnable)new StartSessionTask());
	}
	
	protected final void onReady() {
		this.handler.post((Runnable)new ReadyTask());
	}
	
	protected final void notifyStringAction(final String s) {
		this.handler.post((Runnable)new StringActionTask(s));
	}
	
	protected final void notifyStop() {
		this.handler.post((Runnable)new StopTask());
	}
	
	protected final void notifyOnline(final String s) {
		this.handler.post((Runnable)new OnlineRequestTask(s));
	}
	
	protected final void notifyInit() {
		this.handler.post((Runnable)new InitTask());
	}
	
	protected final void notifyCommand(final CommandData commandData) {
		// These two prompts are never forwarded to the listener.
		if (commandData == CommandData.ENTER_AMOUNT || commandData == CommandData.ENTER_PIN) {
			return;
		}
		this.handler.post((Runnable)new CommandDataTask(commandData));
	}
	
	protected final void notifyReaderPrompt() {
		this.handler.post((Runnable)new ReaderPromptTask());
	}
	
	protected final void notifyStringLog(final String s) {
		this.handler.post((Runnable)new StringLogTask(s));
	}
	
	protected final void notifyStringNotify(final String s) {
		this.handler.post((Runnable)new StringNotifyTask(s));
	}
	
	protected final void notifyReaderNotice() {
		this.handler.post((Runnable)new ReaderNoticeTask());
	}
	
	protected final void notifyAmount(final double n) {
		this.handler.post((Runnable)new DoubleSetTask(n));
	}
	
	protected final void notifyFlagText(final boolean b, final String s) {
		this.handler.post((Runnable)new FlagTextTask(b, s));
	}
	
	protected final void notifyCalibrationStatus(final CalibrationStatus calibrationStatus) {
		this.handler.post((Runnable)new CalibrationStatusTask(calibrationStatus));
	}
	
	/**
	 * Posted from onPacket for subcommand -11 with LOW and for -10 with CRITICALLY_LOW.
	 */
	private void notifyBatteryLevel(final ResponseData responseData) {
		this.handler.post((Runnable)new BatteryLevelTask(responseData));
	}
	
	protected final void notifyReaderIdle() {
		this.handler.post((Runnable)new ReaderIdleTask());
	}
	
	/**
	 * Clears the running command before the listener hears of the cancel.
	 */
	protected final void notifyCommandCancelled() {
		CardReader.connection.clearCurrent();
		this.handler.post((Runnable)new CommandCancelledTask());
	}
	
	protected final void notifyFlagLog(final boolean b) {
		this.handler.post((Runnable)new FlagLogTask(b));
	}
	
	protected final void onError(final ErrorCode errorCode) {
		// Only COMM_ERROR drops the running command; other errors leave it in place.
		if (errorCode == ErrorCode.COMM_ERROR) {
			CardReader.connection.clearCurrent();
		}
		this.handler.post((Runnable)new ErrorTask(errorCode));
	}
	
	protected final void notifyCommandFailed() {
		if (AudioCalibrator.isRunning) {
			AudioCalibrator.notifyResult(false);
			return;
		}
		this.handler.post((Runnable)new CommandFailedTask());
	}
	
	protected final void notifyNoop() {
		this.handler.post((Runnable)new NoopTask());
	}
	
	/**
	 * Normalises and checks transaction input, posting an ErrorTask and returning false on the
	 * first failure. On success it stores amount, cashback, currency and type for buildRequest
	 * and, if requestNext was waiting, starts the session. Null or empty amounts become "0" and
	 * commas become dots, so "1,50" becomes "1.50".
	 */
	public final boolean validateAndStart(String s, String s2, String currencyCode, final TransactionType transactionType) {
		if (s == null || s.equals("")) {
			s = "0";
		}
		if (s2 == null || s2.equals("")) {
			s2 = "0";
		}
		final String replaceAll = s.replaceAll(",", ".");
		final String replaceAll2 = s2.replaceAll(",", ".");
		// Codes are left-padded to four characters, so "840" becomes "0840", and must then convert
		// to exactly two bytes and exist in decimalPlaces.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}
		try {
			if (Codec.toBytes(currencyCode).length != 2) {
				this.onError(ErrorCode.INPUT_INVALID);
				return false;
			}
		}
		catch (Exception ex) {
			this.onError(ErrorCode.INPUT_INVALID);
			return false;
		}
		if (transactionType == null) {
			this.onError(ErrorCode.INPUT_INVALID);
			return false;
		}
		if (!CardReader.decimalPlaces.containsKey(currencyCode)) {
			this.onError(ErrorCode.INPUT_INVALID);
			return false;
		}
		final int intValue = (int) CardReader.decimalPlaces.get(currencyCode);
		// Allows up to 12 minus places integer digits and at most places fraction digits, so 2
		// places gives \d{1,10}(\.\d{1,2})?, and zero places forbids a decimal point. Input with
		// more fraction digits than the currency allows is rejected rather than rounded.
		final String s3 = (intValue > 0) ? ("\\d{1," + (12 - intValue) + "}(\\.\\d{1," + intValue + "})?") : "\\d{1,12}";
		if (!Pattern.matches(s3, replaceAll)) {
			this.onError(ErrorCode.INPUT_INVALID_FORMAT);
			return false;
		}
		final double double1 = Double.parseDouble(replaceAll);
		if (!Pattern.matches(s3, replaceAll2)) {
			this.onError(ErrorCode.INPUT_INVALID_FORMAT);
			return false;
		}
		final double double2 = Double.parseDouble(replaceAll2);
		// These types need a positive amount and no cashback; CASHBACK needs both to be positive;
		// INQUIRY accepts any amounts that match the pattern.
		if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
			if (double1 <= 0.0) {
				this.onError(ErrorCode.INPUT_INVALID);
				return false;
			}
			if (double2 > 0.0) {
				this.onError(ErrorCode.CASHBACK_NOT_SUPPORTED);
				return false;
			}
		}
		if (transactionType == TransactionType.CASHBACK && (double1 <= 0.0 || double2 <= 0.0)) {
			this.onError(ErrorCode.INPUT_INVALID);
			return false;
		}
		String amount2 = replaceAll;
		// A zero value such as "0.00" is stored as plain "0".
		if (double1 == 0.0) {
			amount2 = "0";
		}
		this.amount = amount2;
		String cashback2 = replaceAll2;
		if (double2 == 0.0) {
			cashback2 = "0";
		}
		this.cashback = cashback2;
		this.currencyCode = currencyCode;
		this.transactionType = transactionType;
		if (this.startPending) {
			this.startPending = false;
			this.startSession();
		}
		return true;
	}
	
	/**
	 * Public start methods share one guard: no headset posts HeadsetMissingTask and a running
	 * calibration reports DEVICE_BUSY before any work moves to a new thread. Here the queue is
	 * closed and ResetTask runs.
	 */
	public final void startBalance() {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		CardReader.queue.close();
		new Thread(new ResetTask(this)).start();
	}
	
	/**
	 * Starts BeepTask without closing the queue first, unlike startBalance and startTransfer.
	 */
	public final void startPrint(final boolean b) {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		new Thread(new BeepTask(this, b)).start();
	}
	
	/**
	 * Requires exactly 12 characters and packs each pair as a decimal number into one byte, so
	 * "123456789012" gives bytes 12, 34, 56, 78, 90, 12. A non-numeric pair throws inside the try
	 * and reports INPUT_INVALID_FORMAT.
	 */
	public final void startPin(final String s) {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		if (s.length() != 12) {
			this.onError(ErrorCode.INPUT_INVALID_FORMAT);
			return;
		}
		final byte[] array;
		try {
			array = new byte[s.length() / 2];
			for (int i = 0; i < s.length() - 1; i += 2) {
				array[i / 2] = (byte)Integer.parseInt(s.substring(i, i + 2));
			}
		}
		catch (Exception ex) {
			this.onError(ErrorCode.INPUT_INVALID_FORMAT);
			return;
		}
		new Thread(new SendCommandTask(this, array)).start();
	}
	
	/**
	 * Runs CommandTask, which waits for the handshake before sending command 42.
	 */
	public final void startTransfer() {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		CardReader.queue.close();
		new Thread(new CommandTask(this)).start();
	}
	
	public static boolean isReady() {
		return HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver);
	}
	
	/**
	 * Restarts the connection worker, then launches calibration on its own thread through
	 * InitTask2.
	 */
	public final void startReversal() {
		if (!HeadsetPlugReceiver.isHeadsetConnected(CardReader.headsetReceiver)) {
			this.handler.post((Runnable)new HeadsetMissingTask());
			return;
		}
		if (AudioCalibrator.isRunning) {
			this.onError(ErrorCode.DEVICE_BUSY);
			return;
		}
		CardReader.queue.close();
		CardReader.connection.stopWorker();
		CardReader.connection.startWorker();
		new Thread(new InitTask2()).start();
	}
	
	/**
	 * Skips the headset check; only a running calibration blocks MessageTask.
	 */
	public final void startNetwork(final String s) {
		if (!AudioCalibrator.isRunning) {
			new Thread(new MessageTask(s)).start();
			return;
		}
		this.onError(ErrorCode.DEVICE_BUSY);
	}
	
	/**
	 * Stops the worker and the tone receiver and cancels calibration if it is running. It then
	 * unregisters the headset receiver, swallowing any exception such as for a receiver that was
	 * never registered, and restores the music volume saved by startup.
	 */
	public final void shutdown() {
		CardReader.connection.stopWorker();
		CardReader.sessionManager.stop();
		if (AudioCalibrator.isRunning) {
			AudioCalibrator.cancel();
		}
		try {
			this.context.unregisterReceiver(CardReader.headsetReceiver);
		}
		catch (Exception ex) {}
		((AudioManager)this.context.getSystemService("audio")).setStreamVolume(3, this.savedVolume, 0);
	}
	
	/**
	 * Saves the music stream volume (stream 3), registers for HEADSET_PLUG broadcasts, then starts
	 * the worker and the tone receiver.
	 */
	public final void startup() {
		this.savedVolume = ((AudioManager)this.context.getSystemService("audio")).getStreamVolume(3);
		final IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		CardReader.headsetReceiver = new HeadsetPlugReceiver(this, this, (byte)0);
		this.context.registerReceiver(CardReader.headsetReceiver, intentFilter);
		CardReader.connection.startWorker();
		CardReader.sessionManager.start();
	}
	
	/**
	 * Stops handling of incoming packets and drops the running command until the next sendPacket.
	 */
	public final void pause() {
		this.paused = true;
		CardReader.connection.clearCurrent();
	}
	
	/**
	 * Delegates decoding of a tag string to LengthPattern.decodeTags.
	 */
	public static Hashtable parseTable(final String s) {
		return LengthPattern.decodeTags(s);
	}
}
