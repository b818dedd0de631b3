/*
 * Decodes packets arriving from the card reader and turns each one into a callback on the shared
 * WisePadController. handleMessage switches on the packet's command byte and unpacks the payload
 * by fixed offsets or length prefixes. It then echoes the command back through acknowledge and
 * calls the controller; when a payload cannot be handled, the command is sent back through
 * sendCommandByteWithFlag instead. Payloads that span several packets are gathered by
 * readChunkedString into one reassembly buffer that the 0x43 branch also uses, and a packet
 * numbered 1 in any of them clears it. The method is synchronized, so the buffer, the packet
 * counters and the last acknowledged command all change under one lock.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the parsing state for one controller; every decoded result, acknowledgement and resend
 * request goes to that controller.
 */
final class DeviceResponseHandler {
	/**
	 * Receives every decoded result as well as the acknowledgement and resend bytes; it is set by
	 * the constructor.
	 */
	WisePadController controller;
	
	// Command of the last acknowledged packet
	private byte currentCommand;
	
	protected DeviceResponseHandler(WisePadController controller) {
		this.controller = controller;
	}
	
	protected static final byte[] cipherSpec = { (byte)0x44, (byte)0x45, (byte)0x53, (byte)0x65, (byte)0x64, (byte)0x65, (byte)0x2f, (byte)0x45 };
	protected static final byte[] magicBytes = { (byte)0xc4, (byte)0x1d, (byte)0x45, (byte)0x71 };

