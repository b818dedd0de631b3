/*
 * Runs the host side of a session with a card-reading device over a DeviceChannel. Commands are
 * built as hex TLV payloads, wrapped in Packet frames and queued on the channel. Incoming frames
 * enter through handleResponse, which checks length and checksum before dispatchFrame routes them
 * by header to ReaderController callbacks. All state is static, so every instance shares one
 * listener, one channel and one in-flight lastFrame with its retry counter, and retryOrFail
 * resends that frame up to twice when a reply is corrupt or the device asks for a repeat. Some
 * incoming headers are answered with an acknowledgement whose status byte is 0x00 (accepted) or
 * 0x0C (rejected); the rest are only reported.
 */
package com.dalravik.codec;

import com.ralnenor.util.DataRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Apart from the constructor and a few entry points, every member is static, so constructing a
 * second instance replaces the listener that every static method reports to.
 */
final class DeviceSession {
	/**
	 * Ascending thresholds with 101 entries. The index of the highest entry that the computed
	 * batteryLevel exceeds becomes batteryPercentage, so the result runs from 0 to 100.
	 */
	private static final double[] BATTERY_VOLTAGES = { 3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584, 3.588, 3.596,
			3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672,
			3.675, 3.678, 3.681, 3.684, 3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743, 3.748, 3.753,
			3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.83, 3.837, 3.843, 3.85, 3.856, 3.862, 3.869, 3.877,
			3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.94, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066,
			4.077, 4.092, 4.11 };
	/**
	 * Receives every result and failure. It is set by the constructor and dereferenced by the
	 * static methods, so an instance must exist before any of them runs.
	 */
	private static ReaderController listener;
	/**
	 * Created by startSession and cleared by endSession; while it is null, most command builders
	 * report COMM_LINK_UNINITIALIZED instead of sending.
	 */
	private static DeviceChannel commLink;
	/**
	 * When this equals "010000", prompt 9 in the toneSequence04 branch is acknowledged without
	 * raising ENTER_PIN.
	 */
	protected static String amountCode = "";
	protected static boolean autoRetry = false;
	/**
	 * Last packet queued, acknowledgements included. retryOrFail and the toneSequence10 branch
	 * resend it, and handleResponse clears it on any verified frame whose header is not
	 * toneSequence10.
	 */
	private static Packet lastFrame;
	/**
	 * Resends of lastFrame so far. Each command builder resets it to 0, so any one command is
	 * resent at most twice.
	 */
	private static int retryCount;
	private static boolean sessionStarted = false;
	/**
	 * On an audio link startTransaction parks its hex payload here instead of sending it; the
	 * toneSequence73 branch sends it and empties it.
	 */
	private static String pendingAmount = "";
	/**
	 * Set when a toneSequence73 frame arrives with nothing parked; the next startTransaction then
	 * sends at once even on an audio link, and clears the flag.
	 */
	private static boolean interruptedByAudio = false;
	/**
	 * Once loadTagLists has run, toneSequence63 replies feed the tag-list upload instead of
	 * notifyHint; nothing in this class sets it back to false.
	 */
	private static boolean listLoaded = false;
	/**
	 * Parallel arrays built by loadTagLists, one slot per key in ascending key order. sendIndex
	 * selects the entry being uploaded, and requestKeys gives the key that entry's reply is stored
	 * under in responses.
	 */
	private static int[] requestKeys;
	private static String[] tagNames;
	private static String[] tagValues;
	private static String[] tagData;
	/**
	 * Hex blocks sent one per frame after the main entries, with extraIndex counting those already
	 * queued.
	 */
	private static String[] optionalTags;
	private static int sendIndex;
	private static int extraIndex;
	/**
	 * Maps each request key (an Integer) to the DF2C reply text; notifyReport receives the whole
	 * table.
	 */
	private static Hashtable responses;
	/**
	 * These two lists collect DF7F chunks from toneSequence88 and toneSequence91 frames
	 * respectively, until an empty chunk closes the list.
	 */
	private static List arrayEntries = new ArrayList();
	private static List listEntries = new ArrayList();

	/**
	 * Overwrites the static listener, so the most recently constructed session receives the
	 * callbacks of all static methods.
	 */
	protected DeviceSession(ReaderController listener) {
		DeviceSession.listener = listener;
	}

	/**
	 * Does nothing while a channel already exists, so the type and parameters of a repeated call
	 * are ignored until endSession clears commLink. This instance is handed to the channel
	 * together with the shared listener.
	 */
	protected final void startSession(ConnectionType type, Hashtable parameters) {
		if (commLink == null)
			commLink = new DeviceChannel(listener, this, type, null, null, null, null, false, null, parameters, null, null);
	}

	/**
	 * Resets the channel but keeps it, unlike endSession, so commLink stays non-null and commands
	 * can still be queued afterwards.
	 */
	protected static void stopSession() {
		if (commLink != null)
			commLink.reset();
	}

	/**
	 * Closes and drops the channel only when the caller names the type it was opened with, and
	 * does nothing when no channel exists. A mismatched type leaves the channel open and reports
	 * INVALID_FUNCTION_IN_CURRENT_MODE.
	 */
	protected static void endSession(ConnectionType type) {
		// disconnect connected device
		if (commLink == null || type == commLink.getType()) {
			if (commLink != null) {
				commLink.close2();
				commLink = null;
			}
		} else
			listener.notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
	}

	/**
	 * Reports NONE rather than null while no channel exists.
	 */
	protected static ConnectionType currentMode() {
		if (commLink != null)
			return commLink.getType();
		return ConnectionType.NONE;

	}

	/**
	 * Bytes 3 and 4 hold the payload length, big-endian, and the checksum byte follows the first
	 * length + 5 bytes, so a frame needs at least length + 6 bytes. Example: 00 10 gives 16, so at
	 * least 22 bytes are needed, bytes 0..20 are checksummed and the result is compared with byte
	 * 21. Extra trailing bytes are tolerated, while a short frame or a checksum mismatch calls
	 * retryOrFail(0x0F).
	 */
	protected final void handleResponse(byte[] responseBytes) {
		if (responseBytes.length > 5) {
			int payloadLength = ((responseBytes[3] & (0xFF)) << 8 | (responseBytes[4] & (0xFF)));
			if (responseBytes.length >= (payloadLength + 6)) {
				byte[] bytesWithOutChecksum = new byte[payloadLength + 5];
				System.arraycopy(responseBytes, 0, bytesWithOutChecksum, 0, bytesWithOutChecksum.length);
				if (Checksum.tableChecksum(bytesWithOutChecksum) == responseBytes[bytesWithOutChecksum.length]) {
					Packet response = new Packet(responseBytes);
					// A verified frame ends the pending request, so lastFrame is dropped and
					// cannot be resent later. Only toneSequence10 frames keep it, because that
					// branch resends it.
					if (!Arrays.equals(response.getHeader(), ToneTable.toneSequence10))
						lastFrame = null;
					// Types 1 and 2 raise LOW and CRITICALLY_LOW before the flags are looked at,
					// so the warning goes out even when the frame itself reports an error.
					if (response.getType() == 1)
						listener.notifyCommand(CommandData.LOW);
					else if (response.getType() == 2)
						listener.notifyCommand(CommandData.CRITICALLY_LOW);
					// Flag 0x00 means the frame carries data. Flag 0x0F makes retryOrFail resend
					// lastFrame marked 0x00, and 0x0D, 0x0C and 0x0B become listener errors. Any
					// other flag value is dropped without a callback.
					if (response.getFlags() == (byte) 0x00)
						dispatchFrame(response);
					else if (response.getFlags() == (byte) 0x0F)
						retryOrFail((byte) 0x00);
					else if (response.getFlags() == (byte) 0x0D)
						listener.notifyFailureCode(ErrorCode.CMD_NOT_SUPPORT);
					else if (response.getFlags() == (byte) 0x0C)
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
					else if (response.getFlags() == (byte) 0x0B)
						listener.notifyFailureCode(ErrorCode.DEVICE_BUSY);
					else
						response.getFlags();
				} else
					retryOrFail((byte) 0x0F);
			} else
				retryOrFail((byte) 0x0F);
		} else
			retryOrFail((byte) 0x0F);
	}

