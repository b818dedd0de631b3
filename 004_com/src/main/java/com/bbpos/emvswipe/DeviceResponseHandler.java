/*
 * Decodes response frames from a card-reading device and turns each one into a call on a
 * DeviceCallback, chosen in handleResponse by the frame's command byte. Most branches slice fixed
 * byte offsets out of the payload, check a trailing checksum or CRC, and hex-encode fields before
 * passing them on. Responses that span several packets are rebuilt through shared state: a byte
 * buffer and a part counter used by readMultiPartText and the encrypted-data branch, plus a string
 * list for text messages. saveLastFrame keeps the last accepted command and data so that a flagged
 * repeat of that frame is only acknowledged, and reset clears that record. Two helpers turn TLV
 * node lists into AidInfo lists or tag maps.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

final class DeviceResponseHandler {

	// Battery voltage thresholds; the index of the highest threshold below the measured voltage is the percentage
	private static final double[] BATTERY_VOLTAGES = new double[]{3.397d, 3.442d, 3.475d, 3.5d, 3.518d, 3.534d, 3.546d, 3.555d, 3.565d, 3.573d, 3.579d, 3.584d, 3.588d, 3.596d, 3.601d, 3.605d, 3.609d, 3.613d, 3.618d, 3.621d, 3.626d, 3.629d, 3.634d, 3.637d, 3.641d, 3.644d, 3.648d, 3.651d, 3.654d, 3.657d, 3.661d, 3.663d, 3.665d, 3.669d, 3.672d, 3.675d, 3.678d, 3.681d, 3.684d, 3.688d, 3.692d, 3.695d, 3.698d, 3.702d, 3.706d, 3.71d, 3.714d, 3.717d, 3.721d, 3.726d, 3.73d, 3.734d, 3.738d, 3.743d, 3.748d, 3.753d, 3.758d, 3.763d, 3.768d, 3.773d, 3.778d, 3.784d, 3.787d, 3.795d, 3.801d, 3.806d, 3.812d, 3.819d, 3.823d, 3.83d, 3.837d, 3.843d, 3.85d, 3.856d, 3.862d, 3.869d, 3.877d, 3.884d, 3.889d, 3.899d, 3.907d, 3.914d, 3.922d, 3.932d, 3.94d, 3.948d, 3.955d, 3.966d, 3.975d, 3.982d, 3.993d, 4.002d, 4.011d, 4.022d, 4.033d, 4.043d, 4.054d, 4.066d, 4.077d, 4.092d, 4.11d};
	protected static final byte[] header = {-21, -79, 31, -111};
	protected static final byte[] cipherTransform = {68, 69, 83, 101, 100, 101, 47, 69};
	/**
	 * Receives every decoded result, error and frame acknowledgement; set once by the constructor.
	 */
	DeviceCallback callback;
	/**
	 * Reassembly buffer for multi-part binary responses. readMultiPartText and the command-67
	 * branch both write here, so a first packet arriving on either path clears what the other had
	 * collected.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Command byte of the last frame passed to saveLastFrame. Together with lastData, it is what
	 * the repeat check at the top of handleResponse compares against.
	 */
	private byte lastCommand;
	private byte[] lastData;
	/**
	 * Text parts of a command-7 message list; created only when packet 1 arrives.
	 */
	private ArrayList messagesList;
	/**
	 * Number of packets accepted so far in the current multi-part response, so the next valid
	 * packet must carry order partIndex + 1. The message-list, buffer and encrypted-data paths all
	 * share this counter.
	 */
	private int partIndex = 0;

	protected DeviceResponseHandler(DeviceCallback deviceCallback) {
		this.callback = deviceCallback;
	}

	/**
	 * Walks the TLV nodes depth-first. Each FF8242 node becomes one AidInfo filled from its known
	 * child tags, each FF8241 node is a container whose children are parsed recursively and
	 * appended in place, and any other tag is skipped. Children with unknown tags are ignored, and
	 * a repeated child tag overwrites the earlier value. An empty list gives an empty result.
	 */
	private List parseCardApps(List nodeList) {
		ArrayList cardApps = new ArrayList();
		int size = nodeList.size();
		int i = 0;
		while (i < size) {
			TlvNode tlvNode = (TlvNode) nodeList.get(i);
			if (tlvNode.tag.equalsIgnoreCase("FF8242")) {
				List subNodes = tlvNode.children;
				AidInfo aidInfo = new AidInfo();
				int size2 = subNodes.size();
				int i2 = 0;
				while (true) {
					int j = i2;
					if (j >= size2) {
						break;
					}
					TlvNode child = (TlvNode) subNodes.get(j);
					// Tag comparison ignores case, so upper- or lower-case hex tags both match.
					if (child.tag.equalsIgnoreCase("DF824A")) {
						aidInfo.df824a = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824B")) {
						aidInfo.df824b = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824D")) {
						aidInfo.df824d = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824E")) {
						aidInfo.df824e = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824F")) {
						aidInfo.df824f = child.value;
					} else if (child.tag.equalsIgnoreCase("DF8250")) {
						aidInfo.df8250 = child.value;
					} else if (child.tag.equalsIgnoreCase("9F22")) {
						aidInfo.keyIndex = child.value;
					}
					i2 = j + 1;
				}
				// Added even when no child matched, leaving every field at its default.
				cardApps.add(aidInfo);
			} else if (tlvNode.tag.equalsIgnoreCase("FF8241")) {
				// Nested entries keep their order, so the result follows the order of FF8242 nodes
				// in the tree.
				cardApps.addAll(parseCardApps(tlvNode.children));
			}
			i++;
		}
		return cardApps;
	}

	/**
	 * Builds a map from top-level FF8240 entries, using the DF24 child as key and the 9F06 child
	 * as value; other tags are skipped and deeper levels are not searched. A missing child leaves
	 * its side as an empty string, and a later entry with the same key replaces the earlier one.
	 */
	private static Hashtable parseTagMap(List list) {
		int i = 0;
		Hashtable hashtable = new Hashtable();
		int size = list.size();
		while (i < size) {
			TlvNode tlvNode = (TlvNode) list.get(i);
			if (tlvNode.tag.equalsIgnoreCase("FF8240")) {
				List subNodes = tlvNode.children;
				int size2 = subNodes.size();
				String tagName = "";
				String tagValue = "";
				int j = 0;
				while (j < size2) {
					TlvNode child = (TlvNode) subNodes.get(j);
					if (child.tag.equalsIgnoreCase("DF24")) {
						tagName = child.value;
					} else if (child.tag.equalsIgnoreCase("9F06")) {
						tagValue = child.value;
					}
					j++;
				}
				// Hashtable.put throws NullPointerException on a null key or value; that exception
				// reaches the catch in handleResponse.
				hashtable.put(tagName, tagValue);
			}
			i++;
		}
		return hashtable;
	}

	/**
	 * Entry point for each decoded frame. It is synchronized on this instance, so the shared
	 * reassembly state and the last-frame record change one frame at a time. Most branches call
	 * saveLastFrame before their specific callback so the frame is acknowledged first; branches
	 * that report an invalid response, or that only partly handle a frame, leave the previous
	 * record in place.
	 */
	protected final synchronized void handleResponse(DeviceCommand command) {
		byte cmd = command.getCommand();
		// A repeated frame is only acknowledged again
		if (command.getFlags() != 0 && cmd == this.lastCommand && bytesEqual(command.getData(), this.lastData)) {
			saveLastFrame(command);
			return;
		}
		// Any exception in a branch is caught below and reported as an invalid response for this
		// command. An example is ArrayIndexOutOfBoundsException from a payload shorter than the
		// offsets it reads.
		try {
			// Swipe or card-detect status sits in the first data byte. Codes 4, 7 and 8, and code
			// 9 with extra bytes, pass the bytes after the status to TrackData for decoding. A
			// code outside 0 to 10 produces no callback and leaves the frame unrecorded.
			if (cmd == 123) {
				byte result = command.getData()[0];
				if (result == 0) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.NONE);
				} else if (result == 1) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.ICC);
				} else if (result == 2) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.NOT_ICC);
				} else if (result == 3) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.BAD_SWIPE);
				} else if (result == 4) {
					// Drops the status byte, so a 30-byte frame gives 29 track bytes.
					byte[] temp = command.getData();
					byte[] data = new byte[(temp.length - 1)];
					System.arraycopy(temp, 1, data, 0, data.length);
					TrackData instance = new TrackData(this, data, (byte) 0);
					saveLastFrame(command);
					this.callback.onSwipeResult(SwipeStatus.MCR, instance.decode());
				} else if (result == 5) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.MAG_HEAD_FAIL);
				} else if (result == 6) {
					saveLastFrame(command);
					this.callback.onSwipeStatus(SwipeStatus.NO_RESPONSE);
				} else if (result == 7) {
					byte[] data2 = command.getData();
					byte[] data = new byte[(data2.length - 1)];
					System.arraycopy(data2, 1, data, 0, data.length);
					TrackData trackData = new TrackData(this, data, (byte) 0);
					saveLastFrame(command);
					this.callback.onSwipeResult(SwipeStatus.TRACK2_ONLY, trackData.decode());
				} else if (result == 8) {
					byte[] temp = command.getData();
					byte[] data = new byte[(temp.length - 1)];
					System.arraycopy(temp, 1, data, 0, data.length);
					TrackData trackData = new TrackData(this, data, (byte) 0);
					saveLastFrame(command);
					this.callback.onSwipeResult(SwipeStatus.NFC_TRACK2, trackData.decode());
				} else if (result == 9) {
					byte[] temp = command.getData();
					// A bare status byte means the chip must be used and no track data came with
					// it.
					if (temp.length > 1) {
						byte[] data = new byte[(temp.length - 1)];
						System.arraycopy(temp, 1, data, 0, data.length);
						TrackData trackData = new TrackData(this, data, (byte) 0);
						saveLastFrame(command);
						this.callback.onSwipeResult(SwipeStatus.USE_ICC_CARD, trackData.decode());
					} else {
						saveLastFrame(command);
						this.callback.onSwipeStatus(SwipeStatus.USE_ICC_CARD);
					}
				} else if (result == 10) {
					saveLastFrame(command);
					this.callback.onError(ErrorCode.INPUT_INVALID, "");
				}
			} else if (cmd == -121) {
				byte[] data = command.getData();
				if (data.length == 1) {
					if (data[0] == (byte) 0) {
						saveLastFrame(command);
						this.callback.onCommandResult(ResultCode.SUCCESS);
					} else {
						saveLastFrame(command);
						this.callback.onCommandResult(ResultCode.FAIL);
					}
				} else if (data.length == 10) {
					saveLastFrame(command);
					this.callback.onCommandResultData(ResultCode.SUCCESS, HexCodec.bytesToHex(data));
				} else {
					this.callback.reportInvalidResponse(cmd);
				}
			} else if (cmd == (byte) 5) {
				saveLastFrame(command);
				this.callback.onCommand05();
			} else if (cmd == (byte) 7) {
				// Message list: byte 0 is the packet count and byte 1 this packet's 1-based order.
				byte[] data = command.getData();
				int packetCount = data[0] & 255;
				int packetOrder = data[1] & 255;
				if (packetOrder == 1) {
					this.messagesList = new ArrayList();
					this.partIndex = 0;
				}
				// A packet out of sequence is dropped without acknowledgement or error report.
				if (this.partIndex + 1 == packetOrder) {
					// Text is terminated by a zero byte; the first packet carries no message
					ByteArrayOutputStream bitString = new ByteArrayOutputStream();
					for (int i = 2; i < data.length && data[i] != (byte) 0; i++) {
						bitString.write(data[i]);
					}
					if (packetOrder != 1) {
						// Decoded with the platform default charset.
						this.messagesList.add(new String(bitString.toByteArray()));
					}
					this.partIndex++;
					saveLastFrame(command);
					// Example: with count 3, packets 1, 2 and 3 yield a two-string list, delivered
					// when packet 3 arrives.
					if (packetOrder == packetCount) {
						this.callback.onListResult(this.messagesList);
					}
				}
			} else if (cmd == (byte) 11) {
				saveLastFrame(command);
				this.callback.onCommand0B();
			} else if (cmd == (byte) 9) {
				// Device-info frame layout: byte 1 selects track support, bytes 2-3 hold the
				// hardware version, 4-5 the bootloader, 6-7 the firmware, 8 USB, 9 charging and
				// 10-11 the battery reading. Longer frames add optional fields at fixed offsets,
				// each guarded by a length check.
				byte[] data = command.getData();
				Hashtable temp = new Hashtable();
				String hardwareVersion = "";
				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String uid = "";
				// These track flags are overwritten when byte 13 is present.
				if (data[1] == (byte) 12) {
					temp.put("isSupportedTrack1", "true");
					temp.put("isSupportedTrack2", "true");
					temp.put("isSupportedTrack3", "false");
				} else if (data[1] == (byte) 23) {
					temp.put("isSupportedTrack1", "false");
					temp.put("isSupportedTrack2", "true");
					temp.put("isSupportedTrack3", "true");
				} else if (data[1] == (byte) 123) {
					temp.put("isSupportedTrack1", "true");
					temp.put("isSupportedTrack2", "true");
					temp.put("isSupportedTrack3", "true");
				}
				// If either version byte equals 0xFF, the hardware version stays empty, which also
				// suppresses the battery percentage below. Example: bytes 1 and 2 give "1.2".
				if (!(data[2] == (byte) -1 || data[3] == (byte) -1)) {
					hardwareVersion = (data[2] & 255) + "." + (data[3] & 255);
				}
				String bootloaderVersion = (data[4] & 255) + "." + (data[5] & 255);
				String firmwareVersion = (data[6] & 255) + "." + (data[7] & 255);
				boolean isUsbConnected = data[8] == (byte) 1;
				boolean isCharging = data[9] == (byte) 1;
				byte[] batteryBytes = new byte[2];
				System.arraycopy(data, 10, batteryBytes, 0, batteryBytes.length);
				// Bytes 10-11 are read, via their hex text, as a big-endian unsigned 16-bit value.
				int batteryIntegerVal = Integer.parseInt(HexCodec.bytesToHex(batteryBytes), 16);
				// Raw ADC reading converted to volts
				String batteryLevel = new StringBuilder(String.valueOf(((double) Math.round(((((double) batteryIntegerVal) / 47.0d) * 69.0d) / 5.0d * 3.0d / 4.096d)) / 1000.0d)).toString();
				// Byte 12 is one character appended to the firmware version. It is separated by a
				// dot only when the major version is above 8, or is 8 with a minor version above
				// 2. Example: 7.4 with a byte decoding to A gives "7.4A", while 9.1 gives "9.1.A".
				if (data.length >= 13) {
					if ((data[6] & 255) > 8) {
						firmwareVersion = String.valueOf(firmwareVersion) + "." + new String(new byte[]{data[12]});
					} else if ((data[6] & 255) < 8) {
						firmwareVersion = String.valueOf(firmwareVersion) + new String(new byte[]{data[12]});
					} else {
						if ((data[7] & 255) > 2) {
							firmwareVersion = String.valueOf(firmwareVersion) + "." + new String(new byte[]{data[12]});
						} else {
							firmwareVersion = String.valueOf(firmwareVersion) + new String(new byte[]{data[12]});
						}
					}
				}
				// Stays empty unless byte 13 states NFC support.
				temp.put("isSupportedNfc", "");
				if (data.length >= 14) {
					// Bit 0x10 marks NFC, and bits 0x04, 0x02 and 0x01 mark tracks 3, 2 and 1.
					// Each flag set from this byte overrides the value chosen from byte 1.
					if (((byte) (data[13] & 16)) != (byte) 0) {
						temp.put("isSupportedNfc", "true");
					} else {
						temp.put("isSupportedNfc", "false");
					}
					if (((byte) (data[13] & 4)) != (byte) 0) {
						temp.put("isSupportedTrack3", "true");
					} else {
						temp.put("isSupportedTrack3", "false");
					}
					if (((byte) (data[13] & 2)) != (byte) 0) {
						temp.put("isSupportedTrack2", "true");
					} else {
						temp.put("isSupportedTrack2", "false");
					}
					if (((byte) (data[13] & 1)) != (byte) 0) {
						temp.put("isSupportedTrack1", "true");
					} else {
						temp.put("isSupportedTrack1", "false");
					}
				}
				// From 56 bytes on, three 10-byte KSNs start at offsets 14, 24 and 34, and a
				// 12-byte uid starts at 44.
				if (data.length >= 56) {
					byte[] pinKsnBytes = new byte[10];
					System.arraycopy(data, 14, pinKsnBytes, 0, pinKsnBytes.length);
					pinKsn = HexCodec.bytesToHex(pinKsnBytes);
					byte[] trackKsnBytes = new byte[10];
					System.arraycopy(data, 24, trackKsnBytes, 0, trackKsnBytes.length);
					trackKsn = HexCodec.bytesToHex(trackKsnBytes);
					byte[] emvKsnBytes = new byte[10];
					System.arraycopy(data, 34, emvKsnBytes, 0, emvKsnBytes.length);
					emvKsn = HexCodec.bytesToHex(emvKsnBytes);
					byte[] uidBytes = new byte[12];
					System.arraycopy(data, 44, uidBytes, 0, uidBytes.length);
					uid = HexCodec.bytesToHex(uidBytes);
					// When the PIN KSN begins with 888888 and the track KSN begins with 8001 to
					// 8008, the first six hex digits of the PIN KSN are replaced by the track
					// KSN's first four plus 01, keeping 20 digits. Example: a track KSN starting
					// 8003 and a PIN KSN 888888ABCD... give 800301ABCD....
					if (pinKsn.startsWith("888888")) {
						if (trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005") || trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008")) {
							pinKsn = String.valueOf(trackKsn.substring(0, 4)) + "01" + pinKsn.substring(6);
						}
					}
				}
				// Example: 3.7 V exceeds 3.698 at index 42 but not 3.702, giving 42. A voltage of
				// 3.397 or less gives 0, and anything above 4.11 gives 100.
				if (!hardwareVersion.equals("")) {
					double battv = Double.parseDouble(batteryLevel);
					int batteryPercentage = 0;
					for (int i2 = 0; i2 < BATTERY_VOLTAGES.length && battv > BATTERY_VOLTAGES[i2]; i2++) {
						batteryPercentage = i2;
					}
					temp.put("batteryPercentage", String.valueOf(batteryPercentage));
				}
				String csn = "";
				// A fixed 10-byte CSN at offset 64, which the length-prefixed form that follows
				// may replace.
				if (data.length >= 74) {
					byte[] csnBytes = new byte[10];
					System.arraycopy(data, 64, csnBytes, 0, csnBytes.length);
					csn = HexCodec.bytesToHex(csnBytes);
				}
				int index = 74;
				// Byte 74 holds a CSN length. A positive length needs that many bytes from offset
				// 75, or the frame is rejected, and the format ID is then read just after them.
				// Example: length 8 reads CSN bytes 75-82 and the format ID at 83; length 0 keeps
				// the fixed CSN and reads the format ID at 75.
				if (data.length >= 75) {
					byte csnLength = data[74];
					if (csnLength > (byte) 0) {
						if (data.length < csnLength + 75) {
							this.callback.reportInvalidResponse(cmd);
							return;
						}
						byte[] csnBytes2 = new byte[csnLength];
						System.arraycopy(data, 75, csnBytes2, 0, csnBytes2.length);
						csn = HexCodec.bytesToHex(csnBytes2);
					}
					index = 74 + (csnLength + 1);
				}
				String formatId = "";
				// The format ID is also appended to the firmware version as two hex digits.
				if (data.length >= index + 1) {
					formatId = HexCodec.byteToHex(data[index]);
					firmwareVersion = String.valueOf(firmwareVersion) + "." + HexCodec.byteToHex(data[index]);
				}
				temp.put("bootloaderVersion", bootloaderVersion);
				temp.put("firmwareVersion", firmwareVersion);
				temp.put("isUsbConnected", String.valueOf(isUsbConnected));
				temp.put("isCharging", String.valueOf(isCharging));
				temp.put("batteryLevel", batteryLevel);
				temp.put("hardwareVersion", hardwareVersion);
				temp.put("pinKsn", pinKsn);
				temp.put("trackKsn", trackKsn);
				temp.put("emvKsn", emvKsn);
				temp.put("uid", uid);
				temp.put("csn", csn);
				temp.put("formatID", formatId);
				// These keys are always present, but this frame format carries no value for them.
				temp.put("terminalSettingVersion", "");
				temp.put("deviceSettingVersion", "");
				temp.put("productID", "");
				temp.put("vendorID", "");
				saveLastFrame(command);
				this.callback.onDeviceInfo(temp);
			} else if (cmd == (byte) 13) {
				saveLastFrame(command);
				this.callback.onCommand0D();
			} else if (cmd == (byte) 15) {
				// A null result means more packets are due or this one was out of order. Rebuilt
				// text starting with FF61 is treated as a framed message: its last byte must equal
				// the CRC over every byte except the first and last, and FinalMessageParser then
				// extracts the finalMessage entry. Any other text is passed through as hex.
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					if (bitString.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] encData = HexCodec.hexToBytes(bitString);
						byte[] temp = new byte[(encData.length - 2)];
						System.arraycopy(encData, 1, temp, 0, temp.length);
						if (Checksum.crc(temp) != encData[encData.length - 1]) {
							this.callback.onError(ErrorCode.CRC_ERROR, "");
						} else {
							FinalMessageParser finalMessageParser = new FinalMessageParser(this, HexCodec.hexToBytes(bitString), (byte) 0);
							this.callback.onCommand0FResult((String) finalMessageParser.parse().get("finalMessage"));
						}
					} else {
						this.callback.onCommand0FResult(bitString);
					}
				}
			} else if (cmd == (byte) 21) {
				// Same FF61 handling as command 15, delivered through onCommand15Result.
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					if (bitString.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] data = HexCodec.hexToBytes(bitString);
						byte[] temp = new byte[(data.length - 2)];
						System.arraycopy(data, 1, temp, 0, temp.length);
						if (Checksum.crc(temp) != data[data.length - 1]) {
							this.callback.onError(ErrorCode.CRC_ERROR, "");
						} else {
							FinalMessageParser finalMessageParser = new FinalMessageParser(this, HexCodec.hexToBytes(bitString), (byte) 0);
							this.callback.onCommand15Result((String) finalMessageParser.parse().get("finalMessage"));
						}
					} else {
						this.callback.onCommand15Result(bitString);
					}
				}
			} else if (cmd == (byte) 23) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand17Result(bitString);
				}
			} else if (cmd == (byte) 25) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					if (bitString.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] data = HexCodec.hexToBytes(bitString);
						byte[] temp = new byte[(data.length - 2)];
						System.arraycopy(data, 1, temp, 0, temp.length);
						if (Checksum.crc(temp) != data[data.length - 1]) {
							this.callback.onError(ErrorCode.CRC_ERROR, "");
							return;
						}
						// Bytes 2-3 hold a big-endian byte count. The substring skips the 4-byte
						// head (8 hex digits) and keeps twice that many digits. Example: a count
						// of 5 keeps digits 8 to 17.
						bitString = bitString.substring(8, 8 + ((((data[2] & 255) << 8) | (data[3] & 255)) << 1));
					}
					this.callback.onCommand19Result(bitString);
				}
			} else if (cmd == (byte) 17) {
				// The EMV transaction status is in byte 0. Status 14 is reported as invalid input,
				// and any value not listed is reported as an invalid response. The result map is
				// passed empty here.
				byte[] data = command.getData();
				int status = data[0] & 255;
				EmvStatus emvStatus;
				if (status == 0) {
					emvStatus = EmvStatus.APPROVED;
				} else if (status == 1) {
					emvStatus = EmvStatus.TERMINATED;
				} else if (status == 2) {
					emvStatus = EmvStatus.DECLINED;
				} else if (status == 3) {
					emvStatus = EmvStatus.CANCEL;
				} else if (status == 4) {
					emvStatus = EmvStatus.CAPK_FAIL;
				} else if (status == 5) {
					emvStatus = EmvStatus.NOT_ICC;
				} else if (status == 6) {
					emvStatus = EmvStatus.CARD_BLOCKED;
				} else if (status == 7) {
					emvStatus = EmvStatus.DEVICE_ERROR;
				} else if (status == 8) {
					emvStatus = EmvStatus.CARD_NOT_SUPPORTED;
				} else if (status == 9) {
					emvStatus = EmvStatus.MISSING_MANDATORY_DATA;
				} else if (status == 10) {
					emvStatus = EmvStatus.NO_EMV_APPS;
				} else if (status == 11) {
					emvStatus = EmvStatus.INVALID_ICC_DATA;
				} else if (status == 12) {
					emvStatus = EmvStatus.CONDITION_NOT_SATISFIED;
				} else if (status == 13) {
					emvStatus = EmvStatus.APPLICATION_BLOCKED;
				} else if (status == 14) {
					saveLastFrame(command);
					this.callback.onError(ErrorCode.INPUT_INVALID, "");
					return;
				} else if (status == 20) {
					emvStatus = EmvStatus.ICC_CARD_REMOVED;
				} else {
					this.callback.reportInvalidResponse(cmd);
					return;
				}
				Hashtable resultData = new Hashtable();
				saveLastFrame(command);
				this.callback.onTransactionResult(emvStatus, resultData);
			} else if (cmd == 27) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand1BResult(bitString);
				}
			} else if (cmd == (byte) 29) {
				// The whole payload is passed on hex-encoded, with no length check or reassembly.
				String bitString = HexCodec.bytesToHex(command.getData());
				saveLastFrame(command);
				this.callback.onCommand1DResult(bitString);
			} else if (cmd == (byte) -127) {
				saveLastFrame(command);
				this.callback.onCommand81();
			} else if (cmd == 33) {
				// The display prompt code is in byte 0. Codes 28 to 30 and any other unlisted
				// value are acknowledged without a display callback.
				byte result = command.getData()[0];
				DisplayMessage displayMessage;
				if (result == 1) {
					displayMessage = DisplayMessage.AMOUNT;
				} else if (result == 2) {
					displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
				} else if (result == 3) {
					displayMessage = DisplayMessage.APPROVED;
				} else if (result == 4) {
					displayMessage = DisplayMessage.CALL_YOUR_BANK;
				} else if (result == 5) {
					displayMessage = DisplayMessage.CANCEL_OR_ENTER;
				} else if (result == 6) {
					displayMessage = DisplayMessage.CARD_ERROR;
				} else if (result == 7) {
					displayMessage = DisplayMessage.DECLINED;
				} else if (result == 8) {
					displayMessage = DisplayMessage.ENTER_AMOUNT;
				} else if (result == 9) {
					displayMessage = DisplayMessage.ENTER_PIN;
				} else if (result == 10) {
					displayMessage = DisplayMessage.INCORRECT_PIN;
				} else if (result == 11) {
					displayMessage = DisplayMessage.INSERT_CARD;
				} else if (result == 12) {
					displayMessage = DisplayMessage.NOT_ACCEPTED;
				} else if (result == 13) {
					displayMessage = DisplayMessage.PIN_OK;
				} else if (result == 14) {
					displayMessage = DisplayMessage.PLEASE_WAIT;
				} else if (result == 15) {
					displayMessage = DisplayMessage.PROCESSING_ERROR;
				} else if (result == 16) {
					displayMessage = DisplayMessage.REMOVE_CARD;
				} else if (result == 17) {
					displayMessage = DisplayMessage.USE_CHIP_READER;
				} else if (result == 18) {
					displayMessage = DisplayMessage.USE_MAG_STRIPE;
				} else if (result == 19) {
					displayMessage = DisplayMessage.TRY_AGAIN;
				} else if (result == 20) {
					displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (result == 21) {
					displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
				} else if (result == 22) {
					displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
				} else if (result == 23) {
					displayMessage = DisplayMessage.ONLINE_REQUIRED;
				} else if (result == 24) {
					displayMessage = DisplayMessage.PROCESSING;
				} else if (result == 25) {
					displayMessage = DisplayMessage.WELCOME;
				} else if (result == 26) {
					displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
				} else if (result == 27) {
					displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
				} else if (result == 31) {
					displayMessage = DisplayMessage.LAST_PIN_TRY;
				} else {
					saveLastFrame(command);
					return;
				}
				saveLastFrame(command);
				this.callback.onDisplayMessage(displayMessage);
			} else if (cmd == (byte) 35) {
				saveLastFrame(command);
				this.callback.onCommand23();
			} else if (cmd == (byte) 37) {
				saveLastFrame(command);
				this.callback.onCommand25();
			} else if (cmd == (byte) 39) {
				// Null or empty data reports failure with empty fields and a zero counter.
				// Otherwise the last byte is a checksum over all the bytes before it; on a match,
				// bytes 0-9, a big-endian counter from bytes 10-11, and the bytes from 12 up to
				// the checksum are reported. Example: a 20-byte payload yields 7 data bytes from
				// offsets 12 to 18.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onCommand27Result(false, "", "", 0);
				} else {
					byte[] data = new byte[(result.length - 1)];
					System.arraycopy(result, 0, data, 0, data.length);
					if ((result[result.length - 1] & 255) != Checksum.calculate(data)) {
						saveLastFrame(command);
						this.callback.onError(ErrorCode.UNKNOWN, "");
					} else {
						byte[] temp = new byte[10];
						System.arraycopy(result, 0, temp, 0, temp.length);
						int counter = ((result[10] & 255) << 8) | (result[11] & 255);
						data = new byte[(result.length - 13)];
						System.arraycopy(result, 12, data, 0, data.length);
						saveLastFrame(command);
						this.callback.onCommand27Result(true, HexCodec.bytesToHex(temp), HexCodec.bytesToHex(data), counter);
					}
				}
			} else if (cmd == 41) {
				// Byte 0 equal to zero means success; the frame is recorded before the callback
				// either way.
				byte result = command.getData()[0];
				saveLastFrame(command);
				if (result == (byte) 0) {
					this.callback.onCommand29Result(true);
				} else {
					this.callback.onCommand29Result(false);
				}
			} else if (cmd == 119) {
				// After the checksum passes, byte 0 selects the callback (33 or 27), and byte 1
				// gives the length of the value that starts at offset 2.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onCommand77Empty("");
				} else {
					byte[] temp = new byte[(result.length - 1)];
					System.arraycopy(result, 0, temp, 0, temp.length);
					if ((result[result.length - 1] & 255) != Checksum.calculate(temp)) {
						saveLastFrame(command);
						this.callback.onError(ErrorCode.UNKNOWN, "");
					} else {
						temp = new byte[(result[1] & 255)];
						System.arraycopy(result, 2, temp, 0, temp.length);
						saveLastFrame(command);
						if (result[0] == (byte) 33) {
							this.callback.onCommand77Type21(HexCodec.bytesToHex(temp));
						} else if (result[0] == (byte) 27) {
							this.callback.onCommand77Type1B(HexCodec.bytesToHex(temp));
						} else {
							this.callback.onError(ErrorCode.UNKNOWN, "");
						}
					}
				}
			} else if (cmd == 121) {
				// Empty data reports failure. Otherwise the packets are rebuilt, and the joined
				// bytes start with a big-endian 16-bit flag, carry the value in the middle and end
				// with a checksum over all earlier bytes. The static DeviceCallback.omitLength
				// switch decides whether the flag is passed on.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					if (DeviceCallback.omitLength) {
						this.callback.onCommand79Result(false, "");
					} else {
						this.callback.onCommand79ResultWithLength(false, "", 0);
					}
				} else {
					String bitString = readMultiPartText(command);
					if (bitString != null) {
						byte[] data = HexCodec.hexToBytes(bitString);
						byte[] temp = new byte[(data.length - 1)];
						System.arraycopy(data, 0, temp, 0, temp.length);
						if ((data[data.length - 1] & 255) != Checksum.calculate(temp)) {
							this.callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
						int flag = ((data[0] & 255) << 8) | (data[1] & 255);
						temp = new byte[(data.length - 3)];
						System.arraycopy(data, 2, temp, 0, temp.length);
						if (DeviceCallback.omitLength) {
							this.callback.onCommand79Result(true, HexCodec.bytesToHex(temp));
						} else {
							this.callback.onCommand79ResultWithLength(true, HexCodec.bytesToHex(temp), flag);
						}
					}
				}
			} else if (cmd == 45) {
				// Empty data reports failure; otherwise the rebuilt hex is passed on unchanged.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onCommand2DResult(false, "");
				} else {
					String bitString = readMultiPartText(command);
					if (bitString != null) {
						this.callback.onCommand2DResult(true, bitString);
					}
				}
			} else if (cmd == 55) {
				// Bytes 0-1 form a big-endian flag, and the rest is passed on hex-encoded. A
				// one-byte payload ends in the exception handler.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onCommand37Result(false, "", 0);
				} else {
					int flag = ((result[0] & 255) << 8) | (result[1] & 255);
					byte[] temp = new byte[(result.length - 2)];
					System.arraycopy(result, 2, temp, 0, temp.length);
					saveLastFrame(command);
					this.callback.onCommand37Result(true, HexCodec.bytesToHex(temp), flag);
				}
			} else if (cmd == 57) {
				byte result = command.getData()[0];
				if (result == (byte) 0) {
					saveLastFrame(command);
					this.callback.onCommand39Result(true);
				} else {
					saveLastFrame(command);
					this.callback.onCommand39Result(false);
				}
			} else if (cmd == 65) {
				// Encrypted PIN block frame: bytes 0-9 are reported as ksn and bytes 10-17 as epb.
				// Any bytes beyond 18 are ignored.
				byte[] result = command.getData();
				byte[] temp = new byte[10];
				System.arraycopy(result, 0, temp, 0, temp.length);
				byte[] data = new byte[8];
				System.arraycopy(result, 10, data, 0, data.length);
				saveLastFrame(command);
				Hashtable pinData = new Hashtable();
				pinData.put("epb", HexCodec.bytesToHex(data));
				pinData.put("ksn", HexCodec.bytesToHex(temp));
				this.callback.onEncryptedPinBlock(pinData);
			} else if (cmd == 67) {
				// A single byte is reported as a communication error. Each longer packet carries
				// its own trailing checksum, which is checked before the packet joins the shared
				// buffer.
				byte[] result = command.getData();
				if (result.length == 1) {
					saveLastFrame(command);
					this.callback.onError(ErrorCode.COMM_ERROR, "");
				} else {
					byte[] temp = new byte[(result.length - 1)];
					System.arraycopy(result, 0, temp, 0, temp.length);
					if ((result[result.length - 1] & 255) != Checksum.calculate(temp)) {
						saveLastFrame(command);
						this.callback.onError(ErrorCode.UNKNOWN, "");
					} else {
						// Multi-part payload without its trailing checksum byte
						byte[] packet = command.getData();
						byte[] payload = new byte[(packet.length - 1)];
						System.arraycopy(packet, 0, payload, 0, payload.length);
						// Byte 0 is the packet count and byte 1 this packet's 1-based order, as in
						// readMultiPartText.
						int packetCount = payload[0] & 255;
						int packetOrder = payload[1] & 255;
						if (packetOrder == 1) {
							this.buffer.reset();
							this.partIndex = 0;
						}
						String encrypted;
						if (this.partIndex + 1 != packetOrder) {
							this.callback.reportInvalidResponse(command.getCommand());
							encrypted = null;
						} else {
							this.buffer.write(payload, 2, payload.length - 2);
							this.partIndex++;
							saveLastFrame(command);
							if (packetOrder == packetCount) {
								encrypted = HexCodec.bytesToHex(this.buffer.toByteArray());
							} else {
								encrypted = null;
							}
						}
						// The first 10 joined bytes (20 hex digits) are the KSN, and the rest are
						// the encrypted tracks. Before the final packet, and after an out-of-order
						// one, PartialDataTask runs on a new thread instead.
						if (encrypted != null) {
							String ksn = encrypted.substring(0, 20);
							String encTracks = encrypted.substring(20);
							Hashtable encryptedData = new Hashtable();
							encryptedData.put("ksn", ksn);
							encryptedData.put("encData", encTracks);
							this.callback.onEncryptedData(true, encryptedData);
						} else {
							new Thread(new PartialDataTask(this)).start();
						}
					}
				}
			} else if (cmd == 69) {
				// Null or empty data is reported as empty text.
				byte[] result = command.getData();
				String encTracks = "";
				if (!(result == null || result.length <= 0)) {
					encTracks = HexCodec.bytesToHex(result);
				}
				saveLastFrame(command);
				this.callback.onCommand45Result(encTracks);
			} else if (cmd == 71) {
				// Codes 0 to 3 map to TLV results; any other code becomes an unknown error, after
				// the frame has been recorded.
				byte result = command.getData()[0];
				saveLastFrame(command);
				if (result == (byte) 0) {
					this.callback.onTlvResult(TlvResult.SUCCESS);
				} else if (result == (byte) 1) {
					this.callback.onTlvResult(TlvResult.TAG_NOT_FOUND);
				} else if (result == (byte) 2) {
					this.callback.onTlvResult(TlvResult.LENGTH_INCORRECT);
				} else if (result == (byte) 3) {
					this.callback.onTlvResult(TlvResult.TLV_INCORRECT);
				} else {
					this.callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (cmd == (byte) 73) {
				// Status 0 returns the bytes after the status byte as the TLV value, hex-encoded.
				byte result = command.getData()[0];
				if (result == (byte) 0) {
					byte[] data = new byte[(command.getData().length - 1)];
					System.arraycopy(command.getData(), 1, data, 0, data.length);
					String tlvValue = HexCodec.bytesToHex(data);
					saveLastFrame(command);
					this.callback.onTlvValue(TlvResult.SUCCESS, tlvValue);
				} else if (result == (byte) 1) {
					saveLastFrame(command);
					this.callback.onTlvValue(TlvResult.TAG_NOT_FOUND, "");
				} else if (result == (byte) 2) {
					saveLastFrame(command);
					this.callback.onTlvValue(TlvResult.TAG_INCORRECT, "");
				} else {
					saveLastFrame(command);
					this.callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (cmd == (byte) 75) {
				// Only sets the shared CardCheck match flag. The frame is not recorded and no
				// callback is made.
				byte[] result = command.getData();
				if (bytesEqual(result, CardCheck.expectedData)) {
					CardCheck.setMatched(true);
				} else {
					CardCheck.setMatched(false);
				}
			} else if (cmd == 81) {
				// Flag bit 0x80 selects where the three bytes sit: when clear, offsets 0-2 are
				// read; when set, offsets 2-4 are read and five bytes are needed. This branch does
				// not record the frame.
				byte[] result = command.getData();
				byte[] temp = new byte[3];
				if ((command.getFlags() & 128) == 0) {
					if (result.length >= 3) {
						System.arraycopy(result, 0, temp, 0, temp.length);
						this.callback.onCommand51Data(temp);
					} else {
						this.callback.reportInvalidResponse(cmd);
						return;
					}
				} else if (result.length >= 5) {
					System.arraycopy(result, 2, temp, 0, temp.length);
					this.callback.onCommand51Data(temp);
				} else {
					this.callback.reportInvalidResponse(cmd);
				}
			} else if (cmd == 59) {
				// Fewer than two bytes means no response. Otherwise bytes 0-1 are a big-endian
				// flag. A one-byte body of 01 or 02 with flag 1 maps to no response or to not yet
				// powered on, and anything else is returned with its flag.
				byte[] result = command.getData();
				if (result == null || result.length == 0 || result.length == 1) {
					saveLastFrame(command);
					this.callback.onIccResponse(ResponseStatus.NO_RESPONSE, "", 0);
				} else {
					int flag = ((result[0] & 255) << 8) | (result[1] & 255);
					byte[] temp = new byte[(result.length - 2)];
					System.arraycopy(result, 2, temp, 0, temp.length);
					saveLastFrame(command);
					String response = HexCodec.bytesToHex(temp);
					if (response.equals("01") && flag == 1) {
						this.callback.onIccResponse(ResponseStatus.NO_RESPONSE, "", 0);
					} else if (response.equals("02") && flag == 1) {
						this.callback.onIccResponse(ResponseStatus.NOT_YET_POWER_ON, "", 0);
					} else {
						this.callback.onIccResponse(ResponseStatus.SUCCESS, HexCodec.bytesToHex(temp), flag);
					}
				}
			} else if (cmd == 61) {
				// Empty or one-byte data calls onCommand3D directly. Longer data must first pass
				// the trailing checksum over all earlier bytes. The frame is not recorded.
				byte[] result = command.getData();
				if (result == null || result.length == 0 || result.length == 1) {
					this.callback.onCommand3D();
				} else {
					byte[] temp = new byte[(result.length - 1)];
					System.arraycopy(result, 0, temp, 0, temp.length);
					if ((result[result.length - 1] & 255) != Checksum.calculate(temp)) {
						this.callback.onError(ErrorCode.UNKNOWN, "");
					} else {
						int flag = ((temp[0] & 255) << 8) | (temp[1] & 255);
						byte[] payload = new byte[(temp.length - 2)];
						System.arraycopy(temp, 2, payload, 0, payload.length);
						String response = HexCodec.bytesToHex(payload);
						if (response.equals("01") && flag == 1) {
							this.callback.onCommand3D();
						} else if (response.equals("02") && flag == 1) {
							this.callback.onCommand3D();
						} else {
							this.callback.onCommand3D();
						}
					}
				}
			} else if (cmd == 43) {
				// KSN info layout: 10-byte PIN, track and EMV KSNs at offsets 0, 10 and 20, and a
				// 12-byte uid at 30, with the same PIN KSN rewrite as the device-info frame. Null
				// or empty data reports a null map.
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onKsnInfo((Hashtable) null);
				} else {
					Hashtable ksnInfo = new Hashtable();
					byte[] pinKsnBytes = new byte[10];
					byte[] trackKsnBytes = new byte[10];
					byte[] emvKsnBytes = new byte[10];
					byte[] uidBytes = new byte[12];
					System.arraycopy(result, 0, pinKsnBytes, 0, pinKsnBytes.length);
					System.arraycopy(result, 10, trackKsnBytes, 0, trackKsnBytes.length);
					System.arraycopy(result, 20, emvKsnBytes, 0, emvKsnBytes.length);
					System.arraycopy(result, 30, uidBytes, 0, uidBytes.length);
					String pinKsn = HexCodec.bytesToHex(pinKsnBytes);
					String trackKsn = HexCodec.bytesToHex(trackKsnBytes);
					String emvKsn = HexCodec.bytesToHex(emvKsnBytes);
					if (pinKsn.startsWith("888888")) {
						if (trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005") || trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008")) {
							pinKsn = String.valueOf(trackKsn.substring(0, 4)) + "01" + pinKsn.substring(6);
						}
					}
					// A fixed 10-byte CSN at offset 42 is replaced by the length-prefixed CSN from
					// offset 53 when byte 52 gives a length the data can hold. Example: byte 52
					// equal to 6 with at least 59 bytes reads offsets 53-58.
					String csn = "";
					if (result.length >= 52) {
						byte[] temp = new byte[10];
						System.arraycopy(result, 42, temp, 0, temp.length);
						csn = HexCodec.bytesToHex(temp);
					}
					if (result.length >= 53) {
						byte csnLength = result[52];
						if (result.length >= csnLength + 53) {
							byte[] temp = new byte[csnLength];
							System.arraycopy(result, 53, temp, 0, temp.length);
							csn = HexCodec.bytesToHex(temp);
						}
					}
					ksnInfo.put("pinKsn", pinKsn);
					ksnInfo.put("trackKsn", trackKsn);
					ksnInfo.put("emvKsn", emvKsn);
					ksnInfo.put("uid", HexCodec.bytesToHex(uidBytes));
					ksnInfo.put("csn", csn);
					saveLastFrame(command);
					this.callback.onKsnInfo(ksnInfo);
				}
			} else if (cmd == 77) {
				// The rebuilt hex goes to the command-21 text callback, without the FF61
				// unwrapping done there.
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand15Result(bitString);
				}
			} else if (cmd == -107) {
				// The rebuilt hex goes to the command-15 text callback, without FF61 unwrapping.
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand0FResult(bitString);
				}
			} else if (cmd == -105) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand0FResult(bitString);
				}
			} else if (cmd == -109) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand15Result(bitString);
				}
			} else if (cmd == 97) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					// The rebuilt hex is parsed as TLV, and every AidInfo found is reported as a
					// list.
					List cardApps = parseCardApps(TlvParser.parse(bitString));
					this.callback.onListResult(cardApps);
				}
			} else if (cmd == 101) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					List cardApps = parseCardApps(TlvParser.parse(bitString));
					// Only the first AidInfo found depth-first is reported; if there is none, null
					// is reported.
					if (cardApps.size() > 0) {
						this.callback.onAidInfo((AidInfo) cardApps.get(0));
					} else {
						this.callback.onAidInfo((AidInfo) null);
					}
				}
			} else if (cmd == 103) {
				byte[] result = command.getData();
				if (result == null || result.length == 0) {
					saveLastFrame(command);
					this.callback.onCommand67Result("");
				} else {
					// Looks up the DF824A entry in the parsed TLV. A null value is reported as
					// empty text.
					String value = TlvParser.find(TlvParser.parse(HexCodec.bytesToHex(command.getData())), "DF824A").value;
					if (value == null) {
						saveLastFrame(command);
						this.callback.onCommand67Result("");
					} else {
						saveLastFrame(command);
						this.callback.onCommand67Result(value);
					}
				}
			} else if (cmd == 105) {
				saveLastFrame(command);
				// Byte 0 equal to zero means success.
				if (command.getData()[0] == (byte) 0) {
					this.callback.onCommand69Result(true);
				} else {
					this.callback.onCommand69Result(false);
				}
			} else if (cmd == 107) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					// Each FF8240 entry in the rebuilt TLV becomes one key and value in the
					// reported map.
					Hashtable tagMap = parseTagMap(TlvParser.parse(bitString));
					this.callback.onTagMap(tagMap);
				}
			} else if (cmd == 109) {
				String bitString = readMultiPartText(command);
				if (bitString != null) {
					this.callback.onCommand6DResult(bitString);
				}
			} else if (cmd == 78) {
				// Passed through with no payload handling and without recording the frame.
				this.callback.onCommand4E();
			} else {
				// Any command byte not listed is handed, with its payload, to
				// UnhandledResponseTask on a new thread, without recording the frame.
				new Thread(new UnhandledResponseTask(this, command.getData())).start();
			}
		} catch (Exception e2) {
			// The stack trace goes to standard error before the command is reported as an invalid
			// response.
			e2.printStackTrace();
			this.callback.reportInvalidResponse(cmd);
		}
	}

	/**
	 * Clears the record the repeat check compares against, so a frame matching the previous one is
	 * dispatched again rather than only acknowledged.
	 */
	protected final void reset() {
		this.lastCommand = (byte) 0;
		this.lastData = null;
	}

	/**
	 * Command byte of the last recorded frame; it is 0 before any frame and after reset.
	 */
	protected final byte getLastCommand() {
		return this.lastCommand;
	}

	/**
	 * Records the frame for the repeat check and acknowledges it through onFrameAccepted. Callers
	 * run this before their specific callback.
	 */
	private void saveLastFrame(DeviceCommand command) {
		this.lastCommand = command.getCommand();
		this.lastData = command.getData();
		this.callback.onFrameAccepted(this.lastCommand);
	}

	// Collects numbered packets (count, order, payload) and returns the hex text once the last one arrives
	private String readMultiPartText(DeviceCommand command) {
		byte[] cmdData = command.getData();
		int packetCount = cmdData[0] & 255;
		int packetOrder = cmdData[1] & 255;
		// Packet 1 starts a new response and discards any partial bytes, even if the previous
		// response was unfinished.
		if (packetOrder == 1) {
			this.buffer.reset();
			this.partIndex = 0;
		}
		// Example: with count 3, packets arriving in order 1, 3 fail at packet 3 because partIndex
		// is 1. Packets 1, 2 and 3 return the hex of all their payloads joined, once packet 3
		// arrives.
		if (this.partIndex + 1 != packetOrder) {
			this.callback.reportInvalidResponse(command.getCommand());
			return null;
		}
		// Skips the count and order bytes, so only payload bytes are joined.
		this.buffer.write(cmdData, 2, cmdData.length - 2);
		this.partIndex++;
		// Each accepted packet is acknowledged, not only the last one.
		saveLastFrame(command);
		if (packetOrder == packetCount) {
			return HexCodec.bytesToHex(this.buffer.toByteArray());
		}
		return null;
	}

	/**
	 * Compares byte by byte and accepts nulls: two nulls are equal and a single null is not.
	 * Otherwise the lengths and every byte must match.
	 */
	private static boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
		if (bytes1 == null && bytes2 == null) {
			return true;
		}
		if (bytes1 == null && bytes2 != null) {
			return false;
		}
		if (bytes1 != null && bytes2 == null) {
			return false;
		}
		if (bytes1.length != bytes2.length) {
			return false;
		}
		for (int i = 0; i < bytes1.length; i++) {
			if (bytes1[i] != bytes2[i]) {
				return false;
			}
		}
		return true;
	}
}
