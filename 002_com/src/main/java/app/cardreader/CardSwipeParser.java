/*
 * Checks and decodes raw card-reader response frames. parseResponse picks a protocol by the first
 * byte, checks the frame length and its trailing checksum byte, and returns either the frame cut
 * to its expected length or a one-byte status (0xF0, 0xFF, 0xFE or 0xFD). toDecodeResult maps
 * those status bytes to DecodeResult values. fillFields reads fixed offsets of a cut frame into a
 * string map under the key constants below, and hasRequiredFields then checks that map for the
 * entries the frame's format needs. The expected order is parseResponse, then fillFields, then
 * hasRequiredFields with the same frame and map.
 */
package app.cardreader;

import java.util.HashMap;

final class CardSwipeParser {

	/**
	 * Returned only for a null input, so callers can tell "no input" apart from the one-byte
	 * status frames.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Map keys shared by fillFields, which writes them, and hasRequiredFields, which reads them;
	 * the two methods must agree on them.
	 */
	private static String FORMAT_ID_KEY = "formatID";
	private static String KSN_KEY = "ksn";
	private static String ENC_TRACKS_KEY = "encTracks";
	private static String ENC_TRACK1_KEY = "encTrack1";
	private static String ENC_TRACK2_KEY = "encTrack2";
	private static String TRACK1_LENGTH_KEY = "track1Length";
	private static String TRACK2_LENGTH_KEY = "track2Length";
	private static String MASKED_PAN_KEY = "maskedPAN";
	private static String EXPIRY_DATE_KEY = "expiryDate";
	private static String SERVICE_CODE_KEY = "serviceCode";
	private static String CARDHOLDER_NAME_KEY = "cardholderName";

	/**
	 * Tries each protocol from ProtocolCode.allCodes() in turn and returns the first frame whose
	 * first byte, length and checksum all match. If none matches, a one-byte status is returned:
	 * 0xF0 for a first byte of 0xF0, 0xFF for a first byte of 0xFF, then 0xFE if any candidate
	 * failed its checksum, else 0xFD.
	 */
	static byte[] parseResponse(byte[] cardSwipeBytes) {

		if (cardSwipeBytes == null) {
			return EMPTY_BYTES;
		}

		// Stays true once a candidate fails its checksum, because a later success returns at once.
		// For an empty array the loop is skipped, so the result is 0xFD.
		boolean hasCrcError = false;

		if (cardSwipeBytes.length > 0) {

			for (ProtocolCode protocolCode : ProtocolCode.allCodes()) {
				boolean success = false;

				// For COMMAND_GET_KSN the length comes from the frame itself, and it is -1 when
				// there are too few bytes to read it. A negative value rules the protocol out
				// here.
				int bytesExpected = getExpectedLength(protocolCode,cardSwipeBytes);
				if (bytesExpected >= 0) {
					// Masking with 0xFF reads the byte as unsigned, so a code above 0x7F still
					// compares equal; for example byte -16 becomes 240 (0xF0).
					boolean matchesFirstByte = (((cardSwipeBytes[0] & 0x000000FF) == protocolCode.getCode()));
					boolean hasEnough = (cardSwipeBytes.length >= bytesExpected);
					success = matchesFirstByte && hasEnough;
				}
				if (success) {
					// test crc byte
					int bytesExpectedForThisProtocol = getExpectedLength(protocolCode, cardSwipeBytes);
					if (getExpectedLength(protocolCode, cardSwipeBytes) >= 0 && getExpectedLength(protocolCode, cardSwipeBytes) <= cardSwipeBytes.length) {

						// The checksum runs over every byte before the last expected byte. Each
						// step XORs the running value with the next byte and looks the result up
						// in the table.
						byte crc = 0x00;
						for (int i = 0; i < bytesExpectedForThisProtocol - 1; i++) {
							crc = CRC8_CALCULATOR.TABLE[(crc ^ cardSwipeBytes[i]) & 0xFF];
						}

						// The last byte of the expected frame holds the checksum. Any bytes after
						// it are not checked and are dropped below.
						hasCrcError = !(crc == cardSwipeBytes[bytesExpectedForThisProtocol - 1]);
					} else {
						hasCrcError = true;

					}

					if (!hasCrcError) {
						// first byte which should be in our case matches the protocol code
						// we cut off the remaining bytes
						byte[] result = new byte[getExpectedLength(protocolCode,cardSwipeBytes)];
						System.arraycopy(cardSwipeBytes, 0, result, 0, result.length);
						return result;
					}
				}
			}

			// Reached only when no protocol accepted the frame, so a status byte of 0xF0 or 0xFF
			// from the reader passes through unchanged.
			if (CardSwipeParser.isCancelled(cardSwipeBytes)) {
				byte[] result = new byte[1];
				result[0] = (byte) 0xF0;
				return result;
			} else if (CardSwipeParser.isSwipeFail(cardSwipeBytes)) {
				byte[] result = new byte[1];
				result[0] = (byte) 0xFF;
				return result;
			}
		}

		// A frame that matched a protocol but failed its checksum is reported as 0xFE. Anything
		// else that is left, including empty input, is reported as 0xFD.
		if (hasCrcError) {
			byte[] result = new byte[1];
			result[0] = (byte) 0xFE;
			return result;
		}

		byte[] result = new byte[1];
		result[0] = (byte) 0xFD;
		return result;

	}



