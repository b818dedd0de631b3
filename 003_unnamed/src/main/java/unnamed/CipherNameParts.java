/*
 * Decodes response frames from a card reader and turns each one into a notification on a
 * CipherModeParts callback. handleMessage dispatches on the command byte. It either slices fields
 * at fixed offsets or reassembles multi-packet payloads through readMultiPartString, checks sum or
 * XOR checksums where the frame carries one, and then calls one callback method for the outcome.
 * Most accepted messages pass through saveState, which records the command and payload and echoes
 * the command byte to callback.sendByte; several refused or out-of-sequence messages go to
 * callback.sendByteQuiet instead. The recorded command and payload let a repeated, flagged message
 * be acknowledged without being processed again. partBuffer and partIndex carry reassembly
 * progress across calls, so the packets of one multi-part payload must arrive in order without
 * another multi-part payload between them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The {@code CipherNameParts} class interprets the responses received from the card reader and forwards the
 * results to the registered {@link CipherModeParts} callback.
 *
 * @see CipherModeParts
 */
final class CipherNameParts {

	/**
	 * Receives every decoded result. It also gets the command byte back, through sendByte when a
	 * message is accepted via saveState or through sendByteQuiet when it is refused.
	 */
	CipherModeParts callback;
	/**
	 * Command byte and payload of the last message passed to saveState; the first check in
	 * handleMessage compares an incoming message against this pair to detect a repeat.
	 */
	private byte lastCommand;
	private byte[] lastData;
	// For multi packet data, we must store the incoming bytes
	private ByteArrayOutputStream partBuffer = new ByteArrayOutputStream();
	/**
	 * Number of in-order packets already taken for the current multi-part payload.
	 * readMultiPartString, the 0x43 branch and the 0x07 branch all share it, so packet number 1 of
	 * any of them restarts the count for all of them.
	 */
	private int partIndex = 0; // for accumulating multi packet data
	/**
	 * Text pieces of the current 0x07 message. The list is recreated when packet 1 arrives and
	 * handed to notifyArrayList after the last packet.
	 */
	private ArrayList messageParts;

  /**
   * 101 ascending voltage thresholds. The 0x09 branch uses the index of the last entry below the
   * measured voltage as the battery percentage, so results run from 0 to 100.
   */
  private static final double[] batteryVoltageTable = {
    3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555,	3.565, 3.573,
    3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621,
    3.626, 3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657,
    3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688,
    3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717, 3.721, 3.726,
    3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758, 3.763, 3.768, 3.773,
    3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830,
    3.837, 3.843, 3.850, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899,
    3.907, 3.914, 3.922, 3.932, 3.940, 3.948, 3.955, 3.966, 3.975, 3.982,
    3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092,
    4.110
  };

  protected static final byte[] responseHeader = new byte[] {
      (byte) 0xEB, (byte) 0xB1, (byte) 0x1F, (byte) 0x91
  };
  
  protected static final byte[] cipherTransform = new byte[] {
      (byte) 0x44, (byte) 0x45, (byte) 0x53, (byte) 0x65, (byte) 0x64, (byte) 0x65, (byte) 0x2F, (byte) 0x45
  };

	protected CipherNameParts(CipherModeParts callback) {
		// Every outcome of handleMessage is reported through this callback, so it must be set
		// before the first message arrives.
		this.callback = callback;
	}