	/**
	 * Parses the payload into a TLV list and branches on the header. Each branch looks up its tags
	 * by name and treats a null label as an absent tag. A malformed number, including
	 * Integer.parseInt on a null label (which throws NumberFormatException), is caught and either
	 * rejected with status 0x0C or reported as UNKNOWN, depending on whether the branch
	 * acknowledges.
	 */
	private void dispatchFrame(Packet response) {
		List payloadEntries = PosCallbackStub.parseTlv(ByteEncoder.bytesToHex(response.getPayload()));
		// An unparseable payload counts against the retry budget like a transport error and ends
		// in COMM_ERROR after two resends. With retries left but no lastFrame, nothing is
		// reported.
		if (payloadEntries == null) {
			retryOrFail((byte) 0x0C);
			return;
		}
		// Device information. Every tag is optional and becomes "" when absent. D4, D6, D7, DF12,
		// DF5E and DF5D are hex-encoded text and are decoded with the platform charset, while the
		// KSNs, CSN and UID stay as hex.
		if (Arrays.equals(response.getHeader(), ToneTable.toneSequence01)) {
			String productId = PosCallbackStub.findTag(payloadEntries, "D3").label;
			String formatId = PosCallbackStub.findTag(payloadEntries, "D4").label;
			String vendorId = PosCallbackStub.findTag(payloadEntries, "DF25").label;
			String kernelVersion = PosCallbackStub.findTag(payloadEntries, "DF3A").label;
			String encKeyVersion = PosCallbackStub.findTag(payloadEntries, "CD").label;
			String hardwareVersion = PosCallbackStub.findTag(payloadEntries, "DF12").label;
			String storageId = PosCallbackStub.findTag(payloadEntries, "D5").label;
			String bootloaderVersion = PosCallbackStub.findTag(payloadEntries, "D6").label;
			String firmwareVersion = PosCallbackStub.findTag(payloadEntries, "D7").label;
			String uid = PosCallbackStub.findTag(payloadEntries, "D8").label;
			String chargeVoltage = PosCallbackStub.findTag(payloadEntries, "D9").label;
			String chargingFlag = PosCallbackStub.findTag(payloadEntries, "DA").label;
			String usbFlag = PosCallbackStub.findTag(payloadEntries, "DB").label;
			String pinKsn = PosCallbackStub.findTag(payloadEntries, "DF05").label;
			String emvKsn = PosCallbackStub.findTag(payloadEntries, "DF06").label;
			String trackKsn = PosCallbackStub.findTag(payloadEntries, "DF07").label;
			String track2Ksn = PosCallbackStub.findTag(payloadEntries, "DF08").label;
			String csn = PosCallbackStub.findTag(payloadEntries, "DF31").label;
			String pinMkKsn = PosCallbackStub.findTag(payloadEntries, "DF0F").label;
			String icBatteryLevel = PosCallbackStub.findTag(payloadEntries, "DF10").label;
			String capsSettingVersion = PosCallbackStub.findTag(payloadEntries, "DF11").label;
			String nfcSupport = PosCallbackStub.findTag(payloadEntries, "DF3F").label;
			String trackSupport = PosCallbackStub.findTag(payloadEntries, "DF40").label;
			String terminalSettingVersion = PosCallbackStub.findTag(payloadEntries, "DF5E").label;
			String deviceSettingVersion = PosCallbackStub.findTag(payloadEntries, "DF5D").label;
			productId = productId == null ? "" : productId;
			formatId = formatId == null ? "" : new String(ByteEncoder.hexToBytes(formatId));
			vendorId = vendorId == null ? "" : vendorId;
			// DF40 holds one flag byte per track as hex pairs, and only "01" counts as supported;
			// for example "010001" gives track1 true, track2 false and track3 true.
			String track1Status = trackSupport == null ? "" : String.valueOf(trackSupport.substring(0, 2).equals("01"));
			String track2Status = trackSupport == null ? "" : String.valueOf(trackSupport.substring(2, 4).equals("01"));
			String track3Status = trackSupport == null ? "" : String.valueOf(trackSupport.substring(4, 6).equals("01"));
			String nfcStatus = nfcSupport == null ? "" : String.valueOf(nfcSupport.substring(0, 2).equals("01"));
			String powerLevel = "";
			bootloaderVersion = bootloaderVersion == null ? "" : new String(ByteEncoder.hexToBytes(bootloaderVersion));
			firmwareVersion = firmwareVersion == null ? "" : new String(ByteEncoder.hexToBytes(firmwareVersion));
			String connectedStatus = usbFlag == null ? "" : String.valueOf(usbFlag.substring(0, 2).equals("01"));
			String chargeStatus = chargingFlag == null ? "" : String.valueOf(chargingFlag.substring(0, 2).equals("01"));
			// The hex D9 reading is multiplied by the fixed factor 69*3/(47*5*4.096), rounded to a
			// whole number and divided by 1000, which leaves three decimals. Example: "4300" =
			// 17152 gives 3688.56, which rounds to 3689, so batteryLevel is "3.689".
			String batteryLevel = chargeVoltage == null ? "" : String.valueOf(Math.round(Integer.parseInt(chargeVoltage, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0);
			hardwareVersion = hardwareVersion == null ? "" : new String(ByteEncoder.hexToBytes(hardwareVersion));
			pinKsn = pinKsn == null ? "" : pinKsn;
			trackKsn = trackKsn == null ? "" : trackKsn;
			emvKsn = emvKsn == null ? "" : emvKsn;
			csn = csn == null ? "" : csn;
			uid = uid == null ? "" : uid;
			terminalSettingVersion = terminalSettingVersion == null ? "" : new String(ByteEncoder.hexToBytes(terminalSettingVersion));
			deviceSettingVersion = deviceSettingVersion == null ? "" : new String(ByteEncoder.hexToBytes(deviceSettingVersion));
			if (!batteryLevel.equals("")) {
				double batteryLevelTmp = Double.parseDouble(batteryLevel);
				int percentage = 0;
				// The scan stops at the first threshold that is not exceeded. For "3.689" it
				// passes index 39 (3.688) and stops at 3.692, so batteryPercentage is "39". A
				// level at or below 3.442 gives 0, and one above 4.11 gives 100.
				for (int i = 0; i < BATTERY_VOLTAGES.length; i++) {
					if (batteryLevelTmp > BATTERY_VOLTAGES[i])
						percentage = i;
					else
						break;
				}
				powerLevel = String.valueOf(percentage);
			}
			Hashtable info = new Hashtable();
			// productId is stored under both "productID" and "productId".
			info.put("productID", productId);
			info.put("productId", productId);
			info.put("formatID", formatId);
			info.put("vendorID", vendorId);
			info.put("isSupportedTrack1", track1Status);
			info.put("isSupportedTrack2", track2Status);
			info.put("isSupportedTrack3", track3Status);
			info.put("isSupportedNfc", nfcStatus);
			info.put("batteryPercentage", powerLevel);
			info.put("bootloaderVersion", bootloaderVersion);
			info.put("firmwareVersion", firmwareVersion);
			info.put("isUsbConnected", connectedStatus);
			info.put("isCharging", chargeStatus);
			info.put("batteryLevel", batteryLevel);
			info.put("hardwareVersion", hardwareVersion);
			info.put("pinKsn", pinKsn);
			info.put("trackKsn", trackKsn);
			info.put("emvKsn", emvKsn);
			info.put("csn", csn);
			info.put("uid", uid);
			info.put("terminalSettingVersion", terminalSettingVersion);
			info.put("deviceSettingVersion", deviceSettingVersion);
			listener.notifyTable(info);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence02)) {
			// The toneSequence03 acknowledgement is queued before the disconnect is reported.
			sendFrameNoData(ToneTable.toneSequence03, (byte) 0x00);
			listener.notifyDisconnected();
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence04)) {
			// DF0D carries a prompt number in hex that maps to a DeviceEvent, and the frame is
			// acknowledged with toneSequence05 status 0x00 before notifyEvent. Some numbers share
			// an event: 16 and 36 give REMOVE_CARD, and 26 and 40 give MULTIPLE_CARDS_DETECTED.
			// The numbers 0, 28 to 30 and anything above 40 fall to the default and are rejected
			// with 0x0C.
			try {
				DeviceEvent event;
				int opcode = Integer.parseInt(PosCallbackStub.findTag(payloadEntries, "DF0D").label, 16);
				switch (opcode) {
				case 1:
					event = DeviceEvent.AMOUNT;
					break;
				case 2:
					event = DeviceEvent.AMOUNT_OK_OR_NOT;
					break;
				case 3:
					event = DeviceEvent.APPROVED;
					break;
				case 4:
					event = DeviceEvent.CALL_YOUR_BANK;
					break;
				case 5:
					event = DeviceEvent.CANCEL_OR_ENTER;
					break;
				case 6:
					event = DeviceEvent.CARD_ERROR;
					break;
				case 7:
					event = DeviceEvent.DECLINED;
					break;
				case 8:
					// Prompt 8 is acknowledged but produces no event.
					sendFrameNoData(ToneTable.toneSequence05, (byte) 0x00);
					return;
				case 9:
					// Prompt 9 is swallowed the same way when amountCode is "010000"; otherwise it
					// raises ENTER_PIN.
					if (amountCode.equals("010000")) {
						sendFrameNoData(ToneTable.toneSequence05, (byte) 0x00);
						return;
					} else
						event = DeviceEvent.ENTER_PIN;
					break;
				case 10:
					event = DeviceEvent.INCORRECT_PIN;
					break;
				case 11:
					event = DeviceEvent.INSERT_CARD;
					break;
				case 12:
					event = DeviceEvent.NOT_ACCEPTED;
					break;
				case 13:
					event = DeviceEvent.PIN_OK;
					break;
				case 14:
					event = DeviceEvent.PLEASE_WAIT;
					break;
				case 15:
					event = DeviceEvent.PROCESSING_ERROR;
					break;
				case 16:
					event = DeviceEvent.REMOVE_CARD;
					break;
				case 17:
					event = DeviceEvent.USE_CHIP_READER;
					break;
				case 18:
					event = DeviceEvent.USE_MAG_STRIPE;
					break;
				case 19:
					event = DeviceEvent.TRY_AGAIN;
					break;
				case 20:
					event = DeviceEvent.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case 21:
					event = DeviceEvent.TRANSACTION_TERMINATED;
					break;
				case 22:
					event = DeviceEvent.TRY_ANOTHER_INTERFACE;
					break;
				case 23:
					event = DeviceEvent.ONLINE_REQUIRED;
					break;
				case 24:
					event = DeviceEvent.PROCESSING;
					break;
				case 25:
					event = DeviceEvent.WELCOME;
					break;
				case 26:
					event = DeviceEvent.MULTIPLE_CARDS_DETECTED;
					break;
				case 27:
					event = DeviceEvent.CAPK_LOADING_FAILED;
					break;
				case 31:
					event = DeviceEvent.LAST_PIN_TRY;
					break;
				case 32:
					event = DeviceEvent.INSERT_OR_TAP_CARD;
					break;
				case 33:
					event = DeviceEvent.SELECT_ACCOUNT;
					break;
				case 34:
					event = DeviceEvent.APPROVED_PLEASE_SIGN;
					break;
				case 35:
					event = DeviceEvent.TAP_CARD_AGAIN;
					break;
				case 36:
					event = DeviceEvent.REMOVE_CARD;
					break;
				case 37:
					event = DeviceEvent.AUTHORISING;
					break;
				case 38:
					event = DeviceEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
					break;
				case 39:
					event = DeviceEvent.INSERT_OR_SWIPE_CARD;
					break;
				case 40:
					event = DeviceEvent.MULTIPLE_CARDS_DETECTED;
					break;
				default:
					sendFrameNoData(ToneTable.toneSequence05, (byte) 0x0C);
					return;
				}
				sendFrameNoData(ToneTable.toneSequence05, (byte) 0x00);
				listener.notifyEvent(event);
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence05, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence06)) {
			// DF8226 is a hex code passed to notifyCode as an int, so "0101" becomes 257. The
			// acknowledgement uses toneSequence07.
			try {
				int errorCode = Integer.parseInt(PosCallbackStub.findTag(payloadEntries, "DF8226").label, 16);
				sendFrameNoData(ToneTable.toneSequence07, (byte) 0x00);
				listener.notifyCode(errorCode);
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence07, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence12)) {
			// No acknowledgement is sent for this header. DF35 is checked before DF0E: 0 and 1
			// become notifyBoolResult(true or false), and only when DF35 is absent does DF0E (1 to
			// 4) choose the entry mode. Anything else reports UNKNOWN.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			String commandId = PosCallbackStub.findTag(payloadEntries, "DF0E").label;
			if (responseName != null) {
				try {
					boolean responseCode;
					switch (Integer.parseInt(responseName, 16)) {
					case 0:
						responseCode = true;
						break;
					case 1:
						responseCode = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					listener.notifyBoolResult(responseCode);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else if (commandId != null) {
				try {
					EntryModeType currentStatus;
					switch (Integer.parseInt(commandId, 16)) {
					case 1:
						currentStatus = EntryModeType.SWIPE;
						break;
					case 2:
						currentStatus = EntryModeType.INSERT;
						break;
					case 3:
						currentStatus = EntryModeType.SWIPE_OR_INSERT;
						break;
					case 4:
						currentStatus = EntryModeType.TAP;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					listener.notifyStatus(currentStatus);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence13)) {
			// DF35 takes precedence over DF50. Every outcome is acknowledged with toneSequence14:
			// status 0x00 when the frame was understood, and 0x0C when a code is unknown or a tag
			// fails to parse.
			String resultFlag = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			String specFlag = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String checkResult = PosCallbackStub.findTag(payloadEntries, "DF50").label;
			String encodingFlags = PosCallbackStub.findTag(payloadEntries, "CD").label;
			String maskedPanData = PosCallbackStub.findTag(payloadEntries, "C4").label;
			String panData = PosCallbackStub.findTag(payloadEntries, "DF03").label;
			String cardholderName = PosCallbackStub.findTag(payloadEntries, "5F20").label;
			String serviceCode = PosCallbackStub.findTag(payloadEntries, "5F30").label;
			String expiryDate = PosCallbackStub.findTag(payloadEntries, "5F24").label;
			String track1Data = PosCallbackStub.findTag(payloadEntries, "D0").label;
			String track2Data = PosCallbackStub.findTag(payloadEntries, "D1").label;
			String track3Data = PosCallbackStub.findTag(payloadEntries, "D2").label;
			String encTracks = PosCallbackStub.findTag(payloadEntries, "DF00").label;
			String maskedTracks = PosCallbackStub.findTag(payloadEntries, "DF01").label;
			String randomNumber = PosCallbackStub.findTag(payloadEntries, "CA").label;
			String encodedTracks = PosCallbackStub.findTag(payloadEntries, "DF41").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF07").label;
			if (resultFlag != null) {
				try {
					boolean trackEncrypted;
					switch (Integer.parseInt(resultFlag, 16)) {
					case 0:
						trackEncrypted = true;
						break;
					case 1:
						trackEncrypted = false;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence14, (byte) 0x0C);
						return;
					}
					// The positive reply carries the one-byte TLV DE = 00 as its payload, unlike
					// the other acknowledgements, which carry none.
					sendFrame(ToneTable.toneSequence14, (byte) 0x00, ByteEncoder.hexToBytes("DE0100"));
					listener.notifyBoolResult(trackEncrypted);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence14, (byte) 0x0C);
					return;
				}
			} else if (checkResult != null) {
				try {
					TransactionData transactionData;
					Hashtable decodedRawData = null;
					// DF50 selects the TransactionData. Only case 2 builds a decoded table; every
					// other case passes null to notifyTransaction.
					switch (Integer.parseInt(checkResult, 16)) {
					case 0:
						transactionData = TransactionData.NO_CARD;
						break;
					case 1:
						transactionData = TransactionData.ICC;
						break;
					case 2: {
						transactionData = TransactionData.MCR;
						// When DF41 is present, TrackParser decodes the packed tracks and the
						// individual tags below are not used. A parse error is still acknowledged
						// with 0x00 but reported as CRC_ERROR.
						if (encodedTracks != null) {
							TrackParser trackParser = new TrackParser(ByteEncoder.hexToBytes(encodedTracks));
							if (trackParser.hasError) {
								sendFrameNoData(ToneTable.toneSequence14, (byte) 0x00);
								listener.notifyFailureCode(ErrorCode.CRC_ERROR);
								return;
							}
							decodedRawData = trackParser.parse();
							// For formatID "61" the parsed table also gets maskedPAN from DF03
							// (hex-decoded text) and the first three characters of 5F30. If either
							// tag is missing, the frame is acknowledged and nothing is reported.
							if (((String) decodedRawData.get("formatID")).equals("61")) {
								if (panData != null && serviceCode != null) {
									decodedRawData.put("maskedPAN", new String(ByteEncoder.hexToBytes(panData)));
									decodedRawData.put("serviceCode", serviceCode.substring(0, 3));
									break;
								}
								sendFrameNoData(ToneTable.toneSequence14, (byte) 0x00);
								return;
							}
							break;
						}
						// Padding nibbles F become X and trailing Xs are cut; for example
						// "543210ffffff1234ff" becomes "543210XXXXXX1234".
						String maskedPan = maskedPanData == null ? "" : maskedPanData.toUpperCase(Locale.ENGLISH).replaceAll("F", "X");
						while (maskedPan.endsWith("X"))
							maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
						String pan = panData == null ? "" : panData;
						expiryDate = expiryDate == null ? "" : expiryDate;
						cardholderName = cardholderName == null ? "" : cardholderName;
						ksn = ksn == null ? "" : ksn;
						serviceCode = serviceCode == null ? "" : serviceCode;
						// Each D0, D1 or D2 value starts with a one-byte hex length followed by
						// the data, so "25AB..." gives length "37" and data "AB...". An absent
						// track gives "" for both.
						String track1Length = track1Data == null ? "" : String.valueOf(Integer.parseInt(track1Data.substring(0, 2), 16));
						String track2Length = track2Data == null ? "" : String.valueOf(Integer.parseInt(track2Data.substring(0, 2), 16));
						String track3Length = track3Data == null ? "" : String.valueOf(Integer.parseInt(track3Data.substring(0, 2), 16));
						String encTrack1 = track1Data == null ? "" : track1Data.substring(2);
						String encTrack2 = track2Data == null ? "" : track2Data.substring(2);
						String encTrack3 = track3Data == null ? "" : track3Data.substring(2);
						String trackEncoding = "";
						// Bit 3 of the second CD byte picks the encoding: "0008" gives BCD and
						// "0000" gives ASCII. With no CD tag trackEncoding stays "", and a
						// one-byte CD throws and is rejected with 0x0C.
						if (encodingFlags != null) {
							byte[] bytes = ByteEncoder.hexToBytes(encodingFlags);
							if (((bytes[1] >> 3) & 0x01) == 1)
								trackEncoding = "BCD";
							else
								trackEncoding = "ASCII";
						}
						randomNumber = randomNumber == null ? "" : randomNumber;
						// Keys this path has no data for are still filled with "", so every key is
						// present in the table.
						decodedRawData = new Hashtable();
						decodedRawData.put("formatID", "");
						decodedRawData.put("maskedPAN", maskedPan);
						decodedRawData.put("PAN", pan);
						decodedRawData.put("expiryDate", expiryDate);
						decodedRawData.put("cardholderName", cardholderName);
						decodedRawData.put("ksn", ksn);
						decodedRawData.put("serviceCode", serviceCode);
						decodedRawData.put("track1Length", track1Length);
						decodedRawData.put("track2Length", track2Length);
						decodedRawData.put("track3Length", track3Length);
						decodedRawData.put("encTracks", "");
						decodedRawData.put("encTrack1", encTrack1);
						decodedRawData.put("encTrack2", encTrack2);
						decodedRawData.put("encTrack3", encTrack3);
						decodedRawData.put("partialTrack", "");
						decodedRawData.put("track1Status", "");
						decodedRawData.put("track2Status", "");
						decodedRawData.put("track3Status", "");
						decodedRawData.put("productType", "");
						decodedRawData.put("trackEncoding", trackEncoding);
						decodedRawData.put("finalMessage", "");
						decodedRawData.put("randomNumber", randomNumber);
						decodedRawData.put("encWorkingKey", "");
						break;
					}
					case 3:
						transactionData = TransactionData.TAP_CARD_DETECTED;
						break;
					// Result 250 is acknowledged as accepted but reported as INPUT_INVALID, with
					// no transaction callback.
					case 250:
						sendFrameNoData(ToneTable.toneSequence14, (byte) 0x00);
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					case 252:
						transactionData = TransactionData.MAG_HEAD_FAIL;
						break;
					case 254:
						transactionData = TransactionData.BAD_SWIPE;
						break;
					case 255:
						transactionData = TransactionData.NOT_ICC;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence14, (byte) 0x0C);
						return;
					}
					sendFrameNoData(ToneTable.toneSequence14, (byte) 0x00);
					listener.notifyTransaction(transactionData, decodedRawData);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence14, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence14, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence71)) {
			// Uses the same entry-mode mapping as the DF0E path of toneSequence12, but this header
			// is acknowledged with toneSequence72, and a missing or unknown DF0E is rejected with
			// 0x0C.
			String commandId = PosCallbackStub.findTag(payloadEntries, "DF0E").label;
			if (commandId != null) {
				try {
					EntryModeType currentStatus;
					switch (Integer.parseInt(commandId, 16)) {
					case 1:
						currentStatus = EntryModeType.SWIPE;
						break;
					case 2:
						currentStatus = EntryModeType.INSERT;
						break;
					case 3:
						currentStatus = EntryModeType.SWIPE_OR_INSERT;
						break;
					case 4:
						currentStatus = EntryModeType.TAP;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence72, (byte) 0x0C);
						return;
					}
					sendFrameNoData(ToneTable.toneSequence72, (byte) 0x00);
					listener.notifyStatus(currentStatus);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence72, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence72, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence15)) {
			// No acknowledgement. DF35 0 reports CANCEL through notifyDeviceData with an empty
			// table, and DF35 1 is silent. Without DF35, DE 0 is silent and DE 1 reports
			// CMD_NOT_AVAILABLE.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			String trackStatus = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseName != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseName, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (!status)
						return;
					Hashtable data = new Hashtable();
					listener.notifyDeviceData(ConfigData.CANCEL, data);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else if (trackStatus != null) {
				try {
					boolean status;
					switch (Integer.parseInt(trackStatus, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status)
						return;
					listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence16)) {
			// DF51 (0 to 6) picks the ConfigData. The CE, DF05, CA and DF5C values are bundled,
			// with "" for any that are absent, and delivered after the toneSequence17
			// acknowledgement.
			String posCmd = PosCallbackStub.findTag(payloadEntries, "DF51").label;
			String epb = PosCallbackStub.findTag(payloadEntries, "CE").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF05").label;
			String randomNumber = PosCallbackStub.findTag(payloadEntries, "CA").label;
			String encWorkingKey = PosCallbackStub.findTag(payloadEntries, "DF5C").label;
			if (posCmd != null) {
				try {
					ConfigData configData;
					switch (Integer.parseInt(posCmd, 16)) {
					case 0:
						configData = ConfigData.ENTERED;
						break;
					case 1:
						configData = ConfigData.CANCEL;
						break;
					case 2:
						configData = ConfigData.TIMEOUT;
						break;
					case 3:
						configData = ConfigData.KEY_ERROR;
						break;
					case 4:
						configData = ConfigData.BYPASS;
						break;
					case 5:
						configData = ConfigData.WRONG_PIN_LENGTH;
						break;
					case 6:
						configData = ConfigData.INCORRECT_PIN;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence17, (byte) 0x0C);
						return;
					}
					Hashtable data = new Hashtable();
					data.put("epb", epb == null ? "" : epb);
					data.put("ksn", ksn == null ? "" : ksn);
					data.put("randomNumber", randomNumber == null ? "" : randomNumber);
					data.put("encWorkingKey", encWorkingKey == null ? "" : encWorkingKey);
					sendFrameNoData(ToneTable.toneSequence17, (byte) 0x00);
					listener.notifyDeviceData(configData, data);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence17, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence17, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence25)) {
			// DE 0 requires both DF1F and DF06 and delivers them as encryptedData and ksn, while
			// DE 1 delivers an empty table. No acknowledgement is sent, so a missing DE only
			// reports UNKNOWN through the parse exception.
			String commandId = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String trackData = PosCallbackStub.findTag(payloadEntries, "DF1F").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF06").label;
			try {
				boolean statusType;
				switch (Integer.parseInt(commandId, 16)) {
				case 0:
					statusType = true;
					break;
				case 1:
					statusType = false;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				Hashtable trackDataWithKsn = new Hashtable();
				if (statusType)
					if (trackData == null || ksn == null) {
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					} else {
						trackDataWithKsn.put("encryptedData", trackData);
						trackDataWithKsn.put("ksn", ksn);
					}
				listener.notifyEnabledData(statusType, trackDataWithKsn);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence28)) {
			// Parsed exactly like toneSequence25, but every outcome is acknowledged with
			// toneSequence29, and failures are rejected with 0x0C instead of being reported.
			String commandId = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String trackData = PosCallbackStub.findTag(payloadEntries, "DF1F").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF06").label;
			try {
				boolean statusType;
				switch (Integer.parseInt(commandId, 16)) {
				case 0:
					statusType = true;
					break;
				case 1:
					statusType = false;
					break;
				default:
					sendFrameNoData(ToneTable.toneSequence29, (byte) 0x0C);
					return;
				}
				Hashtable trackDataWithKsn = new Hashtable();
				if (statusType)
					if (trackData == null || ksn == null) {
						sendFrameNoData(ToneTable.toneSequence29, (byte) 0x0C);
						return;
					} else {
						trackDataWithKsn.put("encryptedData", trackData);
						trackDataWithKsn.put("ksn", ksn);
					}
				sendFrameNoData(ToneTable.toneSequence29, (byte) 0x00);
				listener.notifyEnabledData(statusType, trackDataWithKsn);
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence29, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence26)) {
			// The frame is acknowledged with toneSequence27 before completion is reported.
			sendFrameNoData(ToneTable.toneSequence27, (byte) 0x00);
			listener.notifyCompleted();
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence31)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence32)) {
			// DE 0 is silent, 1 reports INPUT_INVALID and other values report UNKNOWN. With no DE
			// tag, nothing happens.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status)
						return;
					listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence73)) {
			// After the toneSequence74 acknowledgement, this frame releases a transaction that
			// startTransaction parked on an audio link, sending it as toneSequence37 with a fresh
			// retry count. With nothing parked, the session is marked interruptedByAudio and
			// notifyCancelled fires, so the next startTransaction sends straight away.
			sendFrameNoData(ToneTable.toneSequence74, (byte) 0x00);
			if (!pendingAmount.equals("")) {
				retryCount = 0;
				lastFrame = new Packet(ToneTable.toneSequence37, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(pendingAmount));
				pendingAmount = "";
				commLink.enqueue(lastFrame);
			} else {
				interruptedByAudio = true;
				listener.notifyCancelled();
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence38)) {
			// Handled like toneSequence32, except that DE 1 reports CMD_NOT_AVAILABLE.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status)
						return;
					listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence41)) {
			// DF27 and DF3E are both required. DF27 holds zero-terminated strings decoded with the
			// platform charset: bytes 41 42 00 43 00 give ["AB", "C"], runs of zeros add nothing,
			// and bytes after the last zero are not added. An empty list, or a DF3E other than 0
			// or 1, is rejected with toneSequence42 status 0x0C.
			String tocItems = PosCallbackStub.findTag(payloadEntries, "DF27").label;
			String tocType = PosCallbackStub.findTag(payloadEntries, "DF3E").label;
			if (tocItems == null || tocType == null) {
				sendFrameNoData(ToneTable.toneSequence42, (byte) 0x0C);
				return;
			} else {
				byte[] tocBytes = ByteEncoder.hexToBytes(tocItems);
				List tocList = new ArrayList();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// entries are separated by zero bytes
				for (int i = 0; i < tocBytes.length; i++) {
					if (tocBytes[i] != 0x00)
						buffer.write(tocBytes[i]);
					else {
						if (buffer.size() > 0) {
							tocList.add(new String(buffer.toByteArray()));
							buffer.reset();
						}
					}
				}
				if (tocList.size() == 0) {
					sendFrameNoData(ToneTable.toneSequence42, (byte) 0x0C);
					return;
				}
				boolean gidFormat = false;
				try {
					switch (Integer.parseInt(tocType, 16)) {
					case 0: {
						gidFormat = false;
						break;
					}
					case 1: {
						gidFormat = true;
						break;
					}
					default: {
						sendFrameNoData(ToneTable.toneSequence42, (byte) 0x0C);
						return;
					}
					}
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence42, (byte) 0x0C);
					return;
				}
				sendFrameNoData(ToneTable.toneSequence42, (byte) 0x00);
				listener.notifyItems(tocList, gidFormat);
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence44)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence45)) {
			// The frame is acknowledged with toneSequence46 before notifyFinished.
			sendFrameNoData(ToneTable.toneSequence46, (byte) 0x00);
			listener.notifyFinished();
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence48)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence75)) {
			// Only the first present of DF3B, DF3C and DF3D is delivered, checked in that order,
			// and the toneSequence76 acknowledgement is sent after the callback. If none is
			// present, the frame is rejected.
			String simpleMessage = PosCallbackStub.findTag(payloadEntries, "DF3B").label;
			String statusMessage = PosCallbackStub.findTag(payloadEntries, "DF3C").label;
			String printAlertMessage = PosCallbackStub.findTag(payloadEntries, "DF3D").label;
			if (simpleMessage != null)
				listener.notifyMessage(simpleMessage);
			else if (statusMessage != null)
				listener.notifyError(statusMessage);
			else if (printAlertMessage != null)
				listener.notifyAlert(printAlertMessage);
			else {
				sendFrameNoData(ToneTable.toneSequence76, (byte) 0x0C);
				return;
			}
			sendFrameNoData(ToneTable.toneSequence76, (byte) 0x00);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence49)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence50)) {
			// DF2A values 0 to 14 and 20 map to UpdateInfo. A missing DF2A, or a value of 15 to 19
			// or any other unlisted value, is rejected with toneSequence51 status 0x0C.
			String applicationResult = PosCallbackStub.findTag(payloadEntries, "DF2A").label;
			String cid = PosCallbackStub.findTag(payloadEntries, "9F04").label;
			if (applicationResult != null) {
				try {
					UpdateInfo updateInfo;
					switch (Integer.parseInt(applicationResult, 16)) {
					case 0:
						updateInfo = UpdateInfo.APPROVED;
						break;
					case 1:
						updateInfo = UpdateInfo.TERMINATED;
						break;
					case 2:
						updateInfo = UpdateInfo.DECLINED;
						break;
					case 3:
						updateInfo = UpdateInfo.CANCEL;
						break;
					case 4:
						updateInfo = UpdateInfo.CAPK_FAIL;
						break;
					case 5:
						updateInfo = UpdateInfo.NOT_ICC;
						break;
					case 6:
						updateInfo = UpdateInfo.CARD_BLOCKED;
						break;
					case 7:
						updateInfo = UpdateInfo.DEVICE_ERROR;
						break;
					case 8:
						updateInfo = UpdateInfo.CARD_NOT_SUPPORTED;
						break;
					case 9:
						updateInfo = UpdateInfo.MISSING_MANDATORY_DATA;
						break;
					case 10:
						updateInfo = UpdateInfo.NO_EMV_APPS;
						break;
					case 11:
						updateInfo = UpdateInfo.INVALID_ICC_DATA;
						break;
					case 12:
						updateInfo = UpdateInfo.CONDITION_NOT_SATISFIED;
						break;
					case 13:
						updateInfo = UpdateInfo.APPLICATION_BLOCKED;
						break;
					case 14:
						updateInfo = UpdateInfo.NOT_ACCEPTED;
						break;
					case 20:
						updateInfo = UpdateInfo.ICC_CARD_REMOVED;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence51, (byte) 0x0C);
						return;
					}
					sendFrameNoData(ToneTable.toneSequence51, (byte) 0x00);
					listener.notifyUpdate(updateInfo);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence51, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence51, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence52)) {
			// The frame is acknowledged with toneSequence53 before the timeout is reported.
			sendFrameNoData(ToneTable.toneSequence53, (byte) 0x00);
			listener.notifyTimeout();
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence54)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence57)) {
			// No acknowledgement. DF35 0 reports notifyStatusText(false, ""), 1 is silent, and
			// other values report UNKNOWN. A missing DF35 does nothing.
			String statusCode = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			if (statusCode != null) {
				try {
					switch (Integer.parseInt(statusCode, 16)) {
					case 0:
						listener.notifyStatusText(false, "");
						return;
					case 1:
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						break;
					}
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence58)) {
			// The frame is acknowledged first. A non-empty DF46 is reported as
			// notifyStatusText(true, hint), and an absent or empty one as (false, null).
			String hint = PosCallbackStub.findTag(payloadEntries, "DF46").label;
			sendFrameNoData(ToneTable.toneSequence59, (byte) 0x00);
			if (hint != null && hint.length() > 0)
				listener.notifyStatusText(true, hint);
			else
				listener.notifyStatusText(false, (String) null);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence60)) {
			// The whole payload is passed on as hex with no tag lookup, after the toneSequence61
			// acknowledgement. It must still have parsed as TLV in dispatchFrame, or this branch
			// is never reached.
			sendFrameNoData(ToneTable.toneSequence61, (byte) 0x00);
			listener.notifyRawResponse(ByteEncoder.bytesToHex(response.getPayload()));
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence56)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence66)) {
			// DF05, DF06, DF07 and D8 are required, and any absence reports UNKNOWN. DF31 is
			// optional and becomes "". These are the five tags that requestKsns asks for.
			String pinKsn = PosCallbackStub.findTag(payloadEntries, "DF05").label;
			String emvKsn = PosCallbackStub.findTag(payloadEntries, "DF06").label;
			String trackKsn = PosCallbackStub.findTag(payloadEntries, "DF07").label;
			String uid = PosCallbackStub.findTag(payloadEntries, "D8").label;
			String csn = PosCallbackStub.findTag(payloadEntries, "DF31").label;
			if (pinKsn == null || emvKsn == null || trackKsn == null || uid == null)
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
			else {
				csn = csn == null ? "" : csn;
				Hashtable info = new Hashtable();
				info.put("pinKsn", pinKsn);
				info.put("emvKsn", emvKsn);
				info.put("trackKsn", trackKsn);
				info.put("uid", uid);
				info.put("csn", csn);
				listener.notifyInfo(info);
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence77)) {
			// DE is required, and a missing one throws and reports UNKNOWN. DF42 is a hex length
			// converted to decimal, so "13" becomes "19", and it defaults to "0". DF13 and DF06
			// default to "".
			String responseName = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String atr = PosCallbackStub.findTag(payloadEntries, "DF13").label;
			String atrLength = PosCallbackStub.findTag(payloadEntries, "DF42").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF06").label;
			try {
				boolean status;
				switch (Integer.parseInt(responseName, 16)) {
				case 0:
					status = true;
					break;
				case 1:
					status = false;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				atr = atr == null ? "" : atr;
				atrLength = atrLength == null ? "0" : atrLength;
				ksn = ksn == null ? "" : ksn;
				Hashtable status2 = new Hashtable();
				status2.put("atr", atr);
				status2.put("atrLength", String.valueOf(Integer.parseInt(atrLength, 16)));
				status2.put("ksn", ksn);
				listener.notifyActiveData(status, status2);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence78)) {
			// DE 0 or 1 is passed to notifyActive as true or false; any other value reports
			// UNKNOWN.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DE").label;
			try {
				boolean status;
				switch (Integer.parseInt(responseName, 16)) {
				case 0:
					status = true;
					break;
				case 1:
					status = false;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				listener.notifyActive(status);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence79)) {
			// On success DF15 is required, and DF43, when present, is converted from hex to
			// decimal. On failure notifyFlagData receives null instead of a table.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String apduLength = PosCallbackStub.findTag(payloadEntries, "DF43").label;
			String apdu = PosCallbackStub.findTag(payloadEntries, "DF15").label;
			try {
				boolean status;
				switch (Integer.parseInt(responseName, 16)) {
				case 0:
					status = true;
					break;
				case 1:
					status = false;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				Hashtable info = null;
				if (status) {
					if (apdu == null) {
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					info = new Hashtable();
					info.put("apdu", apdu);
					if (apduLength != null)
						info.put("apduLength", String.valueOf(Integer.parseInt(apduLength, 16)));
				}
				listener.notifyFlagData(status, info);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence80)) {
			// DF54 values 0 to 3 map to StateInfo. On SUCCESS every other entry is joined back as
			// its key, value and label text, and an empty result reports UNKNOWN instead.
			String errorNumber = PosCallbackStub.findTag(payloadEntries, "DF54").label;
			try {
				StateInfo stateName;
				switch (Integer.parseInt(errorNumber, 16)) {
				case 0:
					stateName = StateInfo.SUCCESS;
					break;
				case 1:
					stateName = StateInfo.TAG_NOT_FOUND;
					break;
				case 2:
					stateName = StateInfo.TAG_INCORRECT;
					break;
				case 3:
					stateName = StateInfo.BOOTLOADER_NOT_SUPPORT;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				String stateDetail = "";
				if (stateName == StateInfo.SUCCESS) {
					for (int i = 0; i < payloadEntries.size(); i++) {
						SortableItem tmp = (SortableItem) payloadEntries.get(i);
						if (!tmp.key.equalsIgnoreCase("DF54"))
							stateDetail = stateDetail + tmp.key + tmp.value + tmp.label;
					}
					if (stateDetail.equals("")) {
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
				}
				listener.notifyStateText(stateName, stateDetail);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence81)) {
			// DF55 values 0 to 4 map to StateInfo; here 2 and 3 mean LENGTH_INCORRECT and
			// TLV_INCORRECT, which differs from the DF54 mapping.
			String errorCode = PosCallbackStub.findTag(payloadEntries, "DF55").label;
			try {
				StateInfo stateInfo;
				switch (Integer.parseInt(errorCode, 16)) {
				case 0:
					stateInfo = StateInfo.SUCCESS;
					break;
				case 1:
					stateInfo = StateInfo.TAG_NOT_FOUND;
					break;
				case 2:
					stateInfo = StateInfo.LENGTH_INCORRECT;
					break;
				case 3:
					stateInfo = StateInfo.TLV_INCORRECT;
					break;
				case 4:
					stateInfo = StateInfo.BOOTLOADER_NOT_SUPPORT;
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
				listener.notifyStateOnly(stateInfo);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence64)) {
			// DE is optional. DE 1 delivers an empty table, while DE 0 or no DE delivers epb, ksn,
			// randomNumber and encWorkingKey, with "" for missing tags. Other DE values report
			// UNKNOWN.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String epb = PosCallbackStub.findTag(payloadEntries, "CE").label;
			String ksn = PosCallbackStub.findTag(payloadEntries, "DF05").label;
			String randomNumber = PosCallbackStub.findTag(payloadEntries, "CA").label;
			String encWorkingKey = PosCallbackStub.findTag(payloadEntries, "DF5C").label;
			if (responseName != null) {
				try {
					switch (Integer.parseInt(responseName, 16)) {
					case 0:
						break;
					case 1:
						listener.notifyDetails(new Hashtable());
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
			epb = epb == null ? "" : epb;
			ksn = ksn == null ? "" : ksn;
			randomNumber = randomNumber == null ? "" : randomNumber;
			encWorkingKey = encWorkingKey == null ? "" : encWorkingKey;
			Hashtable data = new Hashtable();
			data.put("epb", epb);
			data.put("ksn", ksn);
			data.put("randomNumber", randomNumber);
			data.put("encWorkingKey", encWorkingKey);
			listener.notifyDetails(data);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence09)) {
			// This is the echo for startSelfTest. The result goes only to
			// DeviceCalibrator.notifyWaiter: true when DF45 is present and each byte equals its
			// index modulo 256.
			String expectedData = PosCallbackStub.findTag(payloadEntries, "DF45").label;
			if (expectedData == null) {
				DeviceCalibrator.notifyWaiter(false);
				return;
			}
			// the echoed filler must count up from zero
			byte[] bytes = ByteEncoder.hexToBytes(expectedData);
			for (int i = 0; i < bytes.length; i++)
				if ((bytes[i] & 0x000000FF) != (i & 0x000000FF)) {
					DeviceCalibrator.notifyWaiter(false);
					return;
				}
			DeviceCalibrator.notifyWaiter(true);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence39)) {
			// DE 0 or 1 is acknowledged with toneSequence40 and passed to notifyFlag. A missing or
			// other value is rejected with 0x0C.
			String responseName = PosCallbackStub.findTag(payloadEntries, "DE").label;
			try {
				boolean status;
				switch (Integer.parseInt(responseName, 16)) {
				case 0:
					status = true;
					break;
				case 1:
					status = false;
					break;
				default:
					sendFrameNoData(ToneTable.toneSequence40, (byte) 0x0C);
					return;
				}
				sendFrameNoData(ToneTable.toneSequence40, (byte) 0x00);
				listener.notifyFlag(status);
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence40, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence34)) {
			// DF35 takes precedence over DE. DF35 goes to notifyToggle; otherwise DE goes to
			// notifyEnabled. With neither tag, UNKNOWN is reported.
			String commandId = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			try {
				if (responseCode != null) {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					listener.notifyToggle(status);
					return;
				}
				if (commandId != null) {
					boolean status;
					switch (Integer.parseInt(commandId, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					listener.notifyEnabled(status);
					return;
				}
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence35)) {
			// DF53 selects the request. Mode 0 needs 9F02, 5F2A and 5F36 and delivers a formatted
			// amount with its currency code. Mode 1 acknowledges and reports notifyToggle(true),
			// and mode 2 only acknowledges.
			String amount = PosCallbackStub.findTag(payloadEntries, "9F02").label;
			String cashbackAmount = PosCallbackStub.findTag(payloadEntries, "9F03").label;
			String currency = PosCallbackStub.findTag(payloadEntries, "5F2A").label;
			String exponent = PosCallbackStub.findTag(payloadEntries, "5F36").label;
			String transactionType = PosCallbackStub.findTag(payloadEntries, "9C").label;
			String mode = PosCallbackStub.findTag(payloadEntries, "DF53").label;
			if (mode == null) {
				sendFrameNoData(ToneTable.toneSequence36, (byte) 0x0C);
				return;
			}
			try {
				switch (Integer.parseInt(mode, 16)) {
				case 0:
					if (amount == null || currency == null || exponent == null) {
						sendFrameNoData(ToneTable.toneSequence36, (byte) 0x0C);
						return;
					} else {
						// 5F36 is a hex count of decimal places. The point is inserted that many
						// digits from the right, then leading zeros are stripped but one zero
						// before the point is kept. So "000000012345" with "02" gives "123.45",
						// and "000000000050" with "02" gives "0.50". An all-zero amount with "00"
						// becomes "", and an exponent longer than the amount throws and is
						// rejected.
						int offset = Integer.parseInt(exponent, 16);
						if (offset > 0)
							amount = amount.substring(0, amount.length() - offset) + "." + amount.substring(amount.length() - offset);
						while (amount.startsWith("0"))
							if (amount.startsWith("0."))
								break;
							else
								amount = amount.substring(1);
						Hashtable data = new Hashtable();
						data.put("amount", amount);
						data.put("currencyCode", currency);
						sendFrameNoData(ToneTable.toneSequence36, (byte) 0x00);
						listener.notifyDataReceived(data);
					}
					break;
				case 1:
					sendFrameNoData(ToneTable.toneSequence36, (byte) 0x00);
					listener.notifyToggle(true);
					break;
				case 2:
					sendFrameNoData(ToneTable.toneSequence36, (byte) 0x00);
					break;
				default:
					sendFrameNoData(ToneTable.toneSequence36, (byte) 0x0C);
					return;
				}
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence36, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence68)) {
			// No acknowledgement. DF35 takes precedence: 0 reports DeviceInfo.CANCEL and 1 reports
			// CMD_NOT_AVAILABLE. Otherwise DE 0 is silent and DE 1 reports CMD_NOT_AVAILABLE. With
			// neither tag, UNKNOWN is reported.
			String specFlag = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String entryStatus = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			try {
				if (entryStatus != null) {
					switch (Integer.parseInt(entryStatus, 16)) {
					case 0:
						listener.notifyDeviceText(DeviceInfo.CANCEL, "");
						return;
					case 1:
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
				}
				if (specFlag != null) {
					switch (Integer.parseInt(specFlag, 16)) {
					case 0:
						return;
					case 1:
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
				}
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence69)) {
			// This is the acknowledged counterpart of toneSequence68, using toneSequence70. DF35
			// still takes precedence; otherwise DF56 (0 to 4) chooses the DeviceInfo, and ENTERED
			// requires DF2D.
			String entryStatus = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			String specFlag = PosCallbackStub.findTag(payloadEntries, "DF56").label;
			String maxDigits = PosCallbackStub.findTag(payloadEntries, "DF2D").label;
			try {
				if (entryStatus != null) {
					switch (Integer.parseInt(entryStatus, 16)) {
					case 0:
						sendFrameNoData(ToneTable.toneSequence70, (byte) 0x00);
						listener.notifyDeviceText(DeviceInfo.CANCEL, "");
						return;
					case 1:
						sendFrameNoData(ToneTable.toneSequence70, (byte) 0x00);
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
						return;
					default:
						sendFrameNoData(ToneTable.toneSequence70, (byte) 0x0C);
						return;
					}
				}
				if (specFlag != null) {
					DeviceInfo command;
					switch (Integer.parseInt(specFlag, 16)) {
					case 0:
						if (maxDigits == null) {
							sendFrameNoData(ToneTable.toneSequence70, (byte) 0x0C);
							return;
						} else {
							// Each DF2D byte is appended as its decimal value, so bytes 01 02 0A
							// give "1210".
							byte[] bytes = ByteEncoder.hexToBytes(maxDigits);
							maxDigits = "";
							for (int i = 0; i < bytes.length; i++)
								maxDigits += bytes[i];
						}
						command = DeviceInfo.ENTERED;
						break;
					case 1:
						command = DeviceInfo.TIMEOUT;
						break;
					case 2:
						command = DeviceInfo.WRONG_LENGTH;
						break;
					case 3:
						command = DeviceInfo.CANCEL;
						break;
					case 4:
						command = DeviceInfo.BYPASS;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence70, (byte) 0x0C);
						return;
					}
					// For outcomes other than ENTERED, DF2D is passed on as its raw hex string
					// when present, or as "" when absent.
					maxDigits = maxDigits == null ? "" : maxDigits;
					sendFrameNoData(ToneTable.toneSequence70, (byte) 0x00);
					listener.notifyDeviceText(command, maxDigits);
					return;
				}
				sendFrameNoData(ToneTable.toneSequence70, (byte) 0x0C);
			} catch (Exception ex) {
				sendFrameNoData(ToneTable.toneSequence70, (byte) 0x0C);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence82)) {
			// This reply names the command it answers. DF59 must be exactly two bytes (four hex
			// chars) and is compared with command headers. DE 0 or 1 then decides the callback,
			// and an unknown command or code reports UNKNOWN.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String commandBytes = PosCallbackStub.findTag(payloadEntries, "DF59").label;
			if (responseCode == null || commandBytes == null) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			if (commandBytes.length() != 4) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			try {
				byte[] bytes = ByteEncoder.hexToBytes(commandBytes);
				switch (Integer.parseInt(responseCode, 16)) {
				case 0:
					// Success for toneSequence67, 47, 43 and 37 is silent. Only toneSequence11,
					// the header checkCard sends, and toneSequence33 report a positive result.
					if (Arrays.equals(bytes, ToneTable.toneSequence11)) {
						Boolean boolResult = Boolean.valueOf(true);
						listener.notifyBoolResult(((Boolean) boolResult).booleanValue());
					} else if (Arrays.equals(bytes, ToneTable.toneSequence67)) {
					} else if (Arrays.equals(bytes, ToneTable.toneSequence47)) {
					} else if (Arrays.equals(bytes, ToneTable.toneSequence43)) {
					} else if (Arrays.equals(bytes, ToneTable.toneSequence37)) {
					} else if (Arrays.equals(bytes, ToneTable.toneSequence33)) {
						listener.notifyToggle(true);
					} else
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
					break;
				case 1:
					if (Arrays.equals(bytes, ToneTable.toneSequence11)) {
						Boolean boolResult = Boolean.valueOf(false);
						listener.notifyBoolResult(((Boolean) boolResult).booleanValue());
					} else if (Arrays.equals(bytes, ToneTable.toneSequence67)) {
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
					} else if (Arrays.equals(bytes, ToneTable.toneSequence47)) {
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
					} else if (Arrays.equals(bytes, ToneTable.toneSequence43)) {
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
					} else if (Arrays.equals(bytes, ToneTable.toneSequence37)) {
						listener.notifyFailureCode(ErrorCode.CMD_NOT_AVAILABLE);
					} else if (Arrays.equals(bytes, ToneTable.toneSequence33)) {
						listener.notifyToggle(false);
					} else
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
					break;
				default:
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					break;
				}
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence63)) {
			// DF2C is required. Before loadTagLists has run it is only passed to notifyHint; after
			// that, each reply drives the tag-list upload below.
			String hint = PosCallbackStub.findTag(payloadEntries, "DF2C").label;
			String status = PosCallbackStub.findTag(payloadEntries, "DF2E").label;
			if (hint == null) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			if (!listLoaded) {
				listener.notifyHint(hint);
				return;
			}
			// The reply is stored under the current entry's key and the next entry is sent. The
			// "9000" check waits until every main entry has gone, so an earlier non-"9000" reply
			// does not stop the upload. With two entries: reply 1 is stored under key 0 and entry
			// 1 is sent; reply 2 is stored under key 1, sendIndex reaches 2 and the block below
			// runs.
			if (sendIndex < tagData.length) {
				responses.put(Integer.valueOf(requestKeys[sendIndex]), hint);
				if (++sendIndex < tagData.length)
					sendNextTlvChunk();
			}
			// After the main entries, each reply is stored under the last key again, so replies to
			// optional blocks overwrite that key's value. A reply not ending in "9000" ends the
			// upload and reports what was collected; otherwise the next optional block goes out.
			if (sendIndex >= tagData.length) {
				responses.put(Integer.valueOf(requestKeys[sendIndex - 1]), hint);
				if (!hint.endsWith("9000")) {
					listener.notifyReport(responses);
					return;
				}
				sendNextOptional();
				return;
			} else
				return;
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence83)) {
			// The payload is reported as hex text through notifyFailure.
			String errorMessage = ByteEncoder.bytesToHex(response.getPayload());
			listener.notifyFailure(errorMessage);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence18)) {
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence19)) {
			// DF8222 is parsed as decimal, unlike the hex codes elsewhere; when it is present and
			// non-zero, the frame is acknowledged and that chunk is sent. Otherwise DF1A and DF1B
			// are required. Stage "00" gives recoverState false and anything else gives true. DF1B
			// is a hex percentage, so "32" gives 50.
			String stage = PosCallbackStub.findTag(payloadEntries, "DF1A").label;
			String percentage = PosCallbackStub.findTag(payloadEntries, "DF1B").label;
			String dataLength = PosCallbackStub.findTag(payloadEntries, "DF8222").label;
			// a non-zero sequence number asks for the next data chunk
			if (dataLength != null) {
				int length = Integer.parseInt(dataLength);
				if (length != 0) {
					sendFrameNoData(ToneTable.toneSequence20, (byte) 0x00);
					sendDataChunk(length);
					return;
				}
			}
			if (stage != null && percentage != null) {
				boolean recoverState = stage.equalsIgnoreCase("00") ? false : true;
				int result = Integer.parseInt(percentage, 16);
				sendFrameNoData(ToneTable.toneSequence20, (byte) 0x00);
				listener.notifyProgress(result, recoverState);
			} else
				sendFrameNoData(ToneTable.toneSequence20, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence22)) {
			// DF52 values 0 to 4 map to DeviceState. SUCCESS is silent and other states go to
			// notifyState, with no acknowledgement.
			String result = PosCallbackStub.findTag(payloadEntries, "DF52").label;
			if (result == null) {
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			DeviceState state;
			switch (Integer.parseInt(result, 16)) {
			case 0:
				state = DeviceState.SUCCESS;
				break;
			case 1:
				state = DeviceState.NO_PAPER;
				break;
			case 2:
				state = DeviceState.WRONG_CMD;
				break;
			case 3:
				state = DeviceState.OVERHEAT;
				break;
			case 4:
				state = DeviceState.BUSY;
				break;
			default:
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			if (state != DeviceState.SUCCESS)
				listener.notifyState(state);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence23)) {
			// Uses the same mapping, acknowledged with toneSequence24; here SUCCESS reports
			// notifyDone.
			String result = PosCallbackStub.findTag(payloadEntries, "DF52").label;
			if (result == null) {
				sendFrameNoData(ToneTable.toneSequence24, (byte) 0x0C);
				return;
			}
			DeviceState state;
			switch (Integer.parseInt(result, 16)) {
			case 0:
				state = DeviceState.SUCCESS;
				break;
			case 1:
				state = DeviceState.NO_PAPER;
				break;
			case 2:
				state = DeviceState.WRONG_CMD;
				break;
			case 3:
				state = DeviceState.OVERHEAT;
				break;
			case 4:
				state = DeviceState.BUSY;
				break;
			default:
				sendFrameNoData(ToneTable.toneSequence24, (byte) 0x0C);
				return;
			}
			sendFrameNoData(ToneTable.toneSequence24, (byte) 0x00);
			if (state != DeviceState.SUCCESS)
				listener.notifyState(state);
			else
				listener.notifyDone();
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence84)) {
			// Handled like toneSequence57, but DF35 0 goes to notifyResultText(false, "").
			String statusCode = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			if (statusCode != null) {
				try {
					switch (Integer.parseInt(statusCode, 16)) {
					case 0:
						listener.notifyResultText(false, "");
						return;
					case 1:
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						break;
					}
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence85)) {
			// DE 0 or 1 and the optional DF7E text (default "") go to notifyResultText after the
			// toneSequence86 acknowledgement. A missing or unknown DE is rejected.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String resultText = PosCallbackStub.findTag(payloadEntries, "DF7E").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						sendFrameNoData(ToneTable.toneSequence86, (byte) 0x0C);
						return;
					}
					sendFrameNoData(ToneTable.toneSequence86, (byte) 0x00);
					String text = resultText == null ? "" : resultText;
					listener.notifyResultText(status, text);
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence86, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence86, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence87)) {
			// DF35 0 reports notifyStringArray(null) and 1 is silent, with no acknowledgement.
			String statusCode = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			if (statusCode != null) {
				try {
					switch (Integer.parseInt(statusCode, 16)) {
					case 0:
						listener.notifyStringArray((String[]) null);
						return;
					case 1:
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						break;
					}
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence88)) {
			// Builds a list across frames. Each frame with DE 0 or 1 is acknowledged and its DF7F
			// added to arrayEntries. The first frame with an empty or missing DF7F delivers
			// everything gathered and empties the list, so frames "A", "B" and "" deliver ["A",
			// "B"].
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String entryData = PosCallbackStub.findTag(payloadEntries, "DF7F").label;
			if (responseCode != null) {
				try {
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
					case 1: {
						sendFrameNoData(ToneTable.toneSequence89, (byte) 0x00);
						String entry = entryData == null ? "" : entryData;
						if (entry.equals("")) {
							String[] entries = new String[arrayEntries.size()];
							for (int i = 0; i < arrayEntries.size(); i++)
								entries[i] = (String) arrayEntries.get(i);
							arrayEntries.clear();
							listener.notifyStringArray(entries);
							return;
						}
						arrayEntries.add(entry);
						break;
					}
					default:
						sendFrameNoData(ToneTable.toneSequence89, (byte) 0x0C);
						return;
					}
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence89, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence89, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence90)) {
			// Handled like toneSequence87, but through notifyStringList.
			String statusCode = PosCallbackStub.findTag(payloadEntries, "DF35").label;
			if (statusCode != null) {
				try {
					switch (Integer.parseInt(statusCode, 16)) {
					case 0:
						listener.notifyStringList((String[]) null);
						return;
					case 1:
						return;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						break;
					}
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			}
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence91)) {
			// Builds a list the same way as toneSequence88, using listEntries, toneSequence92 and
			// notifyStringList.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String entryData = PosCallbackStub.findTag(payloadEntries, "DF7F").label;
			if (responseCode != null) {
				try {
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
					case 1: {
						sendFrameNoData(ToneTable.toneSequence92, (byte) 0x00);
						String entry = entryData == null ? "" : entryData;
						if (entry.equals("")) {
							String[] entries = new String[listEntries.size()];
							for (int i = 0; i < listEntries.size(); i++)
								entries[i] = (String) listEntries.get(i);
							listEntries.clear();
							listener.notifyStringList(entries);
							return;
						}
						listEntries.add(entry);
						break;
					}
					default:
						sendFrameNoData(ToneTable.toneSequence92, (byte) 0x0C);
						return;
					}
				} catch (Exception ex) {
					sendFrameNoData(ToneTable.toneSequence92, (byte) 0x0C);
					return;
				}
			} else
				sendFrameNoData(ToneTable.toneSequence92, (byte) 0x0C);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence93)) {
			// On success the whole entry list, DE included, is converted by
			// ByteEncoder.parseRecords; on failure null is delivered.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status) {
						listener.notifyRecords(ByteEncoder.parseRecords(payloadEntries));
						return;
					}
					listener.notifyRecords((List) null);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence94)) {
			// Records are parsed either way, but only the first one is delivered on success.
			// Failure or an empty result delivers null.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					List records = ByteEncoder.parseRecords(payloadEntries);
					if (status && records.size() > 0) {
						listener.notifyRecord((DataRecord) records.get(0));
						return;
					}
					listener.notifyRecord((DataRecord) null);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence95)) {
			// On success DF824A is delivered as found, which may be null when the tag is absent;
			// failure delivers "".
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			String tagValue = PosCallbackStub.findTag(payloadEntries, "DF824A").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status) {
						listener.notifyTagValue(tagValue);
						return;
					}
					listener.notifyTagValue("");
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence96)) {
			// DE 0 or 1 is reported as notifyOutcome(true or false).
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status) {
						listener.notifyOutcome(true);
						return;
					}
					listener.notifyOutcome(false);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence97)) {
			// On success the entries are converted by ByteEncoder.tlvToTable; failure delivers
			// null.
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status) {
						listener.notifyTagTable(ByteEncoder.tlvToTable(payloadEntries));
						return;
					}
					listener.notifyTagTable((Hashtable) null);
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence98)) {
			// On success every entry except DE is joined back into one string of key, value and
			// label text; failure delivers "".
			String responseCode = PosCallbackStub.findTag(payloadEntries, "DE").label;
			if (responseCode != null) {
				try {
					boolean status;
					switch (Integer.parseInt(responseCode, 16)) {
					case 0:
						status = true;
						break;
					case 1:
						status = false;
						break;
					default:
						listener.notifyFailureCode(ErrorCode.UNKNOWN);
						return;
					}
					if (status) {
						String tlvString = "";
						for (int i = 0; i < payloadEntries.size(); i++) {
							SortableItem tmp = (SortableItem) payloadEntries.get(i);
							if (!tmp.key.equalsIgnoreCase("DE"))
								tlvString = tlvString + tmp.key + tmp.value + tmp.label;
						}
						listener.notifyTlvString(tlvString);
						return;
					}
					listener.notifyTlvString("");
				} catch (Exception ex) {
					listener.notifyFailureCode(ErrorCode.UNKNOWN);
					return;
				}
			} else
				listener.notifyFailureCode(ErrorCode.UNKNOWN);
		} else if (Arrays.equals(response.getHeader(), ToneTable.toneSequence10)) {
			// While DeviceCalibrator is running, this header fails the self-test wait instead of
			// resending. Otherwise lastFrame can only be resent if no other verified frame has
			// arrived since it was queued, because handleResponse clears it then.
			if (DeviceCalibrator.running) {
				DeviceCalibrator.notifyWaiter(false);
				return;
			}
			// resend the last request frame when its command id is even
			if (lastFrame != null && lastFrame.getHeader()[1] % 2 == 0) {
				commLink.enqueue(lastFrame);
				return;
			}
			// This is reached when nothing can be resent: lastFrame is null, or its header byte 1
			// is odd.
			listener.notifyRetryUnavailable();
		}
	}

	/**
	 * Queues a frame with the given header and status byte (0x00 accepted, 0x0C rejected) and
	 * makes it lastFrame, so a later retry resends this acknowledgement. retryCount is left
	 * unchanged.
	 */
	private static void sendFrame(byte[] messageBytes, byte messageType, byte[] paramBuffer) {
		lastFrame = new Packet(messageBytes, (byte) 0x00, messageType, paramBuffer);
		commLink.enqueue(lastFrame);
	}

	private static void sendFrameNoData(byte[] messageBytes, byte messageType) {
		sendFrame(messageBytes, messageType, null);
	}

	/**
	 * While fewer than two retries have been made, a copy of lastFrame with its flags set to
	 * errorId is queued; with retries left but no lastFrame, nothing happens. Once the budget is
	 * spent, 0x00 (device asked for a repeat) or 0x0F (bad length or checksum) reports CRC_ERROR,
	 * and 0x0C (payload did not parse) reports COMM_ERROR.
	 */
	private static void retryOrFail(byte errorId) {
		if (retryCount < 2) {
			if (lastFrame != null) {
				retryCount++;
				Packet retryPacket = lastFrame.copy();
				retryPacket.setFlags(errorId);
				commLink.enqueue(retryPacket);
				return;
			}
		} else if (errorId == (byte) 0x00 || errorId == (byte) 0x0F)
			listener.notifyFailureCode(ErrorCode.CRC_ERROR);
		else
			listener.notifyFailureCode(ErrorCode.COMM_ERROR);
	}

	/**
	 * Sends a toneSequence08 frame sized to the connection's chunk size, which the toneSequence09
	 * branch checks when it is echoed back. The payload is DF39 with the chunk size, followed by
	 * DF45 filled with the bytes 0, 1, 2 and so on. Returns false only when the listener is
	 * inactive.
	 */
	protected static boolean startSelfTest() {

		if (!listener.isActive()) {
			listener.notifyIdle();
			return false;
		}

		String commandData = "";
		String customTag = "DF39";
		String selectedTlv = ByteEncoder.toTlv(DeviceChannel.chunkSizes.get(commLink.getType()), customTag);
		String randomTag = "DF45";
		commandData += selectedTlv;
		// fill the rest of the chunk with a counting pattern for the device to echo
		int fill = ((Integer) DeviceChannel.chunkSizes.get(commLink.getType())).intValue() - 10 - (commandData.length() / 2);
		byte[] filler = new byte[fill];
		for (int i = 0; i < filler.length; i++)
			filler[i] = (byte) i;
		String randomTlv = ByteEncoder.toTlv(filler, randomTag);
		commandData += randomTlv;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence08, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		commLink.enqueue(lastFrame);
		return true;
	}

	/**
	 * Sends entry sendIndex as three TLVs: DF2E with the two-char type, DF4F with the 14-char
	 * field and DF2B with the data, each length being the hex char count divided by 2. For
	 * example, type "15" becomes DF2E, length 1, then 15. The caller advances sendIndex; this
	 * method does not.
	 */
	private static void sendNextTlvChunk() {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		String tagName = tagNames[sendIndex];
		String tagValue = tagValues[sendIndex];
		String tagData = DeviceSession.tagData[sendIndex];
		String commandData = "";
		commandData += "DF2E" + ByteEncoder.lengthToHex(tagName.length() / 2) + tagName;
		commandData += "DF4F" + ByteEncoder.lengthToHex(tagValue.length() / 2) + tagValue;
		commandData += "DF2B" + ByteEncoder.lengthToHex(tagData.length() / 2) + tagData;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence62, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		commLink.enqueue(lastFrame);
	}

	/**
	 * Sends the next optional block as a single DF2B TLV and advances extraIndex. When none
	 * remain, or none were given, it reports the collected responses instead, which ends the
	 * upload.
	 */
	private static void sendNextOptional() {
		if (optionalTags != null && extraIndex < optionalTags.length) {
			if (commLink == null) {
				listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
				return;
			}
			if (!listener.isActive()) {
				listener.notifyIdle();
				return;
			}
			String tagData = optionalTags[extraIndex];
			String commandData = "";
			commandData += "DF2B" + ByteEncoder.lengthToHex(tagData.length() / 2) + tagData;
			extraIndex++;
			retryCount = 0;
			lastFrame = new Packet(ToneTable.toneSequence62, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
			commLink.enqueue(lastFrame);
		} else
			listener.notifyReport(responses);
	}

	/**
	 * Chunks are 512 bytes, and sequence << 9 is the byte offset, so sequence 3 starts at 1536 and
	 * the final chunk is shorter when the data runs out. Only sequence 0 also carries DF8223,
	 * computed as ceil(length / 512) - 1, so 1300 bytes give 2.
	 */
	private static void sendDataChunk(int sequence) {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		String commandData = "";
		if (sequence == 0) {
			int maxSequence = (int) Math.ceil(((Object[]) null).length / 512.0) - 1;
			String maxHex = ByteEncoder.encodeValue(Integer.valueOf(maxSequence), Integer.class);
			commandData += "DF8223" + ByteEncoder.lengthToHex(maxHex.length() / 2) + maxHex;
		}
		String sequenceHex = ByteEncoder.encodeValue(Integer.valueOf(sequence), Integer.class);
		commandData += "DF8222" + ByteEncoder.lengthToHex(sequenceHex.length() / 2) + sequenceHex;
		byte[] chunkPayload = new byte[Math.min(512, ((Object[]) null).length - (sequence << 9))];
		System.arraycopy(null, (sequence << 9), chunkPayload, 0, chunkPayload.length);
		String payloadHex = ByteEncoder.encodeValue(chunkPayload, byte[].class);
		commandData += "DF1C" + ByteEncoder.lengthToHex(payloadHex.length() / 2) + payloadHex;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence21, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		commLink.enqueue(lastFrame);
	}

	/**
	 * Sends toneSequence11 with DF39 (the channel's chunk size) plus optional DF0E, DF60, DF21 and
	 * CA TLVs built from checkCardMode, checkCardTimeout, orderID and randomNumber. Any option
	 * that ByteEncoder.toTlv returns null for, or that throws, aborts with INPUT_INVALID before
	 * anything is sent. toneSequence82 replies naming this header map to notifyBoolResult.
	 */
	protected static void checkCard(Hashtable options) {
		if (DeviceSession.commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		String commandData = "";
		commandData += ByteEncoder.toTlv(DeviceChannel.chunkSizes.get(DeviceSession.commLink.getType()), "DF39");
		if (options != null)
			try {
				Object checkCardMode = options.get("checkCardMode");
				if (checkCardMode != null) {
					String tlv = ByteEncoder.toTlv(checkCardMode, "DF0E");
					if (tlv == null) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					} else
						commandData += tlv;
				}
				Object timeoutSeconds = options.get("checkCardTimeout");
				if (timeoutSeconds != null) {
					String tlv = ByteEncoder.toTlv(timeoutSeconds, "DF60");
					if (tlv == null) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					} else
						commandData += tlv;
				}
				Object paymentOrderNumber = options.get("orderID");
				if (paymentOrderNumber != null) {
					String tlv = ByteEncoder.toTlv(paymentOrderNumber, "DF21");
					if (tlv == null) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					} else
						commandData += tlv;
				}
				Object twoKeyTripleDesNumber = options.get("randomNumber");
				if (twoKeyTripleDesNumber != null) {
					String tlv = ByteEncoder.toTlv(twoKeyTripleDesNumber, "CA");
					if (tlv == null) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					} else
						commandData += tlv;
				}
			} catch (Exception ex) {
				listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
				return;
			}
		sessionStarted = false;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence11, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		DeviceSession.commLink.enqueue(lastFrame);
	}

	/**
	 * Asks for five tags by listing their names in DF0A: "DF05DF06DF07D8DF31" is 18 hex chars, so
	 * the length is 9. The toneSequence66 branch reads the same five tags.
	 */
	protected static void requestKsns() {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		String commandData = "";
		String selectedTlvs = "";
		selectedTlvs += "DF05";
		selectedTlvs += "DF06";
		selectedTlvs += "DF07";
		selectedTlvs += "D8";
		selectedTlvs += "DF31";
		commandData += "DF0A" + ByteEncoder.lengthToHex(selectedTlvs.length() / 2) + selectedTlvs;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence65, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		commLink.enqueue(lastFrame);
	}

	/**
	 * The 12 characters are read as six decimal pairs, each stored as one byte. For example,
	 * "123456789012" gives bytes 12, 34, 56, 78, 90, 12, hex 0C22384E5A0C, sent as DF04 in a
	 * toneSequence30 frame. Any other length, or a pair that is not a number, reports
	 * INPUT_INVALID.
	 */
	protected static void sendAccountNumber(String accountNumber) {
		if (DeviceSession.commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		if (accountNumber.length() != 12) {
			listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
			return;
		}
		byte[] bcdBytes;
		try {
			bcdBytes = new byte[accountNumber.length() / 2];
			for (int i = 0; i < accountNumber.length() - 1; i += 2)
				bcdBytes[i / 2] = (byte) Integer.parseInt(accountNumber.substring(i, i + 2));
		} catch (Exception ex) {
			listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
			return;
		}
		String commandData = "";
		String hexData = ByteEncoder.bytesToHex(bcdBytes);
		commandData += "DF04" + ByteEncoder.lengthToHex(hexData.length() / 2) + hexData;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence30, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		DeviceSession.commLink.enqueue(lastFrame);
	}

	/**
	 * true is sent as DE 00 and false as DE 01, the same 0 = true, 1 = false convention that the
	 * response branches decode.
	 */
	protected static void setSecureMode(boolean mode) {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		String commandData = "";
		String flag = "01";
		if (mode)
			flag = "00";
		commandData += "DE" + ByteEncoder.lengthToHex(flag.length() / 2) + flag;
		retryCount = 0;
		lastFrame = new Packet(ToneTable.toneSequence55, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
		commLink.enqueue(lastFrame);
	}

	/**
	 * Needs amount or cashbackAmount. ByteEncoder.joinFields turns them, currencyCode and
	 * transactionType into TLVs, and currencyCharacters adds DF32; a null result or a thrown
	 * exception is reported as INPUT_INVALID. Returns true when the frame is queued or parked, and
	 * false otherwise.
	 */
	protected static boolean startTransaction(Hashtable parameters) {
		if (DeviceSession.commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return false;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return false;
		}
		String commandData = "";
		try {
			Object amount = parameters.get("amount");
			Object cashbackAmount = parameters.get("cashbackAmount");
			if (amount == null && cashbackAmount == null) {
				listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
				return false;
			}
			String tlvs = ByteEncoder.joinFields(amount, cashbackAmount, parameters.get("currencyCode"), parameters.get("transactionType"));
			if (tlvs == null) {
				listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
				return false;
			}
			commandData += tlvs;
			Object characterCount = parameters.get("currencyCharacters");
			if (characterCount != null) {
				String tlv = ByteEncoder.toTlv(characterCount, "DF32");
				if (tlv == null) {
					listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
					return false;
				} else
					commandData += tlv;
			}
		} catch (Exception ex) {
			listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
			return false;
		}
		// On an audio link the payload is parked in pendingAmount until a toneSequence73 frame
		// releases it. The exception is when an earlier toneSequence73 found nothing parked: then
		// the payload goes out now and the flag is cleared.
		if (!interruptedByAudio && DeviceSession.commLink.getType() == ConnectionType.AUDIO)
			pendingAmount = commandData;
		else {
			retryCount = 0;
			lastFrame = new Packet(ToneTable.toneSequence37, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(commandData));
			interruptedByAudio = false;
			DeviceSession.commLink.enqueue(lastFrame);
		}
		return true;
	}

	/**
	 * Works only on an audio link and while no DeviceCalibrator run is in progress; the value is
	 * passed to DeviceCalibrator.processResponse.
	 */
	protected static void sendAudioData(String amp) {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (commLink.getType() != ConnectionType.AUDIO) {
			listener.notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
			return;
		}
		if (DeviceCalibrator.running)
			listener.notifyFailureCode(ErrorCode.DEVICE_BUSY);
		else
			DeviceCalibrator.processResponse(amp);
	}

	/**
	 * Starts StartupRunnable on a new thread when the link is audio, the listener is active and
	 * DeviceCalibrator is not running; each refusal is reported instead.
	 */
	protected final void startAudioThread() {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (commLink.getType() != ConnectionType.AUDIO) {
			listener.notifyFailureCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
			return;
		}
		if (!listener.isActive())
			listener.notifyIdle();
		else if (!DeviceCalibrator.running)
			(new Thread(new StartupRunnable())).start();
		else
			listener.notifyFailureCode(ErrorCode.DEVICE_BUSY);
	}

	/**
	 * Entries are sent in ascending key order, and replies come back through the toneSequence63
	 * branch. Keys must be Integers and values String arrays: field 0 two chars, field 1 fourteen
	 * chars, field 2 hex, with no null or empty field. Type "15" entries may carry more fields,
	 * each hex, which become optionalTags; every other type needs exactly three fields.
	 */
	protected static void loadTagLists(Hashtable tlvLists) {
		if (commLink == null) {
			listener.notifyFailureCode(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!listener.isActive()) {
			listener.notifyIdle();
			return;
		}
		// Null or empty input is rejected before any state changes.
		if (tlvLists == null || tlvLists.size() == 0) {
			listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
			return;
		}
		List tagNameList = new ArrayList();
		List tagValueList = new ArrayList();
		List tagDataList = new ArrayList();
		// Sorting fixes the upload order, since a Hashtable iterates in no defined order.
		Object[] keys = (Object[]) tlvLists.keySet().toArray();
		Arrays.sort(keys);
		// optionalTags is reset before validation, so a rejected call also clears it, while the
		// main arrays are only replaced after every entry passes.
		optionalTags = null;
		for (int i = 0; i < keys.length; i++) {
			String[] fields = (String[]) tlvLists.get(keys[i]);
			if (fields == null || fields.length < 3) {
				listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
				return;
			} else {
				boolean lengthPass;
				// type "15" entries may carry extra data blocks after the first three fields
				if ("15".equalsIgnoreCase(fields[0])) {
					if (fields.length >= 3)
						lengthPass = true;
					else
						lengthPass = false;
				} else {
					if (fields.length == 3)
						lengthPass = true;
					else
						lengthPass = false;
				}
				if (lengthPass) {
					for (int j = 0; j < fields.length; j++)
						if (fields[j] == null || fields[j].length() == 0) {
							listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
							return;
						}
					if (fields[0].length() != 2) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					}
					if (fields[1].length() != 14) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					}
					if (!ByteEncoder.isHex(fields[2])) {
						listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
						return;
					}
					tagNameList.add(fields[0]);
					tagValueList.add(fields[1]);
					tagDataList.add(fields[2]);
					// optionalTags is replaced by each type 15 entry, so with several the last one
					// in key order wins.
					if (fields[0].equalsIgnoreCase("15")) {
						optionalTags = new String[fields.length - 3];
						for (int j = 0; j < optionalTags.length; j++)
							if (!ByteEncoder.isHex(fields[j + 3])) {
								listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
								return;
							} else
								optionalTags[j] = fields[j + 3];
					}
				} else {
					listener.notifyFailureCode(ErrorCode.INPUT_INVALID);
					return;
				}
			}
		}
		// Indices restart and responses is replaced, so a new call discards the progress and
		// results of any upload already running.
		sendIndex = 0;
		extraIndex = 0;
		requestKeys = new int[tagDataList.size()];
		for (int i = 0; i < keys.length; i++)
			requestKeys[i] = ((Integer) keys[i]).intValue();
		tagNames = new String[tagNameList.size()];
		for (int i = 0; i < tagNameList.size(); i++)
			tagNames[i] = (String) tagNameList.get(i);
		tagValues = new String[tagValueList.size()];
		for (int i = 0; i < tagValueList.size(); i++)
			tagValues[i] = (String) tagValueList.get(i);
		tagData = new String[tagDataList.size()];
		for (int i = 0; i < tagDataList.size(); i++)
			tagData[i] = (String) tagDataList.get(i);
		responses = new Hashtable();
		sendNextTlvChunk();
		// listLoaded is set after the first frame is queued; from then on, toneSequence63 replies
		// are routed into the upload.
		listLoaded = true;
	}
}