	/**
	 * Fills in the parts of the map, which are available
	 */
	static void fillFields(byte[] data, HashMap map) {
		// Adding 0x100 before the hex conversion forces three digits, and the leading one is then
		// dropped. For example, 0x06 gives "106" and then "06", which is mapped to "36" below. The
		// digits are lower-case hex, so 0x2F gives "2f".
		String formatNum = new String(Integer.toString((data[0] & 0x000000FF) + 0x100, 16).substring(1));
		if (formatNum.equalsIgnoreCase("06")) {
			formatNum = "36";
		} else if (formatNum.equalsIgnoreCase("08")) {
			formatNum ="38";
		}
		map.put(FORMAT_ID_KEY, formatNum);
		map.put(KSN_KEY, getKsn(data));
		map.put(TRACK1_LENGTH_KEY, Integer.toString(getTrack1Length(data)));
		map.put(TRACK2_LENGTH_KEY, Integer.toString(getTrack2Length(data)));
		map.put(MASKED_PAN_KEY, getMaskedPan(data));
		String expiryDate = null;
		// Only these formats carry an expiry date. For every other format the key is still
		// written, with a null value.
		if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_6.code 	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_8.code 	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_31.code 	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_32.code 	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_36.code 	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_38.code	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code	||
				(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
			// Nine bytes are needed so that data[8] exists.
			if ((1 + 8) > data.length) {
				expiryDate = null;
			} else {
				expiryDate = new String();
				// The digits come from the high and low nibbles of data[8], then of data[7]. For
				// example, data[7]=0x34 and data[8]=0x12 give "1234".
				expiryDate = expiryDate + (char) ((((data[8] & 0x000000f0) >> 4) + (int) '0'));
				expiryDate = expiryDate + (char) ((((data[8] & 0x0000000f)) + (int) '0'));
				expiryDate = expiryDate + (char) ((((data[7] & 0x000000f0) >> 4) + (int) '0'));
				expiryDate = expiryDate + (char) ((((data[7] & 0x0000000f)) + (int) '0'));
			}

		}
		map.put(EXPIRY_DATE_KEY, expiryDate);
		map.put(CARDHOLDER_NAME_KEY, getCardholderName(data));
		// Format 49 stores its two tracks separately under their own keys. The other formats use
		// one combined key.
		if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code) {
			// A track length of 255 gives null. Otherwise the length is rounded up to a multiple
			// of 8: 37 gives (37+7)/8 = 5, shifted left by 3 = 40 bytes, read from offset 47.
			// Track 2 uses offset 127 the same way. extractHex returns null if the frame is too
			// short.
			map.put(ENC_TRACK1_KEY, (((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code) && (getTrack1Length(data) != 255)) ? extractHex(data, 47, ((getTrack1Length(data) + 7) / 8) << 3) : null);
			map.put(ENC_TRACK2_KEY, (((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code) && (getTrack2Length(data) != 255)) ? extractHex(data, 127, ((getTrack2Length(data) + 7) / 8) << 3) : null);
		} else {
			String encTracksValue = null;
			if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_6.code 	||
					(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_8.code 	||
					(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_32.code 	||
					(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_36.code 	||
					(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_38.code 	||
					(data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
				// These formats use a fixed 120-byte block at offset 47, so the frame needs at
				// least 167 bytes.
				encTracksValue = extractHex(data, 47, 120);
			} else if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_31.code ) {
				encTracksValue = extractHex(data, 47, 128);
			} else if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_45.code ) {
				// Format 45 places its block at offset 13 rather than 47, matching its shorter
				// header (KSN at 1, track lengths at 11 and 12).
				encTracksValue = extractHex(data, 13, 128);
			}
			map.put(ENC_TRACKS_KEY, encTracksValue);
		}
		// The service-code key is written only for format 52. For every other format it is absent,
		// which hasRequiredFields reads as null.
		if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code) {
			String serviceCodeValue = null;
			if ((data[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
				// The frame needs 169 bytes so that data[168] exists.
				if ((169) > data.length) {
					serviceCodeValue = null;
				} else {
					serviceCodeValue = new String();
					// The three digits are the two nibbles of data[167] and the high nibble of
					// data[168]. For example, 0x20 and 0x1F give "201".
					serviceCodeValue = serviceCodeValue + (char) ((((data[167] & 0x000000f0) >> 4) + (int) '0'));
					serviceCodeValue = serviceCodeValue + (char) ((((data[167] & 0x0000000f)) + (int) '0'));
					serviceCodeValue = serviceCodeValue + (char) ((((data[168] & 0x000000f0) >> 4) + (int) '0'));
				}
			}
			map.put(SERVICE_CODE_KEY, serviceCodeValue);
		}
	}

	/**
	 * Returns true only when the map holds every entry that the frame's format needs. Any first
	 * byte not listed here gives false. resp must be non-empty, because resp[0] is read.
	 */
	static boolean hasRequiredFields(byte[] resp, HashMap map) {
		String ksn = (String) map.get(KSN_KEY);
		String encTracks = (String) map.get(ENC_TRACKS_KEY);
		String encTrack1 = (String) map.get(ENC_TRACK1_KEY);
		String encTrack2 = (String) map.get(ENC_TRACK2_KEY);
		String maskedPAN = (String) map.get(MASKED_PAN_KEY);
		String expiryDate = (String) map.get(EXPIRY_DATE_KEY);
		String serviceCode = (String) map.get(SERVICE_CODE_KEY);
		String cardholderName = (String) map.get(CARDHOLDER_NAME_KEY);
		// These formats need the KSN, the combined tracks, the masked PAN, the expiry date and the
		// cardholder name.
		if ((resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_6.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_8.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_31.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_32.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_36.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_37.code 	||
				(resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_38.code ) {
			if (ksn == null || encTracks == null || maskedPAN == null ||
					expiryDate == null || cardholderName == null) {
				return false;
			}
		} else if ((resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_45.code ) {
			if (ksn == null || encTracks == null) {
				return false;
			}
		} else if ((resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code ) {
			if (ksn == null || encTrack1 == null || encTrack2 == null ||
					maskedPAN == null || expiryDate == null || cardholderName == null) {
				return false;
			}
		} else if ((resp[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
			if (ksn == null || encTracks == null || maskedPAN == null ||
					expiryDate == null || cardholderName == null || serviceCode == null) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the number of bytes a frame of this protocol should have. For COMMAND_GET_KSN this
	 * is read from byte 1, and for every other protocol it comes from the protocol's own length.
	 */
	private static int getExpectedLength(ProtocolCode protocol, byte[] data) {
		if (protocol.code == ProtocolCode.COMMAND_GET_KSN.code) {
			if (data.length > 2) {
				// The second byte is read as an unsigned byte, so the expected length is always
				// at least 3; lengths beyond the buffer fail the length check.
				return (data[1] & 0x000000FF) + 3;
			} else {
				// cannot determine expected length --> return -1 as a safe guard
				return -1;
			}
		} else {
			// A fixed length from ProtocolCode that does not depend on the data.
			return protocol.getLength();
		}

	}

	/**
	 * Only the first byte is checked. The array must be non-empty.
	 */
	static boolean isCancelled(byte[] resp) {
		if ((resp[0] & 0x000000ff) == 0xF0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSwipeFail(byte[] resp) {
		if ((resp[0] & 0x000000ff) == 0xFF) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a status byte from parseResponse to a DecodeResult: 0xFF gives swipe fail, 0xFE gives
	 * CRC error, 0xFD gives comm error, and any other first byte, 0xF0 included, gives unknown.
	 * The array must be non-empty.
	 */
	static DecodeResult toDecodeResult(byte[] responseBytes) {
		if (isSwipeFail(responseBytes)) {
			return DecodeResult.DECODE_SWIPE_FAIL;
		}

		boolean crcError = false;
		if ((responseBytes[0] & 0x000000FF) == 0xFE) {
			crcError = true;
		}

		boolean commError = false;
		if ((responseBytes[0] & 0x000000FF) == 0xFD) {
			commError = true;
		}

		if (crcError) {
			return DecodeResult.DECODE_CRC_ERROR;
		} else if (commError) {
			return DecodeResult.DECODE_COMM_ERROR;
		} else {
			return DecodeResult.DECODE_UNKNOWN_ERROR;
		}
	}



	/**
	 * Returns the KSN as lower-case hex, or null for an unknown format or a frame too short to
	 * hold it.
	 */
	static String getKsn(byte[] responseBytes) {
		int location = -1;
		int ksnLength = -1;
		if ((responseBytes[0] & 0x000000ff) == ProtocolCode.COMMAND_GET_KSN.code) {
			location = 2;
			// A length byte of 16 is read as 8 bytes. Any other value is used as given: with 10,
			// bytes 2 to 11 are read.
			ksnLength = (responseBytes[1] & 0x000000FF) == 16 ? 8 : (responseBytes[1] & 0x000000FF);

		} else if ((responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_6.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_8.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_31.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_32.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_36.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_38.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_49.code 	||
				(responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_52.code ) {
			// Format ID is 6, 8, 31, 32, 36, 38, 49, or 52
			location = 35;
			// The ten bytes at offsets 35 to 44, so the frame needs at least 45 bytes.
			ksnLength = 10;
		} else if ((responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_45.code ) {
			// Format ID is 45
			location = 1;
			ksnLength = 10;
		} else {
			return null;
		}
		// The check ensures that every index read below lies inside the array. Otherwise null is
		// returned rather than part of a KSN.
		if ((location + ksnLength) > responseBytes.length) {
			return null;
		} else {
			byte[] ksnBytes = new byte[ksnLength];
			for (int i = location; i < location + ksnLength; i++) {
				ksnBytes[i-location] = responseBytes[i];
			}
			return toHexString(ksnBytes);
		}
	}



	/**
	 * Returns extractLength bytes starting at start as hex, or null if they run past the end of
	 * the array.
	 */
	private static String extractHex(byte[] response, int start, int extractLength) {
		if ((start + extractLength) > response.length) {
			return null;
		} else {
			byte[] newResponse = new byte[extractLength];
			for (int i = start; i < start + extractLength; i++) {
				newResponse[i - start] = response[i];
			}
			return toHexString(newResponse);
		}
	}



	/**
	 * Reads the unsigned length byte at offset 45, or at offset 11 for format 45. It returns 0 for
	 * other formats or short frames, so a caller cannot tell "unavailable" apart from a real zero.
	 */
	private static int getTrack1Length(byte[] responseBytes) {
		int length = (0);
		if ((responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_6.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_8.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_31.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_32.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_36.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_38.code	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
			// Format ID is 6, 8, 31, 32, 36, 38, 49, or 52
			length = (45);
		} else if ((responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_45.code ) {
			// Format ID is 45
			length = (11);
		} else {
			return 0;
		}
		// The frame needs length+1 bytes so that the index length is in range; for example, offset
		// 45 needs 46 bytes.
		if ((length + 1) > responseBytes.length) {
			return 0;
		} else {
			return responseBytes[length] & 0xff;
		}
	}



	/**
	 * Same as getTrack1Length but reads the byte one place later: offset 46, or 12 for format 45.
	 */
	private static int getTrack2Length(byte[] responseBytes) {
	    int length = (0);

		if ((responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_6.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_8.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_31.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_32.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_36.code 	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_38.code	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_49.code	||
				(responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_52.code ) {
		    // Format ID is 6, 8, 31, 32, 36, 38, 49, or 52
			length = (46);
		} else if ((responseBytes[0] & 0x000000ff) == ProtocolCode.FORMAT_ID_45.code ) {
		    // Format ID is 45
			length = (12);
		} else {
			return 0;
		}
		if ((length + 1) > responseBytes.length) {
			return 0;
		} else {
			return responseBytes[length] & 0xff;
		}
	}



	/**
	 * Builds the PAN text from the first six digits (bytes 2 to 4), a run of 'X' characters, and
	 * the last four digits (bytes 5 and 6).
	 */
	private static String getMaskedPan(byte[] responseBytes) {
		if (!((responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_6.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_8.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_31.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_32.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_36.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_38.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_49.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_52.code)) {
			return null;
		} else {
			// Both tests together require at least 7 bytes, so that bytes 2 to 6 exist.
			if ((2 + 3) <= responseBytes.length && (2 + 5) <= responseBytes.length) {
				String maskedPANValue = new String();
				// Byte 1 gives the full digit count. Taking away the 6 leading and 4 trailing
				// digits leaves the number of X's. With 16 that is 6, so the result has 16
				// characters. If byte 1 is below 10 the count is negative, the loop does not run,
				// and only the 10 shown digits remain.
				int trueMaskedPanLength = (responseBytes[1] & 0x000000FF) - 6;
				int numFinalDisplayed = 4;
				trueMaskedPanLength -= numFinalDisplayed;
				for (int i = 0; i < 3; i++) {
					maskedPANValue = maskedPANValue + (char) ((((responseBytes[i + 2] & 0x000000F0) >> 4) + (int) '0'));
					maskedPANValue = maskedPANValue + (char) ((((responseBytes[i + 2] & 0x0000000f)) + (int) '0'));
				}
				for (int i = 0; i < trueMaskedPanLength; i++) {
					maskedPANValue = maskedPANValue + 'X';
				}
				// numFinalDisplayed >> 1 is 2 bytes, each giving two digits from its nibbles.
				for (int i = 0; i < (numFinalDisplayed >> 1); i++) {
					maskedPANValue = maskedPANValue + (char) ((((responseBytes[i + 5] & 0x000000f0) >> 4) + (int) '0'));
					maskedPANValue = maskedPANValue + (char) ((((responseBytes[i + 5] & 0x0000000f)) + (int) '0'));
				}
				return maskedPANValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Reads a 26-byte name field at offsets 9 to 34 and cuts it at the first '^'. It returns null
	 * for formats without a name or for frames shorter than 35 bytes.
	 */
	private static String getCardholderName(byte[] responseBytes) {
		if (!((responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_6.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_8.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_31.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_32.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_36.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_38.code
                || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_49.code || (responseBytes[0] & 0x000000FF) == ProtocolCode.FORMAT_ID_52.code)) {
			return null;
		} else {
			if ((17 + 18) > responseBytes.length) {
				return null;
			} else {
				String cardholderNameValue = new String();
				int trueCardholderNameLength = 26;
				int numToSkip = 9;
				for (int i = 0; i < trueCardholderNameLength; i++) {
					// Each byte is cast straight to a char with no charset, so bytes above 0x7F
					// become chars outside the ASCII range.
					cardholderNameValue = cardholderNameValue + (char)responseBytes[i + numToSkip];
				}
				// Without a '^', all 26 characters are kept, including any padding.
				int breakPos = cardholderNameValue.indexOf("^");
				if(breakPos != -1){
					cardholderNameValue = cardholderNameValue.substring(0,breakPos);
				}
				return cardholderNameValue;
			}
		}
	}

	/**
	 * Two lower-case hex digits per byte, using the same +0x100 trick as fillFields. For example,
	 * the bytes 0x0A and 0xFF give "0aff".
	 */
	private static String toHexString(byte bytes[]) {
		if (bytes != null) {
			StringBuilder sb = new StringBuilder(bytes.length);
			for (byte b : bytes) {
				sb.append(Integer.toString((b & 0x000000FF) + 0x100, 16).substring(1));
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Holds the 256-entry lookup table used by the checksum loop in parseResponse. Each lookup is
	 * indexed by the running value XOR the next byte, masked to 0 to 255.
	 */
	private static class CRC8_CALCULATOR {

		/**
		 * Filled once by the static block below, when the class is first used.
		 */
		private static final byte[] TABLE = new byte[256];

		static {
			byte[] BYTE_TO_CRC_TABLE = new byte[] { //
					0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, //
					0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D, //
					0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, //
					0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D, //
					(byte) 0xE0, (byte) 0xE7, (byte) 0xEE, (byte) 0xE9, (byte) 0xFC, (byte) 0xFB, (byte) 0xF2, (byte) 0xF5, //
					(byte) 0xD8, (byte) 0xDF, (byte) 0xD6, (byte) 0xD1, (byte) 0xC4, (byte) 0xC3, (byte) 0xCA, (byte) 0xCD, //
					(byte) 0x90, (byte) 0x97, (byte) 0x9E, (byte) 0x99, (byte) 0x8C, (byte) 0x8B, (byte) 0x82, (byte) 0x85, //
					(byte) 0xA8, (byte) 0xAF, (byte) 0xA6, (byte) 0xA1, (byte) 0xB4, (byte) 0xB3, (byte) 0xBA, (byte) 0xBD, //
					(byte) 0xC7, (byte) 0xC0, (byte) 0xC9, (byte) 0xCE, (byte) 0xDB, (byte) 0xDC, (byte) 0xD5, (byte) 0xD2, //
					(byte) 0xFF, (byte) 0xF8, (byte) 0xF1, (byte) 0xF6, (byte) 0xE3, (byte) 0xE4, (byte) 0xED, (byte) 0xEA, //
					(byte) 0xB7, (byte) 0xB0, (byte) 0xB9, (byte) 0xBE, (byte) 0xAB, (byte) 0xAC, (byte) 0xA5, (byte) 0xA2, //
					(byte) 0x8F, (byte) 0x88, (byte) 0x81, (byte) 0x86, (byte) 0x93, (byte) 0x94, (byte) 0x9D, (byte) 0x9A, //
					0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, //
					0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A, //
					0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, //
					0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A, //
					(byte) 0x89, (byte) 0x8E, (byte) 0x87, (byte) 0x80, (byte) 0x95, (byte) 0x92, (byte) 0x9B, (byte) 0x9C, //
					(byte) 0xB1, (byte) 0xB6, (byte) 0xBF, (byte) 0xB8, (byte) 0xAD, (byte) 0xAA, (byte) 0xA3, (byte) 0xA4, //
					(byte) 0xF9, (byte) 0xFE, (byte) 0xF7, (byte) 0xF0, (byte) 0xE5, (byte) 0xE2, (byte) 0xEB, (byte) 0xEC, //
					(byte) 0xC1, (byte) 0xC6, (byte) 0xCF, (byte) 0xC8, (byte) 0xDD, (byte) 0xDA, (byte) 0xD3, (byte) 0xD4, //
					0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, //
					0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44, //
					0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, //
					0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34, //
					0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, //
					0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63, //
					0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, //
					0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13, //
					(byte) 0xAE, (byte) 0xA9, (byte) 0xA0, (byte) 0xA7, (byte) 0xB2, (byte) 0xB5, (byte) 0xBC, (byte) 0xBB, //
					(byte) 0x96, (byte) 0x91, (byte) 0x98, (byte) 0x9F, (byte) 0x8A, (byte) 0x8D, (byte) 0x84, (byte) 0x83, //
					(byte) 0xDE, (byte) 0xD9, (byte) 0xD0, (byte) 0xD7, (byte) 0xC2, (byte) 0xC5, (byte) 0xCC, (byte) 0xCB, //
					(byte) 0xE6, (byte) 0xE1, (byte) 0xE8, (byte) 0xEF, (byte) 0xFA, (byte) 0xFD, (byte) 0xF4, (byte) 0xF3 };
			// The entries are copied one by one into TABLE. The literal must have exactly 256
			// entries, or this loop fails during class initialization.
			for (int i = 0; i < 256; i++) {
				TABLE[i] = BYTE_TO_CRC_TABLE[i];
			}
		}

	}


}