	/**************************************************
	 * Parses a response packet received from the device and delivers the result to the controller's
	 * corresponding callback. Handled packets are acknowledged back to the device.
	 **************************************************/
	private ArrayList responseParts;
	/**
	 * Dispatches on getCommand(). Most branches acknowledge just before calling the controller, so
	 * the echo is sent before the callback runs. Branches that read through readChunkedString rely
	 * on it to acknowledge each accepted chunk and do not acknowledge again. Any exception thrown
	 * while parsing, such as an index past the end of a short payload, lands in the outer catch,
	 * which sends the same command back flagged.
	 */
	protected final synchronized void handleMessage(Packet response) { // Parse the raw bytes received from the device
		byte cmd = response.getCommand();
		try {
			if (cmd == 0x7b) { // 0x7b = card read result
				// readChunkedString returns the whole payload as hex, and only on the last chunk,
				// so it is converted back to bytes here.
				String data = readChunkedString(response);
				// null means an intermediate chunk was stored, or an out-of-order chunk triggered
				// a resend request; nothing is reported until the last chunk arrives.
				if (data == null)
					return;
				byte[] rawData = HexConverter.toBytes(data);
				
				// The first byte selects the outcome, and for the track-data outcomes every byte
				// after it is handed to TrackDataParser. Types with no branch below produce no
				// callback but still reach the session reset.
				byte cardReadType = rawData[0];
				if (cardReadType == (byte)0x00) { // No card detected
					this.controller.returnResult(CardReadStatus.NONE);
				} else if (cardReadType == (byte)0x01) { // ICC card detected
					this.controller.returnResult(CardReadStatus.ICC);
				} else if (cardReadType == (byte)0x02) { // Not an ICC card
					this.controller.returnResult(CardReadStatus.NOT_ICC);
				} else if (cardReadType == (byte)0x03) { // Bad swipe
					this.controller.returnResult(CardReadStatus.BAD_SWIPE);
					
				} else if (cardReadType == (byte)0x04) { // Magnetic card read succeeded
					// Copies everything after the type byte; a one-byte payload gives an empty
					// array here.
					byte[] trackData = new byte[rawData.length - 1];
					System.arraycopy(rawData, 1, trackData, 0, trackData.length);
					TrackDataParser tdp = new TrackDataParser(trackData);
					this.controller.returnResultWithData(CardReadStatus.MCR, tdp.getData());
				} else if (cardReadType == (byte)0x05) { // Magnetic head reading error
					this.controller.returnResult(CardReadStatus.MAG_HEAD_FAIL);
				} else if (cardReadType == (byte)0x06) { // No response
					this.controller.returnResult(CardReadStatus.NO_RESPONSE);
				} else if (cardReadType == (byte)0x07) { // Track 2 only
					byte[] trackData = new byte[rawData.length - 1];
					System.arraycopy(rawData, 1, trackData, 0, trackData.length);
					TrackDataParser tdp = new TrackDataParser(trackData);
					this.controller.returnResultWithData(CardReadStatus.TRACK2_ONLY, tdp.getData());
				} else if (cardReadType == (byte)0x09) { // Use ICC card, track data is optional
					// Track data is optional for this type: a payload of only the type byte
					// reports USE_ICC_CARD with null data instead of parsing an empty array.
					if (rawData.length > 1) {
						byte[] trackData = new byte[rawData.length - 1];
						System.arraycopy(rawData, 1, trackData, 0, trackData.length);
						TrackDataParser tdp = new TrackDataParser(trackData);
						this.controller.returnResultWithData(CardReadStatus.USE_ICC_CARD, tdp.getData());
					} else {
						this.controller.returnResultWithData(CardReadStatus.USE_ICC_CARD, null);
					}
				} else if (cardReadType == (byte)0x0a) {
					this.controller.notifyFlag(true);
				} else if (cardReadType == (byte)0x0b) { // Key error
					this.controller.returnResult(CardReadStatus.KEY_ERROR);
				}
				
				// Every card-read outcome except a bad swipe ends the session, so after 0x03 the
				// controller's session stays open.
				if (cardReadType != (byte)0x03) {
					this.controller.resetSession();
				}
				
			} else if (cmd == 0x71) { // 0x71 = encrypted PIN entry
				byte[] rawData = response.getData();
				// All four keys are preset to empty strings so every PIN result carries the same
				// key set; only epb and ksn are replaced, and only on success.
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				decodeData.put("epb", "");
				decodeData.put("ksn", "");
				decodeData.put("randomNumber", "");
				decodeData.put("encWorkingKey", "");
				
				// Success layout: byte 0 is the status, bytes 1-8 the 8-byte encrypted block,
				// bytes 9-18 the 10-byte KSN, then optionally a length byte at 19 followed by that
				// many bytes. A success payload shorter than 19 bytes throws in arraycopy and
				// reaches the outer catch. Status bytes with no branch get neither an
				// acknowledgement nor a callback.
				if (rawData[0] == (byte)0x00) { // Success
					byte[] epb = new byte[8];
					System.arraycopy(rawData, 1, epb, 0, epb.length);
					String epbString = HexConverter.toHex(epb);
					
					byte[] ksn = new byte[10];
					System.arraycopy(rawData, 9, ksn, 0, ksn.length);
					String ksnString = HexConverter.toHex(ksn);
					
					// The length-prefixed field exists only when the payload reaches past byte 18;
					// its length byte is read unsigned.
					if (19 < rawData.length) {
						int randomNumberLength = rawData[19] & 0xff;
						byte[] randomNumber = new byte[randomNumberLength];
						System.arraycopy(rawData, 20, randomNumber, 0, randomNumber.length);
						String randomNumberString = HexConverter.toHex(randomNumber);
					}
					
					acknowledge(response);
					
					decodeData.put("epb", epbString);
					decodeData.put("ksn", ksnString);
					this.controller.returnDataEvent(PinEntryResult.ENTERED, decodeData);
				} else if (rawData[0] == (byte)0x01) { // Key Error
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.KEY_ERROR, decodeData);
				} else if (rawData[0] == (byte)0x02) { // No PIN
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.NO_PIN, decodeData);
				} else if (rawData[0] == (byte)0xe1) { // Timeout
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.TIMEOUT, decodeData);
				} else if (rawData[0] == (byte)0xe2) { // Wrong PIN length
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.WRONG_PIN_LENGTH, decodeData);
				} else if (rawData[0] == (byte)0xe3) { // PIN canceled
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.CANCEL, decodeData);
				} else if (rawData[0] == (byte)0xe4) { // Bypass, reported as no PIN
					acknowledge(response);
					this.controller.returnDataEvent(PinEntryResult.NO_PIN, decodeData);
				}
				
			} else if (cmd == 0x73) { // 0x73 = plaintext entry
				byte[] rawData = response.getData();
				
				// On success the rest of the payload is the entered value as raw bytes, decoded
				// with the platform default charset; for example, bytes 0x00 0x31 0x32 0x33 give
				// "123".
				if (rawData[0] == (byte)0x00) { // Success
					byte[] pinArr = new byte[rawData.length - 1];
					System.arraycopy(rawData, 1, pinArr, 0, pinArr.length);
					acknowledge(response);
					this.controller.returnCodeMessage(PinEntryStatus.ENTERED, new String(pinArr));
				} else if (rawData[0] == (byte)0xe1) { // Timeout
					acknowledge(response);
					this.controller.returnCodeMessage(PinEntryStatus.TIMEOUT, "");
				} else if (rawData[0] == (byte)0xe2) { // Wrong length
					acknowledge(response);
					this.controller.returnCodeMessage(PinEntryStatus.WRONG_LENGTH, "");
				} else if (rawData[0] == (byte)0xe3) { // Canceled
					acknowledge(response);
					this.controller.returnCodeMessage(PinEntryStatus.CANCEL, "");
				} else if (rawData[0] == (byte)0xe4) { // Bypass
					acknowledge(response);
					this.controller.returnCodeMessage(PinEntryStatus.BYPASS, "");
				}
				
			} else if (cmd == (byte)0x87) { // 0x87 = transaction result
				byte[] rawData = response.getData();
				// A one-byte payload is a plain result: 0x00 is success and any other value is
				// failure.
				if (rawData.length == 1) {
					if (rawData[0] == (byte)0x00) { // Success
						acknowledge(response);
						this.controller.notifyEvent(TransactionResult.SUCCESS);
					} else { // Failed
						acknowledge(response);
						this.controller.notifyEvent(TransactionResult.FAIL);
					}
				} else if (rawData.length == 10) { // Success with 10 bytes of data
					// All ten bytes are passed on as one 20-character hex string.
					String latitudeLongitude = HexConverter.toHex(rawData);
					acknowledge(response);
					this.controller.notifyEventWithMessage(TransactionResult.SUCCESS, latitudeLongitude);
				} else {
					// Any other length is not acknowledged; the command is sent back flagged, as
					// readChunkedString does on a numbering gap.
					this.controller.sendCommandByteWithFlag(cmd);
				}
				
			} else if (cmd == 0x05) { // 0x05 = start transaction
				// Acknowledged before the flag is set and startTransaction runs. Any payload at
				// all, whatever its content, turns useCurrencyCharacters on, and an empty one
				// turns it off.
				acknowledge(response);
				byte[] rawData = response.getData();
				if (rawData.length > 0) {
					this.controller.useCurrencyCharacters = true;
				} else {
					this.controller.useCurrencyCharacters = false;
				}
				this.controller.startTransaction();
				
			} else if (cmd == 0x07) { // 0x07 = get available menu
				String data = readChunkedString(response);
				if (data == null)
					return;
				byte[] rawData = HexConverter.toBytes(data);
				// parse the menu information
				int pages = rawData[0] & 0xff;
				// The reassembled payload starts with the page count and the current page number,
				// both unsigned, followed by the label.
				int page = rawData[1] & 0xff;
				// Page 1 starts a new list and discards any earlier partial menu.
				if (page == 1) {
					this.responseParts = new ArrayList();
					packetIndex = 0;
				}
				// packetIndex counts pages accepted since page 1. A page that is not the next
				// expected one is dropped with no callback, although readChunkedString has already
				// acknowledged its chunk.
				if (packetIndex + 1 != page) {
					return;
				}
				
				ByteArrayOutputStream labelBuilder = new ByteArrayOutputStream();
				// The label runs from byte 2 up to the first zero byte or the end of the payload;
				// for example, bytes 0x02 0x01 0x41 0x42 0x00 0x43 give page 1 of 2 with label
				// "AB".
				for (int i = 2; i < rawData.length; i++) {
					if (rawData[i] == (byte)0x00) {
						break;
					}
					labelBuilder.write(rawData[i]);
				}
				// Each page adds its label, so item i of the list is the device's position i + 1
				// (selectItem).
				this.responseParts.add(new String(labelBuilder.toByteArray()));
				packetIndex++;
				
				// The whole list reaches the controller only when the last page arrives; the same
				// list object stays in the field until the next page 1 replaces it.
				if (page == pages) { // last packet
					this.controller.notifyMenuItems(this.responseParts);
				}
				
			} else if (cmd == (byte)0x0b) { // 0x0b = keypad input
				// Keypad input carries no parsed payload; only the event is reported.
				acknowledge(response);
				this.controller.notifyCardInfo(InputEvent.KEYPAD);
				
			} else if (cmd == (byte)0x09) { // 0x09 = return reader information
				byte[] rawData = response.getData();
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				
				String hardwareVersion = "";
				String batteryPercentage = "";
				String isSupportedTrack1 = "";
				String isSupportedTrack2 = "";
				String isSupportedTrack3 = "";
				String productId = "";
				String pinKsn = "";
				String emvKsn = "";
				String trackKsn = "";
				String coprocessorVersion = "";
				
				// Byte 1 encodes which tracks are supported, and values other than these three
				// leave all three flags as empty strings. Byte 0 is not read in this branch.
				if (rawData[1] == (byte)0x0c) {
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "false";
				} else if (rawData[1] == (byte)0x17) {
					isSupportedTrack1 = "false";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				} else if (rawData[1] == (byte)0x7b) {
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				}
				
				// 0xff in either byte leaves the hardware version empty; otherwise bytes 2 and 3
				// become, for example, "1.2".
				if (rawData[2] != (byte)0xff && rawData[3] != (byte)0xff) {
					hardwareVersion = (rawData[2] & 0xff) + "." + (rawData[3] & 0xff);
				}
				
				// Versions are printed as unsigned major.minor; for example, bytes 0x03 0x0A give
				// "3.10".
				String bootloaderVersion = (rawData[4] & 0xff) + "." + (rawData[5] & 0xff);
				String firmwareVersion = (rawData[6] & 0xff) + "." + (rawData[7] & 0xff);
				// Starts as the two-byte firmware version, before any suffix is appended below,
				// and can later be overridden by tag D7.
				String mainProcessorVersion = firmwareVersion;
				
				boolean isUsbConnected = rawData[8] == (byte)0x01;
				boolean isCharging = rawData[9] == (byte)0x01;
				byte[] batteryVoltage = new byte[2];
				System.arraycopy(rawData, 10, batteryVoltage, 0, batteryVoltage.length);
				// Bytes 10-11 are a big-endian 16-bit reading; for example, 0x3D 0x18 gives 15640.
				int rawBatteryVoltage = Integer.parseInt(HexConverter.toHex(batteryVoltage), 16);
				// The reading is scaled by 69/47 and 3.3, divided by 5 and 4.096, rounded to a
				// whole number and divided by 1000; 15640 gives 3699.75, which rounds to 3700, so
				// batteryLevel is "3.7".
				double processedBatteryVoltage = (Math.round(rawBatteryVoltage / 47.0 * 69.0 / 5.0 * 3.3 / 4.096)) / 1000.0;
				String batteryLevel = processedBatteryVoltage + "";
				// The percentage is estimated only while not charging; while charging it stays
				// empty.
				if (!isCharging) {
					int batteryPercentageInt = 0;
					// The last threshold strictly below the level wins and sets i x 5 percent, so
					// 21 thresholds span 0 to 100. A level of 3.7 exceeds indexes 0-6 but not
					// 3.700, giving "30"; a level at or below 3.402 leaves the percentage empty.
					for (int i = 0; i < batteryThresholds.length; i++) {
						if (Double.parseDouble(batteryLevel) > batteryThresholds[i]) {
							batteryPercentage = (batteryPercentageInt * 5) + "";
						}
						batteryPercentageInt++;
					}
				}
				
				// pointer marks the first byte after the fixed fields, and it stays 12 when the
				// extended block below is absent.
				int pointer = 12;
				// The extended block needs at least 18 bytes: the product id at 12-13, a 3-byte
				// version suffix at 14-16 and the first length byte at 17.
				if (rawData.length >= 18) {
					byte[] productIdBytes = new byte[2];
					System.arraycopy(rawData, 12, productIdBytes, 0, productIdBytes.length);
					productId = HexConverter.toHex(productIdBytes);
					
					byte[] versionSuffix = new byte[3];
					System.arraycopy(rawData, 14, versionSuffix, 0, versionSuffix.length);
					// The suffix is appended as hex, so "3.10" with 0x01 0x02 0x03 becomes
					// "3.10.010203"; the same hex is the provisional coprocessor version.
					firmwareVersion = firmwareVersion + "." + HexConverter.toHex(versionSuffix);
					coprocessorVersion = HexConverter.toHex(versionSuffix);
					
					pointer = 17;
					// Three KSNs follow, each as an unsigned length byte and then that many bytes.
					// A zero length leaves the field empty and moves pointer past the length byte
					// only.
					int pinKsnLength = rawData[pointer++] & 0xff;
					if (pinKsnLength > 0) {
						byte[] pinKsnBytes = new byte[pinKsnLength];
						System.arraycopy(rawData, pointer, pinKsnBytes, 0, pinKsnBytes.length);
						pinKsn = HexConverter.toHex(pinKsnBytes);
						pointer += pinKsnLength;
					}
					
					int emvKsnLength = rawData[pointer++] & 0xff;
					if (emvKsnLength > 0) {
						byte[] emvKsnBytes = new byte[emvKsnLength];
						System.arraycopy(rawData, pointer, emvKsnBytes, 0, emvKsnBytes.length);
						emvKsn = HexConverter.toHex(emvKsnBytes);
						pointer += emvKsnLength;
					}
					
					int trackKsnLength = rawData[pointer++] & 0xff;
					if (trackKsnLength > 0) {
						byte[] trackKsnBytes = new byte[trackKsnLength];
						System.arraycopy(rawData, pointer, trackKsnBytes, 0, trackKsnBytes.length);
						trackKsn = HexConverter.toHex(trackKsnBytes);
						pointer += trackKsnLength;
					}
					
					// A reserved length-prefixed field is stepped over the same way, so pointer
					// lands on the TLV section.
					int reserved = rawData[pointer++] & 0xff;
					if (reserved > 0) {
						byte[] reservedInf = new byte[reserved];
						System.arraycopy(rawData, pointer, reservedInf, 0, reservedInf.length);
						HexConverter.toHex(reservedInf);
						pointer += reserved;
					}
				}
				
				String uid = "";
				String vendorID = "";
				String terminalSettingVersion = "";
				String deviceSettingVersion = "";
				// The optional TLV section is one unsigned length byte followed by that many TLV
				// bytes. Tags that are found override the fixed-offset values, and missing tags
				// keep them.
				try {
					if (pointer < rawData.length) {
						int tlvLength = rawData[pointer] & 0xff;
						pointer++;
						byte[] tlv = new byte[tlvLength];
						System.arraycopy(rawData, pointer, tlv, 0, tlvLength);
						
						List entries = TlvParser.parse(HexConverter.toHex(tlv));
						TlvEntry tlvD3 = TlvParser.findTag(entries, "D3");
						TlvEntry tlvD8 = TlvParser.findTag(entries, "D8");
						TlvEntry tlvDF25 = TlvParser.findTag(entries, "DF25");
						TlvEntry tlvDF5E = TlvParser.findTag(entries, "DF5E");
						TlvEntry tlvDF5D = TlvParser.findTag(entries, "DF5D");
						TlvEntry tlvD7 = TlvParser.findTag(entries, "D7");
						TlvEntry tlvDF10 = TlvParser.findTag(entries, "DF10");
						
						productId = (tlvD3 == null) ? productId : tlvD3.value;
						uid = (tlvD8 == null) ? uid : tlvD8.value;
						vendorID = (tlvDF25 == null) ? vendorID : tlvDF25.value;
						// These tag values hold hex-encoded text and are turned back into strings
						// with the platform charset.
						terminalSettingVersion = (tlvDF5E == null) ? terminalSettingVersion : new String(HexConverter.toBytes(tlvDF5E.value));
						deviceSettingVersion = (tlvDF5D == null) ? deviceSettingVersion : new String(HexConverter.toBytes(tlvDF5D.value));
						mainProcessorVersion = (tlvD7 == null) ? mainProcessorVersion : new String(HexConverter.toBytes(tlvD7.value));
						coprocessorVersion = (tlvDF10 == null) ? coprocessorVersion : new String(HexConverter.toBytes(tlvDF10.value));
						// With no coprocessor version after the overrides, the main processor
						// version is reported as firmwareVersion and mainProcessorVersion is
						// emptied. This swap happens only when a TLV section is present and
						// parses.
						if (coprocessorVersion.equals("")) {
							firmwareVersion = mainProcessorVersion;
							mainProcessorVersion = "";
						}
					}
				} catch (Exception e) {
					// a malformed optional TLV section is ignored
				}
				
				// Every key is put even when its field was not found, with an empty string as the
				// value; formatID, isSupportedNfc and csn are always empty here.
				decodeData.put("bootloaderVersion", bootloaderVersion);
				decodeData.put("firmwareVersion", firmwareVersion);
				decodeData.put("isUsbConnected", String.valueOf(isUsbConnected));
				decodeData.put("isCharging", String.valueOf(isCharging));
				decodeData.put("batteryLevel", batteryLevel);
				decodeData.put("batteryPercentage", batteryPercentage);
				decodeData.put("hardwareVersion", hardwareVersion);
				decodeData.put("isSupportedTrack1", isSupportedTrack1);
				decodeData.put("isSupportedTrack2", isSupportedTrack2);
				decodeData.put("isSupportedTrack3", isSupportedTrack3);
				decodeData.put("productId", productId);
				// The same value is stored under both spellings of the key.
				decodeData.put("productID", productId);
				decodeData.put("pinKsn", pinKsn);
				decodeData.put("emvKsn", emvKsn);
				decodeData.put("trackKsn", trackKsn);
				decodeData.put("terminalSettingVersion", terminalSettingVersion);
				decodeData.put("deviceSettingVersion", deviceSettingVersion);
				decodeData.put("vendorID", vendorID);
				decodeData.put("formatID", "");
				decodeData.put("isSupportedNfc", "");
				decodeData.put("uid", uid);
				decodeData.put("csn", "");
				decodeData.put("mainProcessorVersion", mainProcessorVersion);
				decodeData.put("coprocessorVersion", coprocessorVersion);
				
				// Acknowledged only after the whole payload has parsed; an exception before this
				// point sends the flagged resend request instead.
				acknowledge(response);
				this.controller.returnHashData(decodeData);
				
			} else if (cmd == (byte)0x0d) { // 0x0d = return timeout
				acknowledge(response);
				this.controller.notifyTimeout();
				
			} else if (cmd == 0x0f) { // 0x0f = online request
				// Online-request payloads are passed on as the reassembled hex string; commands
				// 0x95 and 0x97 take the same path.
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.requestOnlineProcess(data);
				
			} else if (cmd == (byte)0x15) { // 0x15 = batch data
				String message = readChunkedString(response);
				if (message == null)
					return;
				// Commands 0x4d and 0x93 deliver through this same callback.
				this.controller.returnBatchData(message);
				
			} else if (cmd == 0x19) { // 0x19 = reversal data
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.returnReversalData(data);
				
			} else if (cmd == 0x11) { // 0x11 = return EMV transaction result
				byte[] rawData = response.getData();
				TransactionOutcome type;
				// Byte 0, read unsigned, picks the outcome; any other value is neither
				// acknowledged nor reported, and the command is sent back flagged.
				if ((rawData[0] & 0xff) == 0x00) { // Approved
					type = TransactionOutcome.APPROVED;
				} else if ((rawData[0] & 0xff) == 0x01) { // Terminated
					type = TransactionOutcome.TERMINATED;
				} else if ((rawData[0] & 0xff) == 0x02) { // Declined
					type = TransactionOutcome.DECLINED;
				} else if ((rawData[0] & 0xff) == 0x03) { // Cancelled
					type = TransactionOutcome.CANCEL;
				} else if ((rawData[0] & 0xff) == 0x04) { // CAPK failure
					type = TransactionOutcome.CAPK_FAIL;
				} else if ((rawData[0] & 0xff) == 0x05) { // Not ICC
					type = TransactionOutcome.NOT_ICC;
				} else if ((rawData[0] & 0xff) == 0x06) { // Select application failed
					type = TransactionOutcome.SELECT_APP_FAIL;
				} else if ((rawData[0] & 0xff) == 0x07) { // Device error
					type = TransactionOutcome.DEVICE_ERROR;
				} else if ((rawData[0] & 0xff) == 0x0d) { // Application blocked
					type = TransactionOutcome.APPLICATION_BLOCKED;
				} else if ((rawData[0] & 0xff) == 0x14) { // ICC card is removed
					type = TransactionOutcome.ICC_CARD_REMOVED;
				} else {
					this.controller.sendCommandByteWithFlag(cmd);
					return;
				}
				
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				// A byte at index 1 is the receipt length, followed by that many bytes passed on
				// as hex; without it the table stays empty.
				if (1 < rawData.length) {
					int length = rawData[1] & 0xff;
					byte[] receiptData = new byte[length];
					System.arraycopy(rawData, 2, receiptData, 0, receiptData.length);
					decodeData.put("receiptData", HexConverter.toHex(receiptData));
				}
				acknowledge(response);
				this.controller.returnTypedData(type, decodeData);
				
			} else if (cmd == (byte)0x1b) { // 0x1b = output data
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.notifyOutput(data);
				
			} else if (cmd == 0x1d) { // 0x1d = display content
				// Display content is not reassembled: the whole payload of this one packet is
				// passed as hex.
				byte[] rawData = response.getData();
				String message = HexConverter.toHex(rawData);
				acknowledge(response);
				this.controller.notifyDisplay(message);
				
			} else if (cmd == (byte)0x81) { // 0x81 = acknowledgement
				acknowledge(response);
				this.controller.notifyAck();
				
			} else if (cmd == 0x21) { // 0x21 = device alert
				byte[] rawData = response.getData();
				// Byte 0 is the alert code; 0x01, 0x08 and unrecognized codes are acknowledged
				// with no alert callback.
				byte cmdByte = rawData[0];
				if (cmdByte == (byte)0x01) { // ACK
					acknowledge(response);
					return;
				} else {
					DisplayMessage message;
					if (cmdByte == (byte)0x02) {
						message = DisplayMessage.AMOUNT_OK_OR_NOT;
					} else if (cmdByte == (byte)0x03) {
						message = DisplayMessage.APPROVED;
					} else if (cmdByte == (byte)0x04) {
						message = DisplayMessage.CALL_YOUR_BANK;
					} else if (cmdByte == (byte)0x05) {
						message = DisplayMessage.CANCEL_OR_ENTER;
					} else if (cmdByte == (byte)0x06) {
						message = DisplayMessage.CARD_ERROR;
					} else if (cmdByte == (byte)0x07) {
						message = DisplayMessage.DECLINED;
					} else if (cmdByte == (byte)0x08) { // acknowledged without an alert
						acknowledge(response);
						return;
					} else if (cmdByte == (byte)0x09) {
						message = DisplayMessage.ENTER_PIN;
					} else if (cmdByte == (byte)0x0a) {
						message = DisplayMessage.INCORRECT_PIN;
					} else if (cmdByte == (byte)0x0b) {
						message = DisplayMessage.INSERT_CARD;
					} else if (cmdByte == (byte)0x0c) {
						message = DisplayMessage.NOT_ACCEPTED;
					} else if (cmdByte == (byte)0x0d) {
						message = DisplayMessage.PIN_OK;
					} else if (cmdByte == (byte)0x0e) {
						message = DisplayMessage.PLEASE_WAIT;
					} else if (cmdByte == (byte)0x0f) {
						message = DisplayMessage.PROCESSING_ERROR;
					} else if (cmdByte == (byte)0x10) {
						message = DisplayMessage.REMOVE_CARD;
					} else if (cmdByte == (byte)0x11) {
						message = DisplayMessage.USE_CHIP_READER;
					} else if (cmdByte == (byte)0x12) {
						message = DisplayMessage.USE_MAG_STRIPE;
					} else if (cmdByte == (byte)0x13) {
						message = DisplayMessage.TRY_AGAIN;
					} else if (cmdByte == (byte)0x14) {
						message = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
					} else if (cmdByte == (byte)0x15) {
						message = DisplayMessage.TRANSACTION_TERMINATED;
					} else if (cmdByte == (byte)0x16) {
						message = DisplayMessage.TRY_ANOTHER_INTERFACE;
					} else if (cmdByte == (byte)0x17) {
						message = DisplayMessage.ONLINE_REQUIRED;
					} else if (cmdByte == (byte)0x18) {
						message = DisplayMessage.PROCESSING;
					} else if (cmdByte == (byte)0x19) {
						message = DisplayMessage.WELCOME;
					} else if (cmdByte == (byte)0x1a) {
						message = DisplayMessage.PRESENT_ONLY_ONE_CARD;
					} else if (cmdByte == (byte)0x1b) {
						message = DisplayMessage.CAPK_LOADING_FAILED;
					} else if (cmdByte == (byte)0x1f) {
						message = DisplayMessage.LAST_PIN_TRY;
					} else if (cmdByte == (byte)0x21) {
						message = DisplayMessage.SELECT_ACCOUNT;
					} else { // unknown device alert
						acknowledge(response);
						return;
					}
					acknowledge(response);
					this.controller.notifyAlert(message);
				}
				
			} else if (cmd == 0x23) { // 0x23 = device is busy
				acknowledge(response);
				this.controller.notifyBusy();
				
			} else if (cmd == 0x25) { // 0x25 = device is done
				acknowledge(response);
				this.controller.notifyDone();
				
			} else if (cmd == 0x30) { // 0x30 = status flag, 0 means true
				byte[] rawData = response.getData();
				// Byte 0 is read unsigned; zero reports true and any other value reports false.
				int key = rawData[0] & 0xff;
				acknowledge(response);
				boolean status;
				if (key == 0) {
					status = true;
				} else {
					status = false;
				}
				this.controller.notifyFlagAlt(status);
				
			} else if (cmd == 0x32) { // 0x32 = swipe-or-insert mode
				acknowledge(response);
				this.controller.notifyCardMode(CardEntryMode.SWIPE_OR_INSERT);
				
			} else if (cmd == 0x35) { // 0x35 = insert-only mode
				acknowledge(response);
				this.controller.notifyCardMode(CardEntryMode.INSERT);
				
			} else if (cmd == 0x43) { // 0x43 = encrypted data, sent in numbered packets with a trailing checksum
				// Payload layout: packet count, packet number, data, then one checksum byte over
				// everything before it. A one-byte payload has nothing to check and is reported as
				// a communication error.
				byte[] rawData = response.getData();
				if (rawData.length == 1) {
					acknowledge(response);
					this.controller.notifyError(CommandError.COMM_ERROR, "");
					return;
				}
				byte[] responseDataWithCrc = new byte[rawData.length - 1];
				System.arraycopy(rawData, 0, responseDataWithCrc, 0, responseDataWithCrc.length);
				int packCrc = rawData[rawData.length - 1] & 0xff;
				// Checksum.compute covers all bytes except the last one, which is read unsigned
				// for the comparison.
				int crc = Checksum.compute(responseDataWithCrc);
				if (packCrc == crc) { // CRC Match
					Packet responseWithoutCrc = response;
					// The payload is copied again without its checksum byte. Its first two bytes
					// follow the same numbering rules as readChunkedString and share that method's
					// buffer and counter.
					byte[] temp = responseWithoutCrc.getData();
					responseDataWithCrc = new byte[temp.length - 1];
					System.arraycopy(temp, 0, responseDataWithCrc, 0, responseDataWithCrc.length);
					int packets = responseDataWithCrc[0] & 0xff;
					int packetNumber = responseDataWithCrc[1] & 0xff;
					if (packetNumber == 0x01) { // Reset buffer and the count of exchanged packets when the first packet is received.
						this.buffer.reset();
						this.receivedPackets = 0;
					}
					
					String data = null;
					if (this.receivedPackets + 1 != packetNumber) { // If the packet number from the device doesn't match the count, then resend the packet
						this.controller.sendCommandByteWithFlag(responseWithoutCrc.getCommand());
					} else {
						// Only the bytes after the count and the number are appended.
						this.buffer.write(responseDataWithCrc, 2, responseDataWithCrc.length - 2);
						this.receivedPackets++;
						acknowledge(response);
						
						if (packetNumber == packets) { // last packet
							data = HexConverter.toHex(this.buffer.toByteArray());
						}
					}
					
					// After the last packet, the first 20 hex characters (10 bytes) are the KSN
					// and the rest is the encrypted data; for example, 26 reassembled bytes give a
					// 20-character ksn and a 32-character encData.
					if (data != null) {
						String ksn = data.substring(0, 20);
						data = data.substring(20);
						Hashtable<String, String> decodeData = new Hashtable<String, String>();
						decodeData.put("ksn", ksn);
						decodeData.put("encData", data);
						this.controller.notifyFullStatus(true, decodeData);
					} else {
						// When no complete data is ready, either after an intermediate packet or
						// after a numbering mismatch, a DeviceRetryTask for this handler is
						// started on a new thread.
						DeviceRetryTask droid = new DeviceRetryTask(this);
						Thread droidThread = new Thread(droid);
						droidThread.start();
					}
				} else {
					// On a checksum mismatch the packet is acknowledged and reported as an unknown
					// error, with no resend request.
					acknowledge(response);
					this.controller.notifyError(CommandError.UNKNOWN, "");
				}
				
			} else if (cmd == (byte)0x33) { // 0x33 = key pressed on the device
				byte[] rawData = response.getData();
				
				PinEntryResult type;
				// Key codes are compared as signed bytes; unknown codes are sent back flagged
				// without an acknowledgement.
				if (rawData[0] == (byte)0xf8) { // ENTER key is pressed
					type = PinEntryResult.ENTERED;
				} else if (rawData[0] == (byte)0xff) { // BYPASS key is pressed
					type = PinEntryResult.BYPASS;
				} else if (rawData[0] == (byte)0xfe) { // CANCEL key is pressed
					type = PinEntryResult.CANCEL;
				} else if (rawData[0] == (byte)0xfd) { // Timeout
					type = PinEntryResult.TIMEOUT;
				} else if (rawData[0] == (byte)0xfc) { // Incorrect PIN
					type = PinEntryResult.INCORRECT_PIN;
				} else { // Not recognized
					this.controller.sendCommandByteWithFlag(cmd);
					return;
				}
				acknowledge(response);
				
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				// The table passed with key events is always empty.
				this.controller.returnDataEvent(type, decodeData);
				
			} else if (cmd == 0x7d) { // 0x7d = status, nonzero is a communication error
				byte[] rawData = response.getData();
				// Acknowledged whatever the status; only a nonzero unsigned status raises
				// COMM_ERROR, and zero produces no callback.
				int key = rawData[0] & 0xff;
				acknowledge(response);
				
				if (key != 0) {
					this.controller.notifyError(CommandError.COMM_ERROR, "");
				}
				
			} else if (cmd == (byte)0x91) { // 0x91 = OTA acknowledgement
    			byte[] rawRespone = response.getData();
    			// Acknowledged before the OTA controller is called, so a failure below still
    			// leaves the packet acknowledged. Any Throwable, errors included, is reported as
    			// an UNKNOWN error.
    			acknowledge(response);
    			try {
	    			// Non-null data is forwarded as hex with false; null data forwards true with
	    			// an empty string.
	    			if (rawRespone != null) {
	    				BBDeviceOTAController.getInstance(null, null).internalFunction1(false, HexConverter.toHex(rawRespone));
					} else {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
					}
    			} catch (Throwable e) {
    				this.controller.notifyError(CommandError.UNKNOWN, "");
					return;
				}
				
			} else if (cmd == (byte)0x5f) { // 0x5f = no action
				
			} else if (cmd == 0x57) { // 0x57 = get transaction data
				// Layout: bytes 0-1 are the currency code and bytes 2-7 a 12-digit amount; in
				// payloads of at least 14 bytes, bytes 8-13 are a cashback amount. All of these
				// are read as hex digits.
				byte[] rawData = response.getData();
				byte[] byteArrTmp = new byte[2];
				System.arraycopy(rawData, 0, byteArrTmp, 0, byteArrTmp.length);
				String currencyCode = HexConverter.toHex(byteArrTmp);
				
				byteArrTmp = new byte[6];
				System.arraycopy(rawData, 2, byteArrTmp, 0, byteArrTmp.length);
				String amount = HexConverter.toHex(byteArrTmp);
				
				String cashbackAmount = "";
				if (rawData.length >= 14) {
					byteArrTmp = new byte[6];
					System.arraycopy(rawData, 8, byteArrTmp, 0, byteArrTmp.length);
					cashbackAmount = HexConverter.toHex(byteArrTmp);
				}
				
				// The number of decimal places comes from the controller's currency table. A code
				// missing from the table unboxes null, which throws and ends in the outer catch's
				// resend request.
				int decimal = (Integer) WisePadController.currencyDecimals.get(currencyCode);
				// The point is inserted that many digits from the right and leading zeros are
				// stripped. For example, "000000012345" with 2 decimals becomes "123.45". All
				// zeros become ".00" and then "0.00". With 0 decimals, "000000001000." becomes
				// "1000".
				amount = amount.substring(0, amount.length() - decimal) + "." + amount.substring(amount.length() - decimal);
				while (amount.startsWith("0")) {
					amount = amount.substring(1);
				}
				// Cashback stays empty when the payload is shorter than 14 bytes, and it then
				// skips all formatting.
				if (!cashbackAmount.equals("")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - decimal) + "." + cashbackAmount.substring(cashbackAmount.length() - decimal);
					while (cashbackAmount.startsWith("0")) {
						cashbackAmount = cashbackAmount.substring(1);
					}
				}
				if (amount.startsWith(".")) {
					amount = "0" + amount;
				}
				if (amount.endsWith(".")) {
					amount = amount.substring(0, amount.length() - 1);
				}
				if (cashbackAmount.startsWith(".")) {
					cashbackAmount = "0" + cashbackAmount;
				}
				if (cashbackAmount.endsWith(".")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - 1);
				}
				
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				decodeData.put("amount", amount);
				decodeData.put("cashbackAmount", cashbackAmount);
				decodeData.put("currencyCode", currencyCode);
				acknowledge(response);
				this.controller.returnTransactionData(decodeData);
				
			} else if (cmd == 0x59) { // 0x59 = slot number and a flag
				byte[] rawData = response.getData();
				// The slot number arrives 1-based and is reported 0-based, so slot byte 1 becomes
				// index 0. The flag is true only when byte 1 is 0x01.
				int slotNumber = rawData[0] & 0xff;
				boolean isCardExist = (rawData[1] == (byte)0x01) ? true : false;
				acknowledge(response);
				this.controller.notifyIndexed(slotNumber - 1, isCardExist);
				
			} else if (cmd == 0x5b) { // 0x5b = power off
				acknowledge(response);
				this.controller.notifyPowerOff();
				
			} else if (cmd == 0x47) { // 0x47 = return code only
				byte[] rawData = response.getData();
				// key holds the signed byte value; codes outside 0x00-0x04 are reported as an
				// unknown error after the acknowledgement.
				int key = rawData[0];
				acknowledge(response);
				if (key == (byte)0x00) {
					this.controller.notifyReturnCode(ReturnCode.SUCCESS);
				} else if (key == (byte)0x01) {
					this.controller.notifyReturnCode(ReturnCode.TAG_NOT_FOUND);
				} else if (key == (byte)0x02) {
					this.controller.notifyReturnCode(ReturnCode.LENGTH_INCORRECT);
				} else if (key == (byte)0x03) {
					this.controller.notifyReturnCode(ReturnCode.TLV_INCORRECT);
				} else if (key == (byte)0x04) {
					this.controller.notifyReturnCode(ReturnCode.BOOTLOADER_NOT_SUPPORT);
				} else {
					this.controller.notifyError(CommandError.UNKNOWN, "");
					return;
				}
				
			} else if (cmd == 0x49) { // 0x49 = return code with TLV data
				byte[] rawData = response.getData();
				int key = rawData[0];
				// On success, everything after the status byte is TLV data passed on as hex; the
				// other codes pass an empty string.
				if (key == (byte)0x00) {
					byte[] tlv = new byte[rawData.length - 1];
					System.arraycopy(rawData, 1, tlv, 0, tlv.length);
					String capkTlv = HexConverter.toHex(tlv);
					acknowledge(response);
					this.controller.notifyReturnCodeWithData(ReturnCode.SUCCESS, capkTlv);
				} else {
					if (key == (byte)0x01) {
						acknowledge(response);
						this.controller.notifyReturnCodeWithData(ReturnCode.TAG_NOT_FOUND, "");
					} else if (key == (byte)0x02) {
						acknowledge(response);
						this.controller.notifyReturnCodeWithData(ReturnCode.TAG_INCORRECT, "");
					} else if (key == (byte)0x03) {
						acknowledge(response);
						this.controller.notifyReturnCodeWithData(ReturnCode.BOOTLOADER_NOT_SUPPORT, "");
					} else {
						acknowledge(response);
						this.controller.notifyError(CommandError.UNKNOWN, "");
						return;
					}
				}
				
			} else if (cmd == 0x2d) { // 0x2d = get EMV TLV
				byte[] rawData = response.getData();
				// An empty payload is acknowledged here and reported as false; a non-empty one
				// goes through chunk reassembly, which acknowledges each chunk itself.
				if (rawData == null || rawData.length == 0) {
					acknowledge(response);
					this.controller.notifyStatusChecked(false, "");
					return;
				} else {
					String data = readChunkedString(response);
					if (data == null)
						return;
					this.controller.notifyStatusChecked(true, data);
				}
				
			} else if (cmd == 0x4d) { // 0x4d = batch data
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.returnBatchData(data);
				
			} else if (cmd == (byte)0x95) { // 0x95 = online request
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.requestOnlineProcess(data);
				
			} else if (cmd == (byte)0x97) { // 0x97 = online request
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.requestOnlineProcess(data);
				
			} else if (cmd == (byte)0x93) { // 0x93 = batch data
				String data = readChunkedString(response);
				if (data == null)
					return;
				this.controller.returnBatchData(data);
				
			} else if (cmd == 0x45) { // 0x45 = raw data as hex
				byte[] rawData = response.getData();
				String message = "";
				if (rawData != null && rawData.length > 0) {
					message = HexConverter.toHex(rawData);
				}
				acknowledge(response);
				this.controller.notifyInfo(message);
				
			} else if (cmd == 0x27) { // 0x27 = return card status
				byte[] rawData = response.getData();
				if (rawData == null || rawData.length == 0) {
					acknowledge(response);
					this.controller.notifyCardStatus(false, "", "", 0);
					return;
				}
				byte[] responseDataWithCrc = new byte[rawData.length - 1];
				System.arraycopy(rawData, 0, responseDataWithCrc, 0, responseDataWithCrc.length);
				int packCrc = rawData[rawData.length - 1] & 0xff;
				int crc = Checksum.compute(responseDataWithCrc);
				
				// If the checksum matches, bytes 0-9 are the ATR and bytes 10-11 a big-endian
				// number (0x01 0x2C gives 300). The bytes from 12 up to the checksum are passed on
				// as hex.
				if (packCrc == crc) { // CRC Match
					byte[] atr = new byte[10];
					System.arraycopy(rawData, 0, atr, 0, atr.length);
					int powerOnTimeInt = (((rawData[10] & 0xff) << 8) | (rawData[11] & 0xff));
					byte[] powerOnTime = new byte[rawData.length - 13];
					System.arraycopy(rawData, 12, powerOnTime, 0, powerOnTime.length);
					acknowledge(response);
					this.controller.notifyCardStatus(true, HexConverter.toHex(atr), HexConverter.toHex(powerOnTime), powerOnTimeInt);
				} else {
					acknowledge(response);
					this.controller.notifyError(CommandError.UNKNOWN, "");
				}
				
			} else if (cmd == 0x29) { // 0x29 = enabled status, 0 means enabled
				byte[] rawData = response.getData();
				// Zero means enabled; any other value means disabled.
				int key = rawData[0];
				acknowledge(response);
				if (key == (byte)0x00) {
					this.controller.notifyEnabled(true);
				} else {
					this.controller.notifyEnabled(false);
				}
				
			} else if (cmd == 0x79) { // 0x79 = status code with data and a trailing checksum
				byte[] rawData = response.getData();
				if (rawData == null || rawData.length == 0) {
					acknowledge(response);
					this.controller.notifyStatusCode(false, "", 0);
					return;
				}
				// Unlike 0x27, the checksum here covers the data reassembled from all chunks.
				// Reassembly has already acknowledged, so a checksum mismatch sends no further
				// acknowledgement.
				String data = readChunkedString(response);
				if (data == null)
					return;
				byte[] responseDataWithCrc = HexConverter.toBytes(data);
				byte[] responseWithoutCrc = new byte[responseDataWithCrc.length - 1];
				System.arraycopy(responseDataWithCrc, 0, responseWithoutCrc, 0, responseWithoutCrc.length);
				int packCrc = responseDataWithCrc[responseDataWithCrc.length - 1] & 0xff;
				int crc = Checksum.compute(responseWithoutCrc);
				
				if (packCrc == crc) { // CRC Match
					// The first two bytes form the big-endian status code; the bytes from index 2
					// up to, but excluding, the checksum are passed on as hex.
					int statusCodeInt = ((responseDataWithCrc[0] & 0xff) << 8);
					statusCodeInt = statusCodeInt | (responseDataWithCrc[1] & 0xff);
					
					byte[] statusCode = new byte[responseDataWithCrc.length - 3];
					System.arraycopy(responseDataWithCrc, 2, statusCode, 0, statusCode.length);
					this.controller.notifyStatusCode(true, HexConverter.toHex(statusCode), statusCodeInt);
				} else {
					this.controller.notifyError(CommandError.UNKNOWN, "");
				}
				
			} else if (cmd == 0x51) { // 0x51 = init data
				byte[] rawData = response.getData();
				byte[] initData = new byte[2];
				// The first two bytes are stored in the controller's static dataBuffer before the
				// acknowledgement.
				System.arraycopy(rawData, 0, initData, 0, initData.length);
				WisePadController.dataBuffer = initData;
				acknowledge(response);
				
				// Connection modes other than these two get no readiness callback.
				if (WisePadController.getConnectionMode() == BluetoothVersion.BLUETOOTH_2) {
					this.controller.setConnection(BluetoothConnection.READY);
				} else if (WisePadController.getConnectionMode() == BluetoothVersion.BLUETOOTH_4) {
					this.controller.notifyConnectedLe();
				}
				
			} else { // any other command: reset request, checked by CRC
				
				byte[] rawData = response.getData();
				// A payload that does not start with 0x50 0x01 is dropped without an
				// acknowledgement or a callback.
				if (rawData[0] != (byte)0x50 || rawData[1] != (byte)0x01) {
					return;
				}
				byte[] rawDataWithoutCrc = new byte[rawData.length - 1];
				System.arraycopy(rawData, 0, rawDataWithoutCrc, 0, rawDataWithoutCrc.length);
				// Checksum.computeCrc over all but the last byte is compared with that last byte;
				// a match resets the controller, and a mismatch reports CRC_ERROR.
				int crc = Checksum.computeCrc(rawDataWithoutCrc);
				if (crc == rawData[rawDataWithoutCrc.length]) { // CRC Correct
					this.controller.reset();
				} else { // Incorrect CRC, return error
					this.controller.notifyError(CommandError.CRC_ERROR, "");
				}
			}
		} catch (Exception e) {
			// The trace is printed, and then the packet is requested again with the flagged
			// command byte, the same request readChunkedString sends on a numbering gap.
			e.printStackTrace();
			this.controller.sendCommandByteWithFlag(cmd);
		}
	}
	
	/**
	 * Reassembly buffer shared by readChunkedString and the 0x43 branch; it is reset whenever a
	 * packet numbered 1 arrives in either of them.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Chunks accepted since the last packet numbered 1; the next chunk must carry the number
	 * receivedPackets + 1.
	 */
	private int receivedPackets = 0;
	/**
	 * Menu pages accepted since page 1, counted separately from the chunk counter.
	 */
	private int packetIndex = 0;
	/**
	 * 21 ascending voltages; index i stands for i x 5 percent in the battery estimate of the
	 * device-information reply.
	 */
	private static final double[] batteryThresholds = { 3.402, 3.561, 3.609, 3.630, 3.653, 3.671, 3.689, 3.700, 3.713, 3.726, 3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044 };
	
	/**
	 * Sets the recorded command back to 0, the value it holds before anything has been
	 * acknowledged.
	 */
	protected final void resetCommand() {
		this.currentCommand = 0;
	}
	
	/**
	 * Returns the command byte of the most recent acknowledge call, or 0 after resetCommand.
	 */
	protected final byte getCurrentCommand() {
		return this.currentCommand;
	}
	
	/**
	 * Records the command as currentCommand and echoes that byte to the device through
	 * sendCommandByte.
	 */
	private void acknowledge(Packet response) {
		this.currentCommand = response.getCommand();
		response.getData();
		this.controller.sendCommandByte(this.currentCommand);
	}
	
	/**************************************************
	 * Concatenates a data string when a command's return data spans more than one response packet
	 **************************************************/
	private String readChunkedString(Packet response) {
		// Each chunk's data starts with the total chunk count and its own 1-based number, both
		// unsigned, followed by payload bytes. A chunk numbered 1 clears the buffer, and any other
		// chunk must carry exactly the next number; otherwise the command is sent back flagged and
		// null is returned with no acknowledgement. Accepted chunks are appended and acknowledged.
		// For example, chunks 1/3 and 2/3 return null, and 3/3 returns all three payloads as one
		// hex string.
		byte[] rawData = response.getData();
		int packets = rawData[0] & 0xff;
		int packetNumber = rawData[1] & 0xff;
		
		if (packetNumber == 0x01) { // Reset buffer and the count of exchanged packets when the first packet is received.
			this.buffer.reset();
			this.receivedPackets = 0;
		}
		
		if (this.receivedPackets + 1 != packetNumber) { // If the packet number from the device doesn't match the count, then resend the packet
			this.controller.sendCommandByteWithFlag(response.getCommand());
			return null;
		}
		
		// A chunk shorter than two bytes has already thrown on the header reads and reached the
		// catch in handleMessage.
		this.buffer.write(rawData, 2, rawData.length - 2);
		this.receivedPackets++;
		
		acknowledge(response);
		
		if (packetNumber == packets) { // last packet
			return HexConverter.toHex(this.buffer.toByteArray());
		} else {
			return null;
		}
	}
}