	/**
	 * Use the incoming message, parse and digest the content, and submit the
	 * meaningful response to the user of the card reader. A repeated message
	 * with the same command and payload as the last one is only acknowledged.
	 * 
	 * @param command
	 *            response from device
	 */
	protected final synchronized void handleMessage(DeviceCommand command) {
		DeviceCommand theCommand = command;
		byte theCommandByte = command.getCommand();

		// A message with nonzero flags whose command byte and payload match the last saved pair is
		// only re-acknowledged through saveState and not decoded again. Messages with zero flags
		// are always decoded, even when they match.
		if ((theCommand.getFlags() != 0x00) && 
		    (theCommandByte == this.lastCommand)
						&& bytesEqual(theCommand.getPayload(), lastData)) {
			saveState(theCommand);
			return;
		}
		
		try {
			byte[] b;
			// Card event: payload byte 0 selects the event. Types 0x04, 0x07, 0x08 and, when more
			// bytes follow, 0x09 also pass the rest of the payload decoded by PayloadDecoder. A
			// type above 0x0A gets neither saveState nor a notification.
			if (theCommandByte == (byte) 0x7B) {
				b = theCommand.getPayload();
				byte theType = b[0];

				if (theType == 0x00) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.NONE);
				} else if (theType == 0x01) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.ICC);
				} else if (theType == 0x02) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.NOT_ICC);
				} else if (theType == 0x03) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.BAD_SWIPE);
				} else if (theType == 0x04) {
					b = theCommand.getPayload();
					// Byte 0 is the event type, so the copy starts at byte 1; a one-byte payload
					// gives PayloadDecoder an empty array.
					byte[] c = new byte[b.length - 1];
					System.arraycopy(b, 1, c, 0, c.length);
					PayloadDecoder cardResponse = new PayloadDecoder(c);
					saveState(theCommand);
					callback
							.notifyStateWithData(CardEvent.MCR, cardResponse.decoded);
				} else if (theType == 0x05) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.MAG_HEAD_FAIL);
				} else if (theType == 0x06) {
					saveState(theCommand);
					callback
							.notifyState(CardEvent.NO_RESPONSE);
				} else if (theType == 0x07) {
					b = theCommand.getPayload();
					byte[] c = new byte[b.length - 1];
					System.arraycopy(b, 1, c, 0, c.length);
					PayloadDecoder cardResponse = new PayloadDecoder(c);
					saveState(theCommand);
					callback
							.notifyStateWithData(CardEvent.TRACK2_ONLY,
									cardResponse.decoded);
				} else if (theType == 0x08) {
					b = theCommand.getPayload();
					byte[] c = new byte[b.length - 1];
					System.arraycopy(b, 1, c, 0, c.length);
					PayloadDecoder cardResponse = new PayloadDecoder(c);
					saveState(theCommand);
					callback
							.notifyStateWithData(CardEvent.NFC_TRACK2,
									cardResponse.decoded);
				} else if (theType == 0x09) {
					b = theCommand.getPayload();
					// A 0x09 event carrying only the type byte is reported without data.
					if (b.length > 1) {
						byte[] c = new byte[b.length - 1];
						System.arraycopy(b, 1, c, 0, c.length);
						PayloadDecoder cardResponse = new PayloadDecoder(c);
						saveState(theCommand);
						callback
								.notifyStateWithData(CardEvent.USE_ICC_CARD,
										cardResponse.decoded);
					} else {
						saveState(theCommand);
						callback.notifyState(CardEvent.USE_ICC_CARD);
					}
				} else if (theType == 0x0A) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.INPUT_INVALID, "");
				} 
			} else if (theCommandByte == (byte) 0x85) {
				b = theCommand.getPayload();
				// A one-byte status reports SUCCESS only for 0x00; any other value reports FAIL.
				if (b.length == 1) {
					if (b[0] == (byte) 0x00) {
						saveState(theCommand);
						callback.notifyError(CommandStatus.SUCCESS);
					} else {
						saveState(theCommand);
						callback.notifyError(CommandStatus.FAIL);
					}
				} else if (b.length == 10) {
					saveState(theCommand);
					callback.notifyErrorMessage(CommandStatus.SUCCESS,
							FrameBuilder.toHex(b));
				} else {
					callback.sendByteQuiet(theCommandByte);
				}
			} else if (theCommandByte == (byte) 0x05) {
				saveState(theCommand);
				callback.startInquiry();

			} else if (theCommandByte == (byte) 0x07) {
				// Payload byte 0 is the total packet count and byte 1 is this packet's sequence
				// number. Text starts at byte 2 and ends at the first zero byte or at the end of
				// the payload.
				b = theCommand.getPayload();
				int pieces = b[0] & 0xFF;
				int seqNo = b[1] & 0xFF;
				if (seqNo == 1) {
					messageParts = new ArrayList();
					partIndex = 0;
				}
				// An out-of-order packet is dropped silently: no saveState and no notification,
				// and partIndex is left unchanged.
				if (partIndex + 1 == seqNo) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					for (int i = 2; i < b.length; i++) {
						if (b[i] == 0x00) {
							break;
						} else {
							baos.write(b[i]);
						}
					}
					// The first packet's text is read but not stored, so the list holds text from
					// packets 2 onward only; with pieces = 3 the callback receives two strings.
					if (seqNo != 1) {
						messageParts.add(new String(baos.toByteArray()));
					}
					partIndex++;
					saveState(theCommand);
					if (seqNo == pieces) {
						callback.notifyArrayList(messageParts);
					}
				}
			} else if (theCommandByte == (byte) 0x0B) {
				saveState(theCommand);				
				callback.notifyReady();
			} else if (theCommandByte == (byte) 0x09) {
				// Device information bundle. Bytes 2–3 hold the hardware version, 4–5 the boot
				// version, 6–7 the firmware version, 8 USB, 9 charging and 10–11 the raw voltage.
				// Optional trailing fields are read only when the payload is long enough for them.
				b = theCommand.getPayload();

				boolean validBundle = true;
				Hashtable props = new Hashtable();
				String hardwareVersion = "";
				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String cardSerialNo = "";
				String bundledSerialNumber = "";
				String spuFormatID = "";

				// Byte 1 gives coarse track support. When the payload has at least 14 bytes, the
				// bits of byte 13 overwrite these keys. Any other value of byte 1 leaves the track
				// keys unset at this point.
				if (b[1] == 0xc) { // tracks 1 and 2
					props.put("isSupportedTrack1", "true");
					props.put("isSupportedTrack2", "true");
					props.put("isSupportedTrack3", "false");
				} else if (b[1] == 0x17) { // tracks 2 and 3
					props.put("isSupportedTrack1", "false");
					props.put("isSupportedTrack2", "true");
					props.put("isSupportedTrack3", "true");
				} else if (b[1] == 0x7b) { // tracks 1, 2 and 3
					props.put("isSupportedTrack1", "true");
					props.put("isSupportedTrack2", "true");
					props.put("isSupportedTrack3", "true");
				}

				// hardwareVersion stays empty when either byte is 0xFF, and an empty
				// hardwareVersion also skips the battery percentage further down.
				if (b[2] != (byte) -1 && b[3] != (byte) -1) {
					hardwareVersion = (int) (b[2] & 0xFF) + "." + (int) (b[3] & 0xFF);
				}

				String boot = (int) (b[4] & 0xFF) + "." + (int) (b[5] & 0xFF);

				String fw = (int) (b[6] & 0xFF) + "." + (int) (b[7] & 0xFF);

				boolean usb = (b[8] == (byte) 0x01) ? true : false;

				boolean charging = (b[9] == (byte) 0x01) ? true : false;

				byte[] voltageByte = new byte[2];
				System.arraycopy(b, 10, voltageByte, 0, voltageByte.length);
				// The two bytes are read as one big-endian unsigned number and scaled, then
				// rounded to three decimals. Example: 0x4335 = 17205, /47 = 366.064, *69 =
				// 25258.40, /5 = 5051.68, *3 = 15155.04, /4.096 = 3699.96, which rounds to 3700
				// and gives 3.7.
				double voltage = Math.round((double) Integer.parseInt(
						FrameBuilder.toHex(voltageByte), 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0;

				String voltageStr = "" + voltage;

				// Byte 12 is appended to the firmware string as a character. A dot is inserted
				// when the major version is above 8, or when it equals 8 and the minor version is
				// above 2. For example "8.3" with 'a' becomes "8.3.a", and "7.5" becomes "7.5a".
				if (b.length >= 13) {
					if ((b[6] & 0xFF) > 8) {
						fw = fw + "." + new String(new byte[] { b[12] });
					} else if ((b[6] & 0xFF) < 8) {
						fw = fw + new String(new byte[] { b[12] });
					} else {
						if ((b[7] & 0xFF) > 2) {
							fw = fw + "." + new String(new byte[] { b[12] });
						} else {
							fw = fw + new String(new byte[] { b[12] });
						}
					}
				}

				// The key exists even for short payloads, holding an empty string when byte 13 is
				// absent.
				props.put("isSupportedNfc", ""); //$NON-NLS-1$
				if (b.length >= 14) {
					// Bit 0x10 of byte 13 marks NFC support, and bits 0x04, 0x02 and 0x01 mark
					// tracks 3, 2 and 1.
					if ((byte) (b[13] & 0x10) != (byte) 0x00) {
						props.put("isSupportedNfc", "true"); //$NON-NLS-1$
					} else {
						props.put("isSupportedNfc", "false"); //$NON-NLS-1$
					}

					if ((byte) (b[13] & 0x0004) != (byte) 0x0000) {
						props.put("isSupportedTrack3", "true");
					} else {
						props.put("isSupportedTrack3", "false");
					}

					if ((byte) (b[13] & 0x0002) != (byte) 0x0000) {
						props.put("isSupportedTrack2", "true");
					} else {
						props.put("isSupportedTrack2", "false");
					}
					if ((byte) (b[13] & 0x0001) != (byte) 0x0000) {
						props.put("isSupportedTrack1", "true");
					} else {
						props.put("isSupportedTrack1", "false");
					}
				}

				// 56 bytes covers the card serial, which ends at byte 55. The three 10-byte KSNs
				// sit at offsets 14, 24 and 34 and the 12-byte card serial at offset 44.
				if (b.length >= 56) {
					byte[] ksn = new byte[10];
					System.arraycopy(b, 14, ksn, 0, ksn.length);
					pinKsn = FrameBuilder.toHex(ksn);
					byte[] trackKsnByte = new byte[10];
					System.arraycopy(b, 24, trackKsnByte, 0, trackKsnByte.length);
					trackKsn = FrameBuilder.toHex(trackKsnByte);
					byte[] emvKsnByte = new byte[10];
					System.arraycopy(b, 34, emvKsnByte, 0, emvKsnByte.length);
					emvKsn = FrameBuilder.toHex(emvKsnByte);
					byte[] cardSerialNoByte = new byte[12];
					System.arraycopy(b, 44, cardSerialNoByte, 0, cardSerialNoByte.length);
					cardSerialNo = FrameBuilder.toHex(cardSerialNoByte);

					// When the PIN KSN starts with 888888 and the track KSN starts with 8001
					// through 8008, the PIN KSN takes the track KSN's first four hex digits plus
					// "01". Example: track "8003…" and PIN "888888ABCD…" give "800301ABCD…".
					if (pinKsn.startsWith("888888")
							&& (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
									|| trackKsn.startsWith("8003") || trackKsn.startsWith("8004")
									|| trackKsn.startsWith("8005") || trackKsn.startsWith("8006")
									|| trackKsn.startsWith("8007") || trackKsn
									.startsWith("8008"))) {
						pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
					}
				}

				if (!hardwareVersion.equals("")) {
					double vol = Double.parseDouble(voltageStr);
					// index of the last table entry below the measured voltage
					int percentage = 0;
					for (int count = 0; count < batteryVoltageTable.length
							&& (vol > batteryVoltageTable[count]); ++count) {
						percentage = count;
					}
					props.put("batteryPercentage", String.valueOf(percentage));
				}

				// Bytes 64–73 give the default serial number; a length-prefixed serial read next
				// can replace it.
				if (b.length >= 74) {
					byte[] serialNumberByte = new byte[10];
					System.arraycopy(b, 64, serialNumberByte, 0, serialNumberByte.length);
					bundledSerialNumber = FrameBuilder.toHex(serialNumberByte);
				}

				// Byte 74 is a length prefix for a variable serial that starts at byte 75. The
				// format ID follows the serial. Example: a length of 8 needs at least 83 bytes and
				// puts the format ID at index 83.
				int nextIndex = 74;
				if (b.length >= 75) {
					int length = b[nextIndex];
					if (length > 0) {
						// A declared length that runs past the payload marks the bundle invalid.
						// The whole message is then refused with sendByteQuiet, and no properties
						// are reported.
						if (b.length < 75 + length) {
							validBundle = false;
						} else {
							byte[] serialNumberByte = new byte[length];
							System.arraycopy(b, 75, serialNumberByte, 0,
									serialNumberByte.length);
							bundledSerialNumber = FrameBuilder.toHex(serialNumberByte);
						}
					}
					nextIndex += (1 + length);
				}

				if (b.length >= nextIndex + 1) {
					// The format ID byte is reported on its own and is also appended in hex to the
					// firmware string. For example, "8.3.a" with 0x0B becomes "8.3.a.0B".
					spuFormatID = FrameBuilder.byteToHex(b[nextIndex]);
					fw = fw + "."
							+ FrameBuilder.byteToHex(b[nextIndex]);
				}

				if (validBundle) {
					props.put("bootloaderVersion", boot);
					props.put("firmwareVersion", fw);
					props.put("isUsbConnected", String.valueOf(usb));
					props.put("isCharging", String.valueOf(charging));
					props.put("batteryLevel", voltageStr);
					props.put("hardwareVersion", hardwareVersion);

					props.put("pinKsn", pinKsn);
					props.put("trackKsn", trackKsn);
					props.put("emvKsn", emvKsn);
					props.put("uid", cardSerialNo);
					props.put("csn", bundledSerialNumber);

					props.put("formatID", spuFormatID);
					// These four keys are always empty in this branch; they are present so the map
					// carries the same keys every time.
					props.put("terminalSettingVersion", ""); //$NON-NLS-1$
					props.put("deviceSettingVersion", ""); //$NON-NLS-1$

					props.put("productID", "");
					props.put("vendorID", ""); 
					// saveState runs only for a valid bundle, so a refused bundle is not recorded
					// for the repeat check.
					saveState(theCommand);
					callback.notifyCardData(props);
				} else {
					callback.sendByteQuiet(theCommandByte);
				}

			} else if (theCommandByte == (byte) 0x0D) {
				saveState(theCommand);
				callback.notifyIdle();
			} else if (theCommandByte == (byte) 0x0F) {
				// readMultiPartString returns null until the final packet, so earlier packets
				// produce no notification. A result starting with FF61 is a wrapped message that
				// must pass an XOR check before it is unwrapped.
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					if (retVal.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						b = FrameBuilder.fromHex(retVal);
						// The XOR covers every byte except the first and the last, and the last
						// byte holds the expected value. For a 6-byte result, bytes 1–4 are
						// checked against byte 5.
						byte[] language = new byte[b.length - 2];
						
						System.arraycopy(b, 1, language, 0, language.length);
						int checksum = Checksum2.checksumXor(language);
						if (checksum == b[b.length - 1]) {
							// The whole decoded result, including the leading byte and checksum,
							// goes to EncryptedCardResponse, not just the checked slice.
							language = FrameBuilder.fromHex(retVal);
							EncryptedCardResponse encrypted = new EncryptedCardResponse(language);
							String messageText = (String) encrypted.parsed.get("finalMessage");
							callback.notifyStringK(messageText);
						} else {
							callback.notifyFailure(CommandError.CRC_ERROR,
									"");
						}
					} else {	
						callback.notifyStringK(retVal);
					}					
				}
				
			} else if (theCommandByte == (byte) 0x15) {
				// Same unwrapping as the 0x0F branch, but the text goes to onReturnBatchData.
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					if (retVal.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						b = FrameBuilder.fromHex(retVal);
					
						byte[] batch = new byte[b.length - 2];
						System.arraycopy(b, 1, batch, 0, batch.length);
						int checksum = Checksum2.checksumXor(batch);
						if (checksum == b[b.length - 1]) {
							batch = FrameBuilder.fromHex(retVal);							
							EncryptedCardResponse encrypted = new EncryptedCardResponse(batch);
							String messageText = (String) encrypted.parsed.get("finalMessage");
							callback.onReturnBatchData(messageText);
						} else {
							callback.notifyFailure(CommandError.CRC_ERROR,
									"");
						}
					} else {	
						callback.onReturnBatchData(retVal);
					}
					
				}
			} else if (theCommandByte == (byte) 0x17) {  
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyCardInfo(retVal);
				}
			} else if (theCommandByte == (byte) 0x19) {    
				// Reversal data: a wrapped FF61 result is cut down to its inner data after the XOR
				// check. Unwrapped results are passed through as they are.
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					if (retVal.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						b = FrameBuilder.fromHex(retVal);

						byte[] batch = new byte[b.length - 2];					
									
						System.arraycopy(b, 1, batch, 0, batch.length);
						int checksum = Checksum2.checksumXor(batch);
						if (checksum == b[b.length - 1]) {
							int subStart = 8;
							// Bytes 2–3 give the inner byte length; it is doubled to count hex
							// characters, and the inner data starts at hex offset 8, that is, byte
							// 4. Example: 0x00 0x05 gives substring(8, 18).
							int subSize = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
							subSize <<= 1;
							retVal = retVal.substring(subStart, subStart + subSize);
						} else {
							callback.notifyFailure(CommandError.CRC_ERROR,
									"");
							return;
						}
					} 					
					callback.onReturnReversalData(retVal);
				}
			} else if (theCommandByte == (byte) 0x11) {               
				// Values 0–13 and 20 map to transaction events. Value 14 reports INPUT_INVALID,
				// and any other value is refused quietly without saveState.
				int value = (int) (theCommand.getPayload()[0] & 0xFF);
				TransactionEvent retVal = null;
				if (value == 0) {
					retVal = TransactionEvent.APPROVED;
				} else if (value == 1) {
					retVal = TransactionEvent.TERMINATED;
				} else if (value == 2) {
					retVal = TransactionEvent.DECLINED;
				} else if (value == 3) {
					retVal = TransactionEvent.CANCEL;
				} else if (value == 4) {
					retVal = TransactionEvent.CAPK_FAIL;
				} else if (value == 5) {
					retVal = TransactionEvent.NOT_ICC;
				} else if (value == 6) {
					retVal = TransactionEvent.CARD_BLOCKED;
				} else if (value == 7) {
					retVal = TransactionEvent.DEVICE_ERROR;
				} else if (value == 8) {
					retVal = TransactionEvent.CARD_NOT_SUPPORTED;
				} else if (value == 9) {
					retVal = TransactionEvent.MISSING_MANDATORY_DATA;
				} else if (value == 10) {
					retVal = TransactionEvent.NO_EMV_APPS;
				} else if (value == 11) {
					retVal = TransactionEvent.INVALID_ICC_DATA;
				} else if (value == 12) {
					retVal = TransactionEvent.CONDITION_NOT_SATISFIED;
				} else if (value == 13) {
					retVal = TransactionEvent.APPLICATION_BLOCKED;
				} else if (value == 14) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.INPUT_INVALID,
							"");
					return;
				} else if (value == 20) {
					retVal = TransactionEvent.ICC_CARD_REMOVED;
				} else {
					callback.sendByteQuiet(theCommandByte);
					return;
				}

				// An empty table is passed with every transaction event.
				Hashtable transactionResult = new Hashtable();
				saveState(theCommand);
				callback.notifyTypedData(retVal,
						transactionResult);
			} else if (theCommandByte == (byte) 0x1B) {                
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyStringM(retVal);
				}
			} else if (theCommandByte == (byte) 0x1D) {                
				// The raw payload goes to the callback as hex, with no length or checksum check.
				String retVal = FrameBuilder.toHex(theCommand.getPayload());
				saveState(theCommand);
				callback.notifyStringL(retVal);
			} else if (theCommandByte == (byte) 0x81) {                
				saveState(theCommand);
				callback.notifyDone();
			} else if (theCommandByte == (byte) 0x21) {                
				// Values 0x01–0x1B and 0x1F map to prompts. Any other value, 0x1C–0x1E included,
				// is acknowledged through saveState, but no prompt is sent.
				byte value = theCommand.getPayload()[0];
				PromptEvent retVal = null;

				if (value == (byte) 0x01) {
					retVal = PromptEvent.AMOUNT;
				} else if (value == (byte) 0x02) {
					retVal = PromptEvent.AMOUNT_OK_OR_NOT;
				} else if (value == (byte) 0x03) {
					retVal = PromptEvent.APPROVED;
				} else if (value == (byte) 0x04) {
					retVal = PromptEvent.CALL_YOUR_BANK;
				} else if (value == (byte) 0x05) {
					retVal = PromptEvent.CANCEL_OR_ENTER;
				} else if (value == (byte) 0x06) {
					retVal = PromptEvent.CARD_ERROR;
				} else if (value == (byte) 0x07) {
					retVal = PromptEvent.DECLINED;
				} else if (value == (byte) 0x08) {
					retVal = PromptEvent.ENTER_AMOUNT;
				} else if (value == (byte) 0x09) {
					retVal = PromptEvent.ENTER_PIN;
				} else if (value == (byte) 0x0A) {
					retVal = PromptEvent.INCORRECT_PIN;
				} else if (value == (byte) 0x0B) {
					retVal = PromptEvent.INSERT_CARD;
				} else if (value == (byte) 0x0C) {
					retVal = PromptEvent.NOT_ACCEPTED;
				} else if (value == (byte) 0x0D) {
					retVal = PromptEvent.PIN_OK;
				} else if (value == (byte) 0x0E) {
					retVal = PromptEvent.PLEASE_WAIT;
				} else if (value == (byte) 0x0F) {
					retVal = PromptEvent.PROCESSING_ERROR;
				} else if (value == (byte) 0x10) {
					retVal = PromptEvent.REMOVE_CARD;
				} else if (value == (byte) 0x11) {
					retVal = PromptEvent.USE_CHIP_READER;
				} else if (value == (byte) 0x12) {
					retVal = PromptEvent.USE_MAG_STRIPE;
				} else if (value == (byte) 0x13) {
					retVal = PromptEvent.TRY_AGAIN;
				} else if (value == (byte) 0x14) {
					retVal = PromptEvent.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (value == (byte) 0x15) {
					retVal = PromptEvent.TRANSACTION_TERMINATED;
				} else if (value == (byte) 0x16) {
					retVal = PromptEvent.TRY_ANOTHER_INTERFACE;
				} else if (value == (byte) 0x17) {
					retVal = PromptEvent.ONLINE_REQUIRED;
				} else if (value == (byte) 0x18) {
					retVal = PromptEvent.PROCESSING;
				} else if (value == (byte) 0x19) {
					retVal = PromptEvent.WELCOME;
				} else if (value == (byte) 0x1A) {
					retVal = PromptEvent.PRESENT_ONLY_ONE_CARD;
				} else if (value == (byte) 0x1B) {
					retVal = PromptEvent.CAPK_LOADING_FAILED;
				} else if (value == (byte) 0x1F) {
					retVal = PromptEvent.LAST_PIN_TRY;
				} else {
					saveState(theCommand);
					return;
				}
				saveState(theCommand);
				callback.notifyPrompt(retVal);
			} else if (theCommandByte == (byte) 0x23) {                
				saveState(theCommand);
				callback.notifyCancel();
			} else if (theCommandByte == (byte) 0x25) {                
				saveState(theCommand);
				callback.notifyEnd();
			} else if (theCommandByte == (byte) 0x27) {                
				b = theCommand.getPayload();
				// A missing or empty payload is still acknowledged and is reported as a failed
				// result with empty fields.
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyDetailed(false, "",
							"", 0);
					return;
				
				}
				byte[] c = new byte[b.length - 1];
				System.arraycopy(b, 0, c, 0, c.length);
				// The checksum is the sum over every byte but the last, compared with the last
				// byte read unsigned.
				int calChecksum = Checksum2.checksumSum(c);
				int theChecksum = (int) (b[b.length - 1] & 0xFF);
				if (calChecksum != theChecksum) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
					return;
				
				}
				// Bytes 0–9 form the first field and bytes 10–11 a big-endian code. The rest, up
				// to but not including the checksum, forms the second field. Example: with a
				// 20-byte payload the second field is 7 bytes. A payload under 13 bytes throws,
				// and the catch below refuses it quietly.
				byte[] d = new byte[10];
				System.arraycopy(b, 0, d, 0, d.length);
				int cmd = ((int) (b[10] & 0xFF) << 8) | (int) (b[11] & 0xFF);
				byte[] e = new byte[b.length - 13];
				System.arraycopy(b, 12, e, 0, e.length);
				saveState(theCommand);
				callback.notifyDetailed(true,
						FrameBuilder.toHex(d), FrameBuilder.toHex(e), cmd);
			} else if (theCommandByte == (byte) 0x29) {   
				// The result is acknowledged before it is reported; 0x00 reports true and any
				// other byte false.
				byte value = theCommand.getPayload()[0];
				saveState(theCommand);
				if (value == 0x00) {

					callback.notifyFlagOnly(true);

				} else {

					callback.notifyFlagOnly(false);
				}
			} else if (theCommandByte == (byte) 0x77) {  
				b = theCommand.getPayload();
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyStatusText(""); 
					return;
				
				}
				byte[] c = new byte[b.length - 1];
				System.arraycopy(b, 0, c, 0, c.length);

				int calChecksum = Checksum2.checksumSum(c);
				int theChecksum = (int) (b[b.length - 1] & 0xFF);
				if (calChecksum != theChecksum) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
					return;
				}

				// Byte 1 gives the data length and the data starts at byte 2. Byte 0 chooses the
				// tag handler (0x21) or the batch handler (0x1B); any other value is reported as
				// an UNKNOWN failure after the acknowledgement.
				byte[] d = new byte[(int) (b[1] & 0xFF)];
				System.arraycopy(b, 2, d, 0, d.length);
				saveState(theCommand);
				if (b[0] == 0x21) {
					callback.onTagResponse(FrameBuilder.toHex(d));
				} else if (b[0] == 0x1B) {
					callback.onBatchResponse(FrameBuilder.toHex(d));
				} else {
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
				}
				return;
			} else if (theCommandByte == (byte) 0x79) { 
				b = theCommand.getPayload();
				if (b == null || b.length == 0) {
					saveState(theCommand);
					// The static CipherModeParts.isBusy flag selects which of two callbacks
					// receives the result, both here and for full payloads below.
					if (CipherModeParts.isBusy) {
						callback.notifyFlagMessage(false, ""); 
					
					} else {
						callback.notifyCodeInfo(false, "",
								0);
					}
					return;			

				}
				String retVal = readMultiPartString(theCommand);
			
				if (retVal != null) {
					// The reassembled hex is decoded and checked with the same sum checksum over
					// all bytes but the last. saveState already ran inside readMultiPartString, so
					// a checksum failure here is reported after the acknowledgement.
					byte[] d = FrameBuilder.fromHex(retVal);
					byte[] e = new byte[d.length - 1];
					System.arraycopy(d, 0, e, 0, e.length);
					int calChecksum = Checksum2.checksumSum(e);
					int theChecksum = (int) (d[d.length - 1] & 0xFF);
					if (calChecksum != theChecksum) {
						callback.notifyFailure(CommandError.UNKNOWN,
								"");
						return;
					}
					// Bytes 0–1 form a big-endian status code, and the data runs from byte 2 up
					// to, but not including, the checksum byte.
					int statusCode = (int) ((int) ((d[0] & 0xFF) << 8) | (int) (d[1] & 0xFF));
					byte[] f = new byte[d.length - 3];
					System.arraycopy(d, 2, f, 0, f.length);
					if (CipherModeParts.isBusy) {
						callback.notifyFlagMessage(true, FrameBuilder
								.toHex(f));
					} else {
						callback.notifyCodeInfo(true, FrameBuilder
								.toHex(f), statusCode);
					}
				}
			} else if (theCommandByte == (byte) 0x2D) {  
			
				b = theCommand.getPayload();
				// A missing or empty payload is acknowledged and reported as false; otherwise the
				// result arrives only once every packet has been reassembled.
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyModeMessage(false, "");
					return;	
				}
				
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyModeMessage(true, retVal);
				}
			} else if (theCommandByte == (byte) 0x37) { 
				
				b = theCommand.getPayload();
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyFlagCode(false, "", 0);
					return;
				}
				// Bytes 0–1 form a big-endian status code, so 0x00 0x01 gives 1. The remaining
				// bytes are passed as hex.
				int statusCode = (int) ((int) ((b[0] & 0xFF) << 8) | (int) (b[1] & 0xFF));
				byte[] c = new byte[b.length - 2];
				System.arraycopy(b, 2, c, 0, c.length);
				saveState(theCommand);
				callback.notifyFlagCode(true, FrameBuilder
						.toHex(c), statusCode);
			} else if (theCommandByte == (byte) 0x39) { 
				
				// The callback gets true only when byte 0 is 0x00.
				if (theCommand.getPayload()[0] == 0x00) {
					saveState(theCommand);
					callback.notifyFlagSimple(true);

				} else {
					saveState(theCommand);
					callback.notifyFlagSimple(false);
				}
			} else if (theCommandByte == (byte) 0x41) { 
				b = theCommand.getPayload();
				// Fixed layout: bytes 0–9 are the KSN and bytes 10–17 the second field, both
				// reported as hex. Shorter payloads throw and are refused quietly by the catch
				// below.
				byte[] ksnByte = new byte[10];
				System.arraycopy(b, 0, ksnByte, 0, ksnByte.length);
				byte[] epb = new byte[8];
				System.arraycopy(b, 10, epb, 0, epb.length);
				saveState(theCommand);
				Hashtable props = new Hashtable();
				props.put("epb", FrameBuilder.toHex(epb));
				props.put("ksn", FrameBuilder.toHex(ksnByte));
				callback.notifyDataOnly(props);
			} else if (theCommandByte == (byte) 0x43) { 
				b = theCommand.getPayload();
				// A one-byte payload is treated as a communication error. Longer payloads must
				// pass the sum checksum before reassembly.
				if (b.length == 1) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.COMM_ERROR,
						"");
					return;	
				}
				byte[] c = new byte[b.length - 1];
				System.arraycopy(b, 0, c, 0, c.length);
				int calChecksum = Checksum2.checksumSum(c);
				int theChecksum = (int) (b[b.length - 1] & 0xFF);
				if (calChecksum != theChecksum) {
					saveState(theCommand);
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
					return;
					
				}

				b = theCommand.getPayload();
				// d drops the checksum byte: d[0] is the total packet count, d[1] is this packet's
				// number, and the data starts at d[2].
				byte[] d = new byte[b.length - 1];
				System.arraycopy(b, 0, d, 0, d.length);

				int packets = (int) (d[0] & 0xFF);
				int packetNumber = (int) (d[1] & 0xFF);
				if (packetNumber == 1) {
					partBuffer.reset();
					partIndex = 0;
				}
				// An out-of-order packet is refused quietly and the retry task starts on its own
				// thread; partIndex and partBuffer are left as they are.
				if (partIndex + 1 != packetNumber) {
					callback.sendByteQuiet(theCommand.getCommand());
					// Retry in the background
					Thread t = new Thread(new ResponseRetryTask(CipherNameParts.this));
					t.start();
				} else {
					partBuffer.write(d, 2, d.length - 2);
					partIndex++;
					saveState(theCommand);
					if (packetNumber == packets) {
						String value = FrameBuilder.toHex(partBuffer
								.toByteArray());
						// The first 20 hex characters, that is, 10 bytes, of the reassembled data
						// are the KSN, and the rest is the encrypted data.
						String ksn = value.substring(0, 20);
						String encData = value.substring(20);
						Hashtable props = new Hashtable();
						props.put("ksn", ksn);
						props.put("encData", encData);
						callback.notifyFlagData(true, props);
					} else {
						// Retry in the background
						Thread t = new Thread(new ResponseRetryTask(CipherNameParts.this));
						t.start();
					}

				}
			} else if (theCommandByte == (byte) 0x45) { 
				
				b = theCommand.getPayload();
				String dataHex = "";
				// A missing or empty payload is reported as an empty string instead of failing.
				if (b != null && b.length > 0) {
					dataHex = FrameBuilder.toHex(b);
				}
				saveState(theCommand);
				callback.notifyTagResponse(dataHex);
			} else if (theCommandByte == (byte) 0x47) {
				// Values 0x00–0x03 map to result codes, and any other value is reported as an
				// UNKNOWN failure after the acknowledgement.
				byte value = theCommand.getPayload()[0];
				saveState(theCommand);
				if (value == 0x00) {
					callback.notifyCode(DataRecord.SUCCESS);
				} else if (value == 0x01) {
					callback.notifyCode(DataRecord.TAG_NOT_FOUND);
				} else if (value == 0x02) {
					callback.notifyCode(DataRecord.LENGTH_INCORRECT);
				} else if (value == 0x03) {
					callback.notifyCode(DataRecord.TLV_INCORRECT);
				} else {
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
					return;			
				}
			} else if (theCommandByte == (byte) 0x49) { 
				byte value = theCommand.getPayload()[0];
				// Only a 0x00 status carries data, which is the payload after byte 0.
				if (value == 0x00) {
					byte[] c = new byte[theCommand.getPayload().length - 1];
					System.arraycopy(theCommand.getPayload(), 1, c, 0, c.length);
					String retVal = FrameBuilder.toHex(c);
					saveState(theCommand);
					callback.notifyCodeMessage(DataRecord.SUCCESS,
							retVal);

				} else if (value == 0x01) {
					saveState(theCommand);
					callback.notifyCodeMessage(DataRecord.TAG_NOT_FOUND,
							"");
				} else if (value == 0x02) {
					saveState(theCommand);
					callback
							.notifyCodeMessage(DataRecord.TAG_INCORRECT,
									"");
				} else {
					saveState(theCommand);
					callback.notifyFailure(CommandError.UNKNOWN,
						"");
				}
			} else if (theCommandByte == (byte) 0x4B) { 
				
				// The payload is compared byte for byte with Settings.expectedKey, and the result
				// is stored through Settings.setAccepted. This branch calls neither saveState nor
				// the callback.
				if (bytesEqual(theCommand.getPayload(),
						Settings.expectedKey)) {
					Settings.setAccepted(true);
				} else {
					Settings.setAccepted(false);			
				}
			} else if (theCommandByte == (byte) 0x51) { 
				b = theCommand.getPayload();
				byte[] msvMacKeyId = new byte[3];
				// Flag bit 0x80 marks a packetized frame, whose three-byte key ID comes after two
				// header bytes at offset 2; otherwise it starts at offset 0. A payload too short
				// for the ID is refused quietly.
				boolean packetized = (theCommand.getFlags() & 0x80) == 0 ? false
						: true;
				if (packetized == false) {
					if (b.length >= 3) {
						System.arraycopy(b, 0, msvMacKeyId, 0, msvMacKeyId.length);
						callback.onKeyReceived(msvMacKeyId);
					} else {
						callback.sendByteQuiet(theCommandByte);
					}
				} else {
					if (b.length >= 5) {
						System.arraycopy(b, 2, msvMacKeyId, 0, msvMacKeyId.length);
						callback.onKeyReceived(msvMacKeyId);
					} else {
						callback.sendByteQuiet(theCommandByte);
					}
				}
			} else if (theCommandByte == (byte) 0x3B) { 
			
				b = theCommand.getPayload();
				// A payload of fewer than two bytes has no status code and is reported as
				// NO_RESPONSE.
				if (b == null || b.length == 0 || b.length == 1) {
					saveState(theCommand);
					callback.notifyAmountResult(ReadEvent.NO_RESPONSE,
					   "", 0);
					return;			
				}

				int statusCode = (int) ((int) ((b[0] & 0xFF) << 8) | (int) (b[1] & 0xFF));
				byte[] c = new byte[b.length - 2];
				System.arraycopy(b, 2, c, 0, c.length);
				saveState(theCommand);
				// A data byte 0x01 with status 1 means no response, and 0x02 with status 1 means
				// not yet powered on. Any other combination is reported as success with the hex
				// data and the status code.
				if (FrameBuilder.toHex(c).equals("01")
						&& statusCode == 1) {
					callback.notifyAmountResult(ReadEvent.NO_RESPONSE,
							"", 0);
				} else if (FrameBuilder.toHex(c).equals("02")
						&& statusCode == 1) {
					callback.notifyAmountResult(ReadEvent.NOT_YET_POWER_ON,
							"", 0);
				} else {
					String retVal = FrameBuilder.toHex(c);
					callback.notifyAmountResult(ReadEvent.SUCCESS,
							retVal, statusCode);
				}
			} else if (theCommandByte == (byte) 0x3D) { 
			
				// No path in this branch calls saveState. After a valid checksum, every status and
				// data combination results in notifyEmpty.
				b = theCommand.getPayload();
				if (b == null || b.length == 0 || b.length == 1) {
					callback
							.notifyEmpty();
					return;			
				}
				
				byte[] c = new byte[b.length - 1];
				System.arraycopy(b, 0, c, 0, c.length);
				int calChecksum = Checksum2.checksumSum(c);
				int theChecksum = (int) (b[b.length - 1] & 0xFF);

				if (calChecksum != theChecksum) {
					callback.notifyFailure(CommandError.UNKNOWN,
							"");
					return;
				}

				int statusCode = (int) ((int) ((c[0] & 0xFF) << 8) | (int) (c[1] & 0xFF));
				byte[] d = new byte[c.length - 2];
				System.arraycopy(c, 2, d, 0, d.length);
				
				if (FrameBuilder.toHex(d).equals("01")
						&& statusCode == 1) {
					callback
							.notifyEmpty();
				} else if (FrameBuilder.toHex(d).equals("02")
						&& statusCode == 1) {
					callback.notifyEmpty();
				} else {
					callback.notifyEmpty();
				}
			} else if (theCommandByte == (byte) 0x2B) { 
				b = theCommand.getPayload();
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyMap(null);
					return;		
				}
				Hashtable map = new Hashtable();
				// Fixed layout: three 10-byte KSNs at offsets 0, 10 and 20, then a 12-byte UID at
				// offset 30. A payload under 42 bytes throws and is refused quietly by the catch
				// below.
				byte[] pinKsnByte = new byte[10];
				byte[] trackKsnByte = new byte[10];
				byte[] emvKsnByte = new byte[10];
				byte[] uidByte = new byte[12];
				System.arraycopy(b, 0, pinKsnByte, 0, pinKsnByte.length);
				System.arraycopy(b, 10, trackKsnByte, 0, trackKsnByte.length);
				System.arraycopy(b, 20, emvKsnByte, 0, emvKsnByte.length);
				System.arraycopy(b, 30, uidByte, 0, uidByte.length);
				String pinKsn = FrameBuilder.toHex(pinKsnByte);
				String trackKsn = FrameBuilder.toHex(trackKsnByte);
				String emvKsn = FrameBuilder.toHex(emvKsnByte);

				if (pinKsn.startsWith("888888")
						&& (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
								|| trackKsn.startsWith("8003") || trackKsn.startsWith("8004")
								|| trackKsn.startsWith("8005") || trackKsn.startsWith("8006")
								|| trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
					pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
				}

				String cardSerialNo = "";
				// Bytes 42–51 give a default card serial number. When byte 52 is present, it is a
				// length prefix, and the serial that follows replaces the default if it fits
				// inside the payload.
				if (b.length >= 52) {
					byte[] cardSerialNoByte = new byte[10];
					System.arraycopy(b, 42, cardSerialNoByte, 0, cardSerialNoByte.length);
					cardSerialNo = FrameBuilder.toHex(cardSerialNoByte);
				}

				if (b.length >= 53) {
					int length = (int) b[52];
					if (b.length >= 53 + length) {
						byte[] cardSerialNoByte = new byte[length];
						System.arraycopy(b, 53, cardSerialNoByte, 0, cardSerialNoByte.length);
						cardSerialNo = FrameBuilder.toHex(cardSerialNoByte);
					}
				}

				map.put("pinKsn", pinKsn);
				map.put("trackKsn", trackKsn);
				map.put("emvKsn", emvKsn);
				map.put("uid", FrameBuilder.toHex(uidByte));
				map.put("csn", cardSerialNo);

				saveState(theCommand);
				callback.notifyMap(map);
			} 
			else if (theCommandByte == (byte) 0x4D) {  
				// Commands 0x4D, 0x95, 0x97 and 0x93 report their reassembled hex without
				// unwrapping or checksum checks.
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.onReturnBatchData(retVal);
				}
				
			} 
			else if (theCommandByte == (byte) 0x95) { 
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyStringK(retVal);
				}
			} 
			else if (theCommandByte == (byte) 0x97) {  
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyStringK(retVal);
				}
			} 
			else if (theCommandByte == (byte) 0x93) { 
				
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.onReturnBatchData(retVal);
				}
			
			} 

			else if (theCommandByte == (byte) 0x61) { 
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					// The reassembled data is parsed as TLV, and every record found, nested ones
					// included, is reported as a list.
					List parent = TlvParser.parse(retVal);
					List list = parseEmvRecords(parent);
					callback.notifyList(list);
				}
			} 
			else if (theCommandByte == (byte) 0x65) { 
				
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {

					List parent = TlvParser.parse(retVal);
					List list = parseEmvRecords(parent);
					// Only the first record is reported; when the TLV holds none, null is passed.
					if (list.size() > 0) {
						callback.notifyResult((RawEvent) list.get(0));
					} else {
						callback.notifyResult(null);
					}
				}
			} 
			else if (theCommandByte == (byte) 0x67) { 
				
				b = theCommand.getPayload();
				if (b == null || b.length == 0) {
					saveState(theCommand);
					callback.notifyText(""); 
					return;
				
				}
				String retVal = FrameBuilder.toHex(theCommand.getPayload());
				List parent = TlvParser.parse(retVal);
				// Only the DF824A value is used. A null detail is reported as an empty string.
				NodeObject obj = TlvParser.find(parent, "DF824A");
				String mlp = obj.detail; 
				if (mlp == null) {
					saveState(theCommand);
					callback.notifyText(""); 
					return;
				} 
				saveState(theCommand);
				callback.notifyText(mlp);
			} 
			else if (theCommandByte == (byte) 0x69) { 
				// The acknowledgement comes before the payload is read, so an empty payload is
				// acknowledged and then refused by the catch below.
				saveState(theCommand);
				byte value = theCommand.getPayload()[0];
				if (value == (byte) 0x00) {
					callback.notifyBoolean(true);
				
				} else {
					callback.notifyBoolean(false);
				}
			} 
			else if (theCommandByte == (byte) 0x6B) { 
			
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					List parent = TlvParser.parse(retVal);
					// The TLV is turned into a table of tag to value, built by parseTagMap.
					Hashtable map = parseTagMap(parent);
					callback.notifyTable(map);
				}
			} 
			else if (theCommandByte == (byte) 0x6D) { 
				String retVal = readMultiPartString(theCommand);
				if (retVal != null) {
					callback.notifyMessage(retVal);
				}
			} 
			else if (theCommandByte == (byte) 0x4E) { 
				// Reported immediately, without saveState and without reading the payload.
				callback.notifyAbort();
			} 
			else {
				// Any unlisted command hands its raw payload to a RawResponseTask on a new thread,
				// and this thread does not call saveState.
				final byte[] data = theCommand.getPayload();
				Thread t = new Thread(new RawResponseTask(CipherNameParts.this, data));
				t.start();
			}
		} catch (Exception ex) {
			// An exception thrown while decoding, such as an index past the end of a short
			// payload, is printed and the command is refused quietly. No other notification is
			// sent.
			ex.printStackTrace();
			callback.sendByteQuiet(theCommandByte);
		}

	}

	/**
	 * Returns an {@link ArrayList} containing the computed message data.
	 * 
	 * @param result the message data
	 * @return message data
	 */
	private List parseEmvRecords(List result) {
		// A node named FF8242 becomes one RawEvent whose fields come from its known child tags;
		// missing tags leave fields at their defaults. FF8241 nodes are containers whose children
		// are searched recursively, and other names are skipped.
		List records = new ArrayList();
		for (int i = 0; i < result.size(); ++i) {
			NodeObject node = (NodeObject) result.get(i);
			if (node.name.equalsIgnoreCase("FF8242")) {
				List list = node.children; 
				RawEvent record = new RawEvent();
				for (int j = 0; j < list.size(); ++j) {
					NodeObject child = (NodeObject) list.get(j);
					if (child.name.equalsIgnoreCase("DF824A")) {
						record.valueA = child.detail;
					} else if (child.name.equalsIgnoreCase("DF824B")) {
						record.valueB = child.detail;
					} else if (child.name.equalsIgnoreCase("DF824D")) {
						record.valueD = child.detail;
					} else if (child.name.equalsIgnoreCase("DF824E")) {
						record.valueE = child.detail;
					} else if (child.name.equalsIgnoreCase("DF824F")) {
						record.valueF = child.detail;
					} else if (child.name.equalsIgnoreCase("DF8250")) {
						record.valueG = child.detail;						
					} else if (child.name.equalsIgnoreCase("9F22")) {
						record.valueC = child.detail;
					}
				}
				records.add(record);
			} else if (node.name.equalsIgnoreCase("FF8241")) {
				List list = node.children;
				// Nested records are appended after the ones already found, so the list keeps the
				// order of the TLV data.
				records.addAll(parseEmvRecords(list));
			}
		}
		return records;
	}

	/**
	 * Returns a {@link Hashtable} containing the tag and value search results.
	 */
	private static Hashtable parseTagMap(List result) {
		// Each FF8240 node contributes one entry, with its DF24 child as key and its 9F06 child as
		// value. A missing child leaves an empty string, and a repeated key keeps the last value.
		Hashtable retVal = new Hashtable();
		for (int i = 0; i < result.size(); ++i) {
			NodeObject node = (NodeObject) result.get(i);
			if (node.name.equalsIgnoreCase("FF8240")) { //$NON-NLS-1$
				List list = node.children;
				String tag = ""; //$NON-NLS-1$
				String value = ""; //$NON-NLS-1$
				for (int j = 0; j < list.size(); ++j) {
					NodeObject child = (NodeObject) list.get(j);
					if (child.name.equalsIgnoreCase("DF24")) { //$NON-NLS-1$
						tag = child.detail;
					} else if (child.name.equalsIgnoreCase("9F06")) { //$NON-NLS-1$
						value = child.detail;
					}
				}
				retVal.put(tag, value);
			}
		}
		return retVal;
	}

	/**
	 * Forgets the last handled command and its payload.
	 */
	protected final void reset() {
		// Clears the record used by the repeat check, so the next flagged message is decoded even
		// if it matches the previous one.
		lastCommand = 0;
		lastData = null;
	}

	/**
	 * Returns the last handled command byte.
	 */
	protected final byte getLastCommand() {
		// Gives the command byte most recently recorded by saveState, or 0 after reset.
		return lastCommand;
	}

	/**
	 * Retains the incoming message details as the last command received and
	 * passes the command byte on to the callback.
	 * 
	 * @param command the message details
	 */
	private void saveState(DeviceCommand command) {
		// The state is stored before sendByte is called, so anything the callback triggers already
		// sees this message as the last one.
		lastCommand = command.getCommand();
		lastData = command.getPayload();
		callback.sendByte(lastCommand);
	}

	/**
	 * Collects a multi-packet payload. Returns the collected data as hex once
	 * the last packet has arrived, otherwise {@code null}.
	 */
	private String readMultiPartString(DeviceCommand command) {
		// Payload byte 0 is the total packet count and byte 1 this packet's number, and the data
		// starts at byte 2. Packet 1 clears partBuffer and restarts the count. Example: with three
		// packets, the first two return null and the third returns the hex of all three data parts
		// joined.
		String ret = null;
		byte[] b = command.getPayload();
		int packets = (int) (b[0] & 0xFF);
		int packetNumber = (int) (b[1] & 0xFF);
		if (packetNumber == 1) {
			partBuffer.reset();
			partIndex = 0;
		}
		// An out-of-order packet is refused quietly without saveState and leaves the buffer as it
		// was, so reassembly can resume only with the expected packet or a new packet 1.
		if (partIndex + 1 != packetNumber) {
			callback.sendByteQuiet(command.getCommand());
		} else {
			partBuffer.write(b, 2, b.length - 2);
			partIndex++;
			saveState(command);
			if (packetNumber == packets) {
				ret = FrameBuilder.toHex(partBuffer.toByteArray());
			}
		}
		return ret;
	}

	/**
	 * Two null arrays count as equal, and a null array never equals a non-null one. Otherwise the
	 * arrays must have the same length and the same bytes in every position.
	 */
	private static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == null && b == null) {
			return true;
		} else if (a == null && b != null) {
			return false;
		} else if (a != null && b == null) {
			return false;
		} else if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; ++i) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
}
