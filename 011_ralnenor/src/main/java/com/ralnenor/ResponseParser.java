/*
 * Turns each response chunk received from the card reader into a callback on the CardReaderBase
 * given to the constructor, choosing how to decode it by the chunk's command byte. handleMessage
 * is the single entry point. It reads fixed byte offsets, length-prefixed fields or TLV data out
 * of the payload, usually sends an ACK through acknowledge, and then reports a typed outcome such
 * as a card check, PIN, EMV or device-info result. Responses split over several chunks are joined
 * by readMultiBlock, which keeps its buffer and expected block number in fields it shares with the
 * 0x43 handler, so the blocks of one response must arrive in order starting from block 1. Some
 * branches also write static state on CardReaderBase, such as the USB flag, the swipe state and
 * the device id bytes. An exception while decoding is turned into onUnexpectedResponse for that
 * command.
 */
package com.ralnenor;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.ralnenor.CardReaderBase.ApprovalResult;
import com.ralnenor.CardReaderBase.ChipResult;
import com.ralnenor.CardReaderBase.ConnectionType;
import com.ralnenor.CardReaderBase.DisplayMessage;
import com.ralnenor.CardReaderBase.EmvOutcome;
import com.ralnenor.CardReaderBase.ErrorCode;
import com.ralnenor.CardReaderBase.KeypadEvent;
import com.ralnenor.CardReaderBase.PinEntryResult;
import com.ralnenor.CardReaderBase.PinResult;
import com.ralnenor.CardReaderBase.ResultCode;
import com.ralnenor.CardReaderBase.SwipeMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <b>ResponseParser:</b><br>
 * class to parse the encoded audio data received.
 */
final class ResponseParser {

    protected static final byte[] magicA = new byte[]{0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2f, 0x45};
    protected static final byte[] magicB = new byte[]{(byte) 0xc4, (byte) 0x1d, (byte) 0x45, (byte) 0x71};
    /**
     * Receives every decoded result. It is also used to send ACKs, to ask for the next 0x43 block
     * and to send the pending command over Bluetooth. It is set once, in the constructor.
     */
    CardReaderBase listener2;
    /**
     * Command byte of the most recent chunk acknowledged through acknowledge. It is read through
     * getLastCommand and set back to 0 by reset.
     */
    private byte lastCommand;
    /**
     * Text parts collected for a 0x07 display response. A new list replaces it each time part 1 of
     * such a response arrives.
     */
    private ArrayList<String> responseParts;
    /**
     * Bytes of a multi-block response collected so far. Both readMultiBlock and the 0x43 handler
     * use it, so an unfinished response of one is dropped when block 1 of the other arrives.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    /**
     * Number of blocks already appended to responseBuffer. The next accepted block must carry the
     * number blockIndex + 1.
     */
    private int blockIndex = 0;
    /**
     * Number of 0x07 parts accepted so far. It is kept apart from blockIndex because the 0x07
     * inner part header is checked after readMultiBlock has already advanced blockIndex for the
     * outer blocks.
     */
    private int blockCount = 0;

    /**
     * Ascending thresholds for the battery level computed from a 0x09 response. A level above
     * entry i but not above entry i + 1 gives i * 5 percent, so the 21 entries cover 0 to 100 in
     * steps of 5.
     */
    private static final double[] batteryVoltageTable = {3.402, 3.561, 3.609,
            3.630, 3.653, 3.671, 3.689, 3.700, 3.713, 3.726, 3.745, 3.762,
            3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044};

    /**
     * Stores the listener that receives every callback and every ACK sent from this parser.
     */
    protected ResponseParser(CardReaderBase listener) {
        listener2 = listener;
    }

    /**
     * <b>handleMessage:</b><br>
     * function to decide the next step depending on current data
     */
    protected final synchronized void handleMessage(AudioChunk audioChunk) {
        // The method is synchronized, so this parser decodes one chunk at a time while it updates
        // its block counters and buffers. The command byte alone selects the branch below, and
        // commands that are not listed fall through to the ACK check at the end.
        byte command = audioChunk.getCommand();
        try {
            // A card check response may span several blocks, so nothing is reported until
            // readMultiBlock returns the joined hex. The first byte of the joined data is a
            // status, and for some statuses the rest is TLV track data.
            if (command == 0x7B) {
                String responseStr;
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    byte[] binaryData = HexUtil.hexToBytes(responseStr);
                    // The status checks below are separate ifs rather than else-ifs, but a byte
                    // has only one value, so at most one of them fires. A status that has no
                    // check, such as 0x08, reports nothing but still clears the swipe state
                    // further down.
                    byte result = binaryData[0];

                    if (result == 0x00) { // no card detected - reserved only in continuous swipe
                        listener2.onCardCheckResult(ResultCode.NONE);
                    }
                    if (result == 0x01) { //card inserted
                        listener2.onCardCheckResult(ResultCode.ICC);
                    }
                    if (result == 0x02) { //nfc card
                        listener2.onCardCheckResult(ResultCode.NOT_ICC);
                    }
                    if (result == 0x03) { //bad swipe
                        listener2.onCardCheckResult(ResultCode.BAD_SWIPE);
                    }
                    // The status byte is stripped and the remaining bytes go to TlvParser. For a
                    // joined payload of 1 + n bytes, truncatedData holds the n TLV bytes. Status
                    // 0x07 below is decoded the same way.
                    if (result == 0x04) { //Mag card
                        // returns TLV formatted data
                        byte[] truncatedData = new byte[binaryData.length - 1];
                        System.arraycopy(binaryData, 1, truncatedData, 0, truncatedData.length);
                        TlvParser trackInfo = new TlvParser(truncatedData);
                        listener2.onCardCheckResult(ResultCode.MCR, trackInfo.getTrackData());
                    }
                    if (result == 0x05) { //magnetic head failed
                        listener2.onCardCheckResult(ResultCode.MAG_HEAD_FAIL);
                    }
                    if (result == 0x06) { //no response
                        listener2.onCardCheckResult(ResultCode.NO_RESPONSE);
                    }
                    if (result == 0x07) { //track 2 only
                        // returns TLV formatted data
                        byte[] truncatedData = new byte[binaryData.length - 1];
                        System.arraycopy(binaryData, 1, truncatedData, 0, truncatedData.length);
                        TlvParser trackInfo = new TlvParser(truncatedData);
                        listener2.onCardCheckResult(ResultCode.TRACK2_ONLY, trackInfo.getTrackData());
                    }
                    // Status 0x09 can come with or without track data. Bytes after the status are
                    // parsed only when they are present; otherwise the callback gets null for the
                    // track data.
                    if (result == 0x09) { //contact card needed
                        if (binaryData.length > 1) {
                            // returns TLV formatted data
                            byte[] truncatedData = new byte[binaryData.length - 1];
                            System.arraycopy(binaryData, 1, truncatedData, 0, truncatedData.length);
                            TlvParser trackInfo = new TlvParser(truncatedData);
                            listener2.onCardCheckResult(ResultCode.USE_ICC_CARD, trackInfo.getTrackData());
                        } else {
                            listener2.onCardCheckResult(ResultCode.USE_ICC_CARD, null);
                        }
                    }
                    // 0x0A answers a detect request rather than a card check, so it goes to
                    // onDetectResult instead of onCardCheckResult.
                    if (result == 0x0A) { //return from DetectApi
                        listener2.onDetectResult(true);
                    }
                    if (result == 0x0B) { //Key error
                        listener2.onCardCheckResult(ResultCode.KEY_ERROR);
                    }
                    // Every status except bad swipe (0x03) clears the static swipe state on
                    // CardReaderBase, including statuses with no check above. After a bad swipe
                    // the state is left as it is.
                    if (result != 0x03) {
                        CardReaderBase.clearSwipeState();
                    }
                }
            } else if (command == 0x71) {
                // The PIN result is read directly from this single chunk, with no block joining.
                // For status 0x00 the layout is: byte 0 status, bytes 1–8 epb, bytes 9–18 ksn, and
                // optionally byte 19 giving a key length followed by that many key bytes from byte
                // 20.
                byte[] responseBytes = audioChunk.getData();
                // All four keys are filled with empty values first, so every outcome, failures
                // included, reports a table with the same keys.
                Hashtable<String, String> result = new Hashtable<String, String>();
                result.put("epb", "");
                result.put("ksn", "");
                result.put("randomNumber", "");
                result.put("encWorkingKey", "");
                // A status byte that matches none of the branches below gets neither an ACK nor a
                // callback.
                if (responseBytes[0] == 0x00) {   // Matched
                    byte[] epbBytes = new byte[8];
                    System.arraycopy(responseBytes, 1, epbBytes, 0, epbBytes.length);
                    String epbStr = HexUtil.bytesToHex(epbBytes);

                    byte[] ksnBytes = new byte[10];
                    System.arraycopy(responseBytes, 9, ksnBytes, 0, ksnBytes.length);
                    String ksnStr = HexUtil.bytesToHex(ksnBytes);

                    // The working key is read only when the payload is longer than 19 bytes. For
                    // example, if byte 19 is 0x10, the key is read from bytes 20–35 and stored as
                    // 32 hex characters.
                    if (19 < responseBytes.length) {
                        int encWorkingKeyLength = (responseBytes[19] & 0xFF);
                        byte[] encWorkingKeyBytes = new byte[encWorkingKeyLength];
                        System.arraycopy(responseBytes, 20, encWorkingKeyBytes, 0, encWorkingKeyBytes.length);
                        result.put("encWorkingKey", HexUtil.bytesToHex(encWorkingKeyBytes));
                    }
                    // The ACK goes out before the epb and ksn are stored and the listener is
                    // called.
                    acknowledge(audioChunk);
                    result.put("epb", epbStr);
                    result.put("ksn", ksnStr);
                    listener2.onPinResult(PinResult.ENTERED, result);
                } else if (responseBytes[0] == 0x01) {   // KEY_ERROR
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.KEY_ERROR, result);
                } else if (responseBytes[0] == 0x02) {   // NO_PIN
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.NO_PIN, result);
                } else if (responseBytes[0] == (byte) 0xE1) {   // command timeout
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.TIMEOUT, result);
                } else if (responseBytes[0] == (byte) 0xE2) {   //WRONG_PIN_LENGTH
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.WRONG_PIN_LENGTH, result);
                } else if (responseBytes[0] == (byte) 0xE3) {   //PIN_CANCEL
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.CANCEL, result);
                } else if (responseBytes[0] == (byte) 0xE4) {   // PIN_BYPASS
                    acknowledge(audioChunk);
                    listener2.onPinResult(PinResult.NO_PIN, result);
                }
            } else if (command == 0x73) {
                byte[] responseBytes = audioChunk.getData();
                if (responseBytes[0] == 0x00) {   // Matched
                    // After status 0x00, every remaining byte belongs to the encrypted PIN. These
                    // bytes are turned into a String with the platform default charset rather than
                    // hex-encoded.
                    byte[] encryptedPin = new byte[responseBytes.length - 1];
                    System.arraycopy(responseBytes, 1, encryptedPin, 0, encryptedPin.length);

                    acknowledge(audioChunk);
                    listener2.onPinEntryResult(PinEntryResult.ENTERED, new String(encryptedPin));
                } else if (responseBytes[0] == (byte) 0xE1) {   // TIMEOUT
                    acknowledge(audioChunk);
                    listener2.onPinEntryResult(PinEntryResult.TIMEOUT, "");
                } else if (responseBytes[0] == (byte) 0xE2) {  // WRONG_LENGTH
                    acknowledge(audioChunk);
                    listener2.onPinEntryResult(PinEntryResult.WRONG_LENGTH, "");
                } else if (responseBytes[0] == (byte) 0xE3) {    // CANCEL
                    acknowledge(audioChunk);
                    listener2.onPinEntryResult(PinEntryResult.CANCEL, "");
                } else if (responseBytes[0] == (byte) 0xE4) {   // BYPASS
                    acknowledge(audioChunk);
                    listener2.onPinEntryResult(PinEntryResult.BYPASS, "");
                }
            } else if (command == (byte) 0x87) {
                byte[] responseBytes = audioChunk.getData();
                // The payload length selects the form. One byte is a status, where 0x00 means
                // success and any other value failure. Ten bytes mean success, and those bytes are
                // passed on as 20 hex characters.
                if (responseBytes.length == 1) {
                    if (responseBytes[0] == 0x00) {    // SUCCESS
                        acknowledge(audioChunk);
                        listener2.onAmountApproval(ApprovalResult.SUCCESS);
                    } else {    // FAIL
                        acknowledge(audioChunk);
                        listener2.onAmountApproval(ApprovalResult.FAIL);
                    }
                } else if (responseBytes.length == 10) {
                    acknowledge(audioChunk);
                    listener2.onAmountApproval(ApprovalResult.SUCCESS, HexUtil.bytesToHex(responseBytes));
                } else {
                    // Any other length is reported as unexpected and is not acknowledged.
                    listener2.onUnexpectedResponse(command);
                }
            } else if (command == 0x05) {
                acknowledge(audioChunk);

                // Any non-empty payload counts as connected and an empty one as disconnected. The
                // static CardReaderBase.usbConnected is written before onUsbStatusChanged, so the
                // listener already sees the new value.
                byte[] responseBytes = audioChunk.getData();
                if (responseBytes.length > 0) {
                    CardReaderBase.usbConnected = true;
                } else {
                    CardReaderBase.usbConnected = false;
                }
                listener2.onUsbStatusChanged();
            } else if (command == 0x07) {
                String responseStr;
                // Display text is blocked at two levels. readMultiBlock first joins the transport
                // blocks. The joined data then starts with its own part count and part number,
                // which are checked against blockCount.
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    byte[] binaryData = HexUtil.hexToBytes(responseStr);
                    int parts = binaryData[0] & 0xFF;
                    int currentBlock = binaryData[1] & 0xFF;
                    // Part 1 starts a fresh list and resets the count. Its text is not added to
                    // the list (see below), so the list ends up holding the text of parts 2 up to
                    // the last part.
                    if (currentBlock == 1) {
                        responseParts = new ArrayList<String>();
                        blockCount = 0;
                    }
                    // A part out of sequence ends handling silently, with no callback. Later parts
                    // fail this check too, until a part numbered blockCount + 1 or a new part 1
                    // arrives.
                    if (blockCount + 1 != currentBlock) {
                        return;
                    }
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // The text starts after the two header bytes and runs to the first zero byte
                    // or to the end of the data. For example, bytes 02 02 48 69 00 give "Hi" as
                    // part 2 of 2.
                    int i = 2;
                    while (i < binaryData.length) {
                        if (binaryData[i] == 0x00) {
                            break;
                        }
                        data.write(binaryData[i]);
                        i++;
                    }
                    if (currentBlock != 1) {
                        responseParts.add(new String(data.toByteArray()));
                    }
                    blockCount++;
                    // The listener is called only when the last part arrives, and it receives the
                    // whole list.
                    if (currentBlock == parts) {
                        listener2.onDisplayText(responseParts);
                    }
                }
            } else if (command == 0x0B) {
                // The keypad event is acknowledged and reported without reading the payload.
                acknowledge(audioChunk);

                listener2.onKeypadEvent(KeypadEvent.KEYPAD);
            } else if (command == 0x09) {
                // Device info has a fixed layout. Byte 0 is not read. Byte 1 is a track support
                // code, bytes 2–3 the hardware version, 4–5 the bootloader version, 6–7 the
                // firmware version, byte 8 a USB flag, byte 9 a charging flag, and bytes 10–11 a
                // raw battery reading. Longer payloads add a product id, a firmware suffix, four
                // length-prefixed fields and a TLV block.
                byte[] truncatedData = audioChunk.getData();
                Hashtable<String, String> result = new Hashtable<String, String>();

                // Each field starts as an empty string, except battery level, which starts as
                // "0.000". A field keeps its start value if the payload does not carry it.
                // formatId, isSupportedNfc and csn are never filled in this method, so they are
                // reported empty.
                String isSupportedTrack1 = "";
                String isSupportedTrack2 = "";
                String isSupportedTrack3 = "";
                String isSupportedNfc = "";
                String hardwareVersion = "";
                String bootloaderVersion = "";
                String firmwareVersion = "";
                String isUsbConnected = "";
                String isCharging = "";
                String batteryLevel = "0.000";
                String batteryPercentage = "";
                String productId = "";
                String formatId = "";
                String pinKsn = "";
                String emvKsn = "";
                String trackKsn = "";
                String terminalSettingVersion = "";
                String deviceSettingVersion = "";
                String uid = "";
                String csn = "";
                String vendorId = "";
                String mainProcessorVersion = "";
                String coprocessorVersion = "";


                // Code 0x0C gives tracks 1 and 2, 0x17 gives tracks 2 and 3, and 0x7B gives all
                // three. Any other value leaves all three flags empty.
                if (truncatedData[1] == 0x0c) {
                    isSupportedTrack1 = "true";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "false";
                } else if (truncatedData[1] == 0x17) {
                    isSupportedTrack1 = "false";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "true";
                } else if (truncatedData[1] == 0x7b) {
                    isSupportedTrack1 = "true";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "true";
                }
                // If either hardware byte is 0xFF, hardwareVersion stays empty. Otherwise the two
                // bytes are shown as unsigned decimals; for example, 0x01 and 0x02 give "1.2".
                if (truncatedData[2] != (byte) 0xFF && truncatedData[3] != (byte) 0xFF) {
                    hardwareVersion = (truncatedData[2] & 0xFF) + "." + (truncatedData[3] & 0xFF);
                }
                bootloaderVersion = (truncatedData[4] & 0xFF) + "." + (truncatedData[5] & 0xFF);
                firmwareVersion = (truncatedData[6] & 0xFF) + "." + (truncatedData[7] & 0xFF);
                // mainProcessorVersion starts as the two-part firmware version. The D7 TLV tag may
                // replace it below.
                mainProcessorVersion = firmwareVersion;
                // Only an exact 0x01 counts as true for the USB and charging flags.
                isUsbConnected = String.valueOf(truncatedData[8] == (byte) 0x01);
                isCharging = String.valueOf(truncatedData[9] == (byte) 0x01);

                byte[] batteryVoltageBytes = new byte[2];
                System.arraycopy(truncatedData, 10, batteryVoltageBytes, 0, batteryVoltageBytes.length);

                // Bytes 10–11 form a big-endian unsigned reading, built by hex-encoding the bytes
                // and parsing the result in base 16. For example, 0x3E 0x80 gives 16000.
                double batteryVoltage = Integer.parseInt(HexUtil.bytesToHex(batteryVoltageBytes), 16);
                // The reading is scaled, rounded to a whole number and divided by 1000, which
                // gives a level with up to three decimals. For example, 16000 / 47 * 69 / 5 * 3.3
                // / 4.096 is about 3784.9, which rounds to 3785 and gives "3.785".
                batteryLevel = String.valueOf((double) Math.round((batteryVoltage / 47 * 69 / 5 * 3.3 / 4.096)) / 1000);

                // A percentage is worked out only when the device is not charging. The loop walks
                // the ascending table and keeps the last i whose threshold the level exceeds. For
                // example, 3.785 exceeds 3.783 at i = 12 but not 3.807, giving "60". A level at or
                // below 3.402 leaves the percentage empty.
                if (isCharging.equals("false")) {
                    for (int i = 0; i < batteryVoltageTable.length; i++) {
                        if (Double.parseDouble(batteryLevel) > batteryVoltageTable[i]) {
                            batteryPercentage = String.valueOf(i * 5);
                        } else {
                            break;
                        }
                    }
                }

                // currentOffset ends up pointing at the byte where the TLV block would start. It
                // stays 12 for a payload shorter than 18 bytes.
                int currentOffset = 12;
                //Terminal settings and TLVs
                if (truncatedData.length >= 18) {
                    // With 18 or more bytes, bytes 12–13 are the product id, and bytes 14–16 are
                    // appended in hex to the firmware version; for example, "1.2" becomes
                    // "1.2.010203". The same hex also becomes the coprocessor version.
                    byte[] PIDBytes = new byte[2];
                    System.arraycopy(truncatedData, 12, PIDBytes, 0, PIDBytes.length);
                    productId = HexUtil.bytesToHex(PIDBytes);

                    byte[] r3Bytes = new byte[3];
                    System.arraycopy(truncatedData, 14, r3Bytes, 0, r3Bytes.length);
                    firmwareVersion = firmwareVersion + "." + HexUtil.bytesToHex(r3Bytes);
                    coprocessorVersion = HexUtil.bytesToHex(r3Bytes);

                    // From offset 17 come four fields, each a length byte followed by that many
                    // bytes. Each field advances currentOffset by length + 1, so a 10-byte pin ksn
                    // whose length byte is at 17 occupies bytes 18–27, and the next length byte is
                    // at 28.
                    currentOffset = 17;
                    int length = (truncatedData[currentOffset] & 0xFF);

                    if (length > 0) {
                        byte[] pinKsnBytes = new byte[length];
                        System.arraycopy(truncatedData, currentOffset + 1, pinKsnBytes, 0, pinKsnBytes.length);
                        pinKsn = HexUtil.bytesToHex(pinKsnBytes);
                        currentOffset += length;
                    }
                    currentOffset++;

                    length = (truncatedData[currentOffset] & 0xFF);
                    if (length > 0) {
                        byte[] emvKsnBytes = new byte[length];
                        System.arraycopy(truncatedData, currentOffset + 1, emvKsnBytes, 0, emvKsnBytes.length);
                        emvKsn = HexUtil.bytesToHex(emvKsnBytes);
                        currentOffset += length;
                    }
                    currentOffset++;

                    length = (truncatedData[currentOffset] & 0xFF);
                    if (length > 0) {
                        byte[] trackKsnBytes = new byte[length];
                        System.arraycopy(truncatedData, currentOffset + 1, trackKsnBytes, 0, trackKsnBytes.length);
                        trackKsn = HexUtil.bytesToHex(trackKsnBytes);
                        currentOffset += length;
                    }
                    currentOffset++;

                    length = (truncatedData[currentOffset] & 0xFF);
                    if (length > 0) {
                        byte[] dateTimeBytes = new byte[length];
                        System.arraycopy(truncatedData, currentOffset + 1, dateTimeBytes, 0, dateTimeBytes.length);
                        HexUtil.bytesToHex(dateTimeBytes);
                        currentOffset += length;
                    }
                    currentOffset++;
                }

                //Terminal settings and TLVs
                try {
                    // Whatever remains is one length byte followed by a TLV block of that size.
                    // Any exception while reading it is swallowed, so the fields keep the values
                    // they had before it and the device info is still reported.
                    if (currentOffset < truncatedData.length) {
                        int tlvDataLength = (truncatedData[currentOffset] & 0xFF);
                        currentOffset++;
                        byte[] tlvData = new byte[tlvDataLength];
                        System.arraycopy(truncatedData, currentOffset, tlvData, 0, tlvDataLength);
                        String tlv = HexUtil.bytesToHex(tlvData);
                        List<TlvEntry> entries = TlvParser.parseTlv(tlv);

                        // Each tag that is found overrides the value taken from the fixed layout,
                        // and a tag that is not found leaves the value unchanged. The D3, D8 and
                        // DF25 values are kept as hex, while the DF5E, DF5D, D7 and DF10 values
                        // are hex-decoded to text.
                        TlvEntry degreeOfEntropy = TlvParser.findTag(entries, "D3");
                        TlvEntry random = TlvParser.findTag(entries, "D8");
                        TlvEntry vendorIdTlv = TlvParser.findTag(entries, "DF25");
                        TlvEntry terminalSettingVersionTlv = TlvParser.findTag(entries, "DF5E");
                        TlvEntry deviceSettingVersionTlv = TlvParser.findTag(entries, "DF5D");
                        TlvEntry mainProcessorVersionTlv = TlvParser.findTag(entries, "D7");
                        TlvEntry coprocessorVersionTlv = TlvParser.findTag(entries, "DF10");

                        productId = degreeOfEntropy == null ? productId : degreeOfEntropy.value;
                        uid = random == null ? uid : random.value;
                        vendorId = vendorIdTlv == null ? vendorId : vendorIdTlv.value;
                        terminalSettingVersion = terminalSettingVersionTlv == null ? terminalSettingVersion : new String(HexUtil.hexToBytes(terminalSettingVersionTlv.value));
                        deviceSettingVersion = deviceSettingVersionTlv == null ? deviceSettingVersion : new String(HexUtil.hexToBytes(deviceSettingVersionTlv.value));
                        mainProcessorVersion = mainProcessorVersionTlv == null ? mainProcessorVersion : new String(HexUtil.hexToBytes(mainProcessorVersionTlv.value));
                        coprocessorVersion = coprocessorVersionTlv == null ? coprocessorVersion : new String(HexUtil.hexToBytes(coprocessorVersionTlv.value));
                        // When the coprocessor version is empty, the main processor version moves
                        // into firmwareVersion and mainProcessorVersion is cleared.
                        if (coprocessorVersion.equals("")) {
                            firmwareVersion = mainProcessorVersion;
                            mainProcessorVersion = "";
                        }
                    }
                } catch (Exception ex) {
                }

                result.put("bootloaderVersion", bootloaderVersion);
                result.put("firmwareVersion", firmwareVersion);
                result.put("isUsbConnected", isUsbConnected);
                result.put("isCharging", isCharging);
                result.put("batteryLevel", batteryLevel);
                result.put("batteryPercentage", batteryPercentage);
                result.put("hardwareVersion", hardwareVersion);
                result.put("isSupportedTrack1", isSupportedTrack1);
                result.put("isSupportedTrack2", isSupportedTrack2);
                result.put("isSupportedTrack3", isSupportedTrack3);
                result.put("productId", productId);
                // The same product id is stored under both "productId" and "productID".
                result.put("productID", productId);
                result.put("pinKsn", pinKsn);
                result.put("emvKsn", emvKsn);
                result.put("trackKsn", trackKsn);
                result.put("terminalSettingVersion", terminalSettingVersion);
                result.put("deviceSettingVersion", deviceSettingVersion);
                result.put("vendorID", vendorId);
                result.put("formatID", formatId);
                result.put("isSupportedNfc", isSupportedNfc);
                result.put("uid", uid);
                result.put("csn", csn);
                result.put("mainProcessorVersion", mainProcessorVersion);
                result.put("coprocessorVersion", coprocessorVersion);

                // The ACK is sent only after the whole payload has been decoded. An exception in
                // the fixed-layout part skips both the ACK and the callback and leads to
                // onUnexpectedResponse instead.
                acknowledge(audioChunk);
                listener2.onDeviceInfo(result);
            } else if (command == 0x0D) {
                // Card removal is acknowledged and reported without reading the payload.
                acknowledge(audioChunk);

                listener2.onCardRemoved();
            } else if (command == 0x0F) {
                String responseStr;
                // The joined response goes to the listener as hex once the last block arrives.
                // Earlier blocks are only acknowledged, inside readMultiBlock.
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    listener2.onDataResponse(responseStr);
                }
            } else if (command == 0x15) {
                String responseStr;
                // Joined the same way as 0x0F, but reported through onCommandData.
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    listener2.onCommandData(responseStr);
                }
            } else if (command == 0x19) {
                String responseStr;
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    listener2.onTrackpadData(responseStr);
                }
            } else if (command == 0x11) {
                byte[] truncatedData = audioChunk.getData();
                // Byte 0 selects the outcome. A value with no mapping, such as 0x08, is reported
                // as unexpected and is not acknowledged.
                int result = truncatedData[0] & 0xFF;
                EmvOutcome emvResult;
                if (result == 0x00) {  // EMV result - TA
                    emvResult = EmvOutcome.APPROVED;
                } else if (result == 0x01) {
                    emvResult = EmvOutcome.TERMINATED;
                } else if (result == 0x02) {
                    emvResult = EmvOutcome.DECLINED;
                } else if (result == 0x03) {
                    emvResult = EmvOutcome.CANCEL;
                } else if (result == 0x04) {
                    emvResult = EmvOutcome.CAPK_FAIL;
                } else if (result == 0x05) {
                    emvResult = EmvOutcome.NOT_ICC;
                } else if (result == 0x06) {
                    emvResult = EmvOutcome.SELECT_APP_FAIL;
                } else if (result == 0x07) {
                    emvResult = EmvOutcome.DEVICE_ERROR;
                } else if (result == 0x0D) {
                    emvResult = EmvOutcome.APPLICATION_BLOCKED;
                } else if (result == 0x14) {
                    emvResult = EmvOutcome.ICC_CARD_REMOVED;
                } else {
                    listener2.onUnexpectedResponse(command);
                    return;
                }

                // Add any extra data as a hashtable
                Hashtable<String, String> extraData = new Hashtable<String, String>();
                // Receipt data is optional. Byte 1 gives its length and the data follows from byte
                // 2; for example, a length of 0x04 copies bytes 2–5 as 8 hex characters under
                // "receiptData". Without byte 1, the table stays empty.
                if (1 < truncatedData.length) {
                    int receiptDataLength = (truncatedData[1] & 0xFF);
                    byte[] receiptDataBytes = new byte[receiptDataLength];
                    System.arraycopy(truncatedData, 2, receiptDataBytes, 0, receiptDataBytes.length);
                    String receiptDataStr = HexUtil.bytesToHex(receiptDataBytes);
                    extraData.put("receiptData", receiptDataStr);
                }
                // The ACK comes after the receipt data is read, so a payload shorter than its
                // stated receipt length ends in onUnexpectedResponse without an ACK.
                acknowledge(audioChunk);
                listener2.onEmvResult(emvResult, extraData);
            } else if (command == 0x1B) {
                String responseStr;
                if ((responseStr = readMultiBlock(audioChunk)) != null) {
                    listener2.onApduResponse(responseStr);
                }
            } else if (command == 0x1D) {
                // The whole payload is hex-encoded before the ACK and passed to the listener
                // without further parsing.
                String respData = HexUtil.bytesToHex(audioChunk.getData());
                acknowledge(audioChunk);
                listener2.onParameterResponse(respData);
            } else if (command == (byte) 0x81) {
                acknowledge(audioChunk);
                listener2.onLedPolled();
            } else if (command == 0x21) {
                byte[] responseBytes = audioChunk.getData();
                // Byte 0 selects a message. Values 0x01, 0x08 and any unmapped value are
                // acknowledged without a callback.
                byte result = responseBytes[0];
                DisplayMessage displayMessage;
                if (result == 0x01) {  // OK
                    acknowledge(audioChunk);
                    return;
                } else if (result == 0x02) {   // AMOUNT_OK_OR_NOT
                    displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
                } else if (result == 0x03) {   // APPROVED
                    displayMessage = DisplayMessage.APPROVED;
                } else if (result == 0x04) {   // CALL_YOUR_BANK
                    displayMessage = DisplayMessage.CALL_YOUR_BANK;
                } else if (result == 0x05) {   // CANCEL_OR_ENTER
                    displayMessage = DisplayMessage.CANCEL_OR_ENTER;
                } else if (result == 0x06) {   // CARD_ERROR
                    displayMessage = DisplayMessage.CARD_ERROR;
                } else if (result == 0x07) {   // DECLINED
                    displayMessage = DisplayMessage.DECLINED;
                } else if (result == 0x08) {   // ENTER_AMOUNT
                    acknowledge(audioChunk);
                    return;
                } else if (result == 0x09) {   // ENTER_PIN
                    displayMessage = DisplayMessage.ENTER_PIN;
                } else if (result == 0x0A) {   // INCORRECT_PIN
                    displayMessage = DisplayMessage.INCORRECT_PIN;
                } else if (result == 0x0B) {     // INSERT_CARD
                    displayMessage = DisplayMessage.INSERT_CARD;
                } else if (result == 0x0C) {    // NOT_ACCEPTED
                    displayMessage = DisplayMessage.NOT_ACCEPTED;
                } else if (result == 0x0D) {    // PIN_OK
                    displayMessage = DisplayMessage.PIN_OK;
                } else if (result == 0x0E) {    // PLEASE_WAIT
                    displayMessage = DisplayMessage.PLEASE_WAIT;
                } else if (result == 0x0F) {    // PROCESSING_ERROR
                    displayMessage = DisplayMessage.PROCESSING_ERROR;
                } else if (result == 0x10) {    // REMOVE_CARD
                    displayMessage = DisplayMessage.REMOVE_CARD;
                } else if (result == 0x11) {    //  USE_CHIP_READER
                    displayMessage = DisplayMessage.USE_CHIP_READER;
                } else if (result == 0x12) {    // USE_MAG_STRIPE
                    displayMessage = DisplayMessage.USE_MAG_STRIPE;
                } else if (result == 0x13) {    // TRY_AGAIN
                    displayMessage = DisplayMessage.TRY_AGAIN;
                } else if (result == 0x14) {    // REFER_TO_YOUR_PAYMENT_DEVICE
                    displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                } else if (result == 0x15) {    // TRANSACTION_TERMINATED
                    displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
                } else if (result == 0x16) {    // TRY_ANOTHER_INTERFACE
                    displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
                } else if (result == 0x17) {    // ONLINE_REQUIRED
                    displayMessage = DisplayMessage.ONLINE_REQUIRED;
                } else if (result == 0x18) {    // PROCESSING
                    displayMessage = DisplayMessage.PROCESSING;
                } else if (result == 0x19) {    // WELCOME
                    displayMessage = DisplayMessage.WELCOME;
                } else if (result == 0x1A) {    // PRESENT_ONLY_ONE_CARD
                    displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
                } else if (result == 0x1B) {    // CAPK_LOADING_FAILED
                    displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
                } else if (result == 0x1F) {    // LAST_PIN_TRY
                    displayMessage = DisplayMessage.LAST_PIN_TRY;
                } else if (result == 0x21) {    // SELECT_ACCOUNT
                    displayMessage = DisplayMessage.SELECT_ACCOUNT;
                } else {
                    acknowledge(audioChunk);
                    return;
                }
                acknowledge(audioChunk);
                listener2.onDisplayMessage(displayMessage);
            } else if (command == 0x23) {
                acknowledge(audioChunk);
                listener2.onCapkFileListCreated();
            } else if (command == 0x25) {
                acknowledge(audioChunk);
                listener2.onAppFileListCreated();
            } else if (command == 0x30) {
                byte[] data = audioChunk.getData();
                // A byte 0 of 0 reports true to onPinChanged, and any other value reports false.
                // The ACK is sent before this check.
                int result = data[0] & 0xFF;

                acknowledge(audioChunk);
                boolean response;
                if (result == 0) {
                    response = true;
                } else {
                    response = false;
                }
                listener2.onPinChanged(response);
            } else if (command == 0x32) {
                // 0x32 reports SWIPE_OR_INSERT and 0x35 reports INSERT. Neither branch reads the
                // payload.
                acknowledge(audioChunk);
                listener2.onSwipeModeStarted(SwipeMode.SWIPE_OR_INSERT);
            } else if (command == 0x35) {
                acknowledge(audioChunk);
                listener2.onSwipeModeStarted(SwipeMode.INSERT);
            } else if (command == 0x43) {
                byte[] responseBytes = audioChunk.getData();
                // A one-byte payload is reported as a communication error. Otherwise the last byte
                // is a CRC over all the bytes before it, and it is checked before anything else is
                // read.
                if (responseBytes.length == 1) {
                    acknowledge(audioChunk);
                    listener2.onError(ErrorCode.COMM_ERROR, "");
                    return;
                }

                byte[] crcData = new byte[responseBytes.length - 1];
                System.arraycopy(responseBytes, 0, crcData, 0, crcData.length);
                int receivedCrc = responseBytes[responseBytes.length - 1] & 0xFF;
                int calculatedCrc = Checksum.calculateCrc(crcData);
                if (receivedCrc == calculatedCrc) {
                    byte[] packet = audioChunk.getData();
                    // With the CRC byte dropped, the rest starts with a part count and a block
                    // number, like readMultiBlock's header. It fills the same responseBuffer and
                    // blockIndex.
                    byte[] truncatedData = new byte[packet.length - 1];
                    System.arraycopy(packet, 0, truncatedData, 0, truncatedData.length);

                    String statusResponse = null;
                    int parts = truncatedData[0] & 0xFF;
                    int currentBlock = truncatedData[1] & 0xFF;

                    // The block rules match readMultiBlock. Block 1 clears the buffer, and a block
                    // out of order is reported as unexpected without being appended or
                    // acknowledged.
                    if (currentBlock == 1) {
                        responseBuffer.reset();
                        blockIndex = 0;
                    }
                    if (blockIndex + 1 != currentBlock) {
                        listener2.onUnexpectedResponse(audioChunk.getCommand());
                    } else {
                        responseBuffer.write(truncatedData, 2, truncatedData.length - 2);
                        blockIndex++;
                        acknowledge(audioChunk);
                        if (currentBlock == parts) {
                            statusResponse = HexUtil.bytesToHex(responseBuffer.toByteArray());
                        }
                    }
                    if (statusResponse != null) {
                        // In the joined hex, the first 20 characters (10 bytes) are the ksn and
                        // the rest is the encrypted data. For example, a 26-byte joined payload
                        // gives 20 ksn characters and 32 data characters.
                        String ksn = statusResponse.substring(0, 20);
                        String encData = statusResponse.substring(20);
                        Hashtable<String, String> extraDataHash = new Hashtable<String, String>();
                        extraDataHash.put("ksn", ksn);
                        extraDataHash.put("encData", encData);
                        listener2.onEncryptedData(true, extraDataHash);
                        return;
                    }
                    // not complete yet: ask for the next block after a short delay
                    (new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {

                            }
                            // While statusResponse is null, including after an out-of-order block,
                            // the next block is requested from a new thread after 100 ms. That
                            // call runs outside handleMessage's lock, and an interrupted sleep
                            // just makes the request sooner.
                            listener2.requestNextBlock();
                        }
                    })).start();
                } else {
                    // On a CRC mismatch the chunk is acknowledged and reported as an UNKNOWN
                    // error, and nothing is appended.
                    acknowledge(audioChunk);
                    listener2.onError(ErrorCode.UNKNOWN, "");
                }
            } else if (command == 0x33) {
                byte[] truncatedData = audioChunk.getData();
                // Byte 0 is read as a signed int. The comparison with (byte) 0xF8 works because
                // both sides are sign-extended; for example, 0xF8 gives -8 on each side. Unmapped
                // values are reported as unexpected without an ACK.
                int result = truncatedData[0];
                PinResult pinResult;
                if (result == (byte) 0xF8) {
                    pinResult = PinResult.ENTERED;
                } else if (result == (byte) 0xFF) {
                    pinResult = PinResult.BYPASS;
                } else if (result == (byte) 0xFE) {
                    pinResult = PinResult.CANCEL;
                } else if (result == (byte) 0xFD) {
                    pinResult = PinResult.TIMEOUT;
                } else if (result == (byte) 0xFC) {
                    pinResult = PinResult.INCORRECT_PIN;
                } else {
                    listener2.onUnexpectedResponse(command);
                    return;
                }

                acknowledge(audioChunk);
                // The PIN result is reported with an empty table.
                Hashtable<String, String> extraDataHash = new Hashtable<String, String>();
                listener2.onPinResult(pinResult, extraDataHash);
            } else if (command == 0x7D) {
                byte[] truncatedData = audioChunk.getData();
                // The chunk is always acknowledged. Only a non-zero byte 0 produces a callback, a
                // COMM_ERROR; a zero byte reports nothing.
                byte respResult = truncatedData[0];

                acknowledge(audioChunk);
                if (respResult != 0x00) {
                    listener2.onError(ErrorCode.COMM_ERROR, "");
                }
            } else if (command == (byte) 0x91) {
                // Used for OTA (over the air)
                byte[] updateData = audioChunk.getData();
                // The ACK is sent before the OTA controller receives the data. A payload is passed
                // as hex together with false, and a null payload as an empty string together with
                // true. Anything thrown there, errors included, becomes an UNKNOWN error.
                acknowledge(audioChunk);
                try {
                    if (updateData != null) {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(false, HexUtil.bytesToHex(updateData));
                    } else {
                        //UPDATE_RESULT_FAIL
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
                    }
                } catch (Throwable ex) {
                    listener2.onError(ErrorCode.UNKNOWN, "");
                }
            } else if (command == (byte) 0xA3) {
                // This response is only acknowledged.
                acknowledge(audioChunk);
            } else if (command == (byte) 0xA1) {
                // The chunk is acknowledged first. The payload is then run through Crypto.decode
                // and parsed as TLV, and tags DE (status), DF827E (data) and DF827F (error
                // message) are read.
                acknowledge(audioChunk);
                byte[] inputData = audioChunk.getData();

                List<TlvEntry> topEntries = TlvParser.parseTlv(Crypto.decode(inputData));
                String DE = TlvParser.getTag(topEntries, "DE").value;
                String dataEnc = TlvParser.getTag(topEntries, "DF827E").value;
                String errorMessageEnc = TlvParser.getTag(topEntries, "DF827F").value;

                if (DE != null) {
                    try {
                        // DE is parsed as hex. 0 means success, reported with "data"; 1 means
                        // failure, reported with "errorMessage"; anything else is an UNKNOWN
                        // error. For example, a DE value of "01" gives failure.
                        int deStatus = Integer.parseInt(DE, 16);
                        boolean success;
                        switch (deStatus) {
                            case 0:
                                success = true;
                                break;
                            case 1:
                                success = false;
                                break;
                            default:
                                // unknown error
                                listener2.onError(ErrorCode.UNKNOWN, "");
                                return;
                        }

                        // Missing data becomes an empty string. The error message is run through
                        // Crypto.decode a second time and turned into text.
                        dataEnc = dataEnc == null ? "" : dataEnc;
                        errorMessageEnc = errorMessageEnc == null ? "" : new String(Crypto.decode(errorMessageEnc));

                        Hashtable<String, String> extraDataHash = new Hashtable<String, String>();
                        if (success) {
                            extraDataHash.put("data", dataEnc);
                        } else {
                            extraDataHash.put("errorMessage", errorMessageEnc);
                        }
                        listener2.onEncryptDataResult(success, extraDataHash);
                    } catch (Exception ex) {
                        listener2.onError(ErrorCode.UNKNOWN, "");
                    }
                } else {
                    listener2.onError(ErrorCode.UNKNOWN, "");
                }
            } else if (command == 0x5F) {
                // no action for this response
            } else if (command == 0x57) {
                // Bytes 0–1 are a currency code kept as 4 hex digits, and bytes 2–7 are the amount
                // as 12 digits. When the payload has at least 14 bytes, bytes 8–13 hold an
                // optional cashback amount in the same form.
                byte[] inputData = audioChunk.getData();

                int offset = 0;
                byte[] amountBytes = new byte[2];
                System.arraycopy(inputData, offset, amountBytes, 0, amountBytes.length);
                offset += amountBytes.length;
                String currencyCode = HexUtil.bytesToHex(amountBytes);

                byte[] magnitudeBytes = new byte[6];
                System.arraycopy(inputData, offset, magnitudeBytes, 0, magnitudeBytes.length);
                offset += magnitudeBytes.length;
                String unsignedArqc = HexUtil.bytesToHex(magnitudeBytes);

                // Cashback amount, if previously set
                String cashbackArqc = "";
                if (inputData.length >= 14) {
                    byte[] cashbackMagnitudeBytes = new byte[6];
                    System.arraycopy(inputData, offset, cashbackMagnitudeBytes, 0, cashbackMagnitudeBytes.length);
                    cashbackArqc = HexUtil.bytesToHex(cashbackMagnitudeBytes);
                }

                // The currency code looks up how many of the trailing digits are decimals.
                int decimalPlacesNumber = CardReaderBase.decimalPlaces.get(currencyCode).intValue();
                // A point is inserted that many digits from the end, then leading zeros are
                // stripped. For example, with 2 places, "000000001234" becomes "0000000012.34" and
                // then "12.34".
                String amountArqc = unsignedArqc.substring(0, unsignedArqc.length() - decimalPlacesNumber) + "." + unsignedArqc.substring(unsignedArqc.length() - decimalPlacesNumber);
                while (amountArqc.startsWith("0")) {
                    amountArqc = amountArqc.substring(1);
                }
                // Cashback is formatted the same way, but only when it is present; otherwise it is
                // reported as "".
                if (!cashbackArqc.equals("")) {
                    cashbackArqc = cashbackArqc.substring(0, cashbackArqc.length() - decimalPlacesNumber) + "." + cashbackArqc.substring(cashbackArqc.length() - decimalPlacesNumber);
                    while (cashbackArqc.startsWith("0")) {
                        cashbackArqc = cashbackArqc.substring(1);
                    }
                }
                // A bare leading point gets a zero put back, and a trailing point is removed. With
                // 2 places, "000000000005" gives ".05" and then "0.05"; with 0 places,
                // "000000001234." becomes "1234".
                if (amountArqc.startsWith(".")) {
                    amountArqc = "0" + amountArqc;
                }
                if (amountArqc.endsWith(".")) {
                    amountArqc = amountArqc.substring(0, amountArqc.length() - 1);
                }
                if (cashbackArqc.startsWith(".")) {
                    cashbackArqc = "0" + cashbackArqc;
                }
                if (cashbackArqc.endsWith(".")) {
                    cashbackArqc = cashbackArqc.substring(0, cashbackArqc.length() - 1);
                }

                Hashtable<String, String> extraDataHash = new Hashtable<String, String>();
                extraDataHash.put("amount", amountArqc);
                extraDataHash.put("cashbackAmount", cashbackArqc);
                extraDataHash.put("currencyCode", currencyCode);
                acknowledge(audioChunk);
                listener2.onAmountReceived(extraDataHash);
            } else if (command == 0x59) {
                byte[] inputData = audioChunk.getData();
                // The contactless type byte is passed on less one, so 0x01 becomes 0. Byte 1 equal
                // to 0x01 means force online.
                int CTLSType = inputData[0] & 0xFF;
                boolean isForceOnline = (inputData[1] == 0x01);
                acknowledge(audioChunk);
                listener2.onContactlessResult(CTLSType - 1, isForceOnline);
            } else if (command == 0x5B) {
                acknowledge(audioChunk);
                listener2.onHotSwap();
            } else if (command == 0x47) {
                byte[] inputData = audioChunk.getData();
                // The chunk is acknowledged first. Byte 0 values 0x00–0x04 map to a ChipResult,
                // and any other value is an UNKNOWN error.
                byte result = inputData[0];
                acknowledge(audioChunk);
                if (result == 0x00) {   // success
                    listener2.onSetMemoryResult(ChipResult.SUCCESS);
                } else if (result == 0x01) {
                    listener2.onSetMemoryResult(ChipResult.TAG_NOT_FOUND);
                } else if (result == 0x02) {
                    listener2.onSetMemoryResult(ChipResult.LENGTH_INCORRECT);
                } else if (result == 0x03) {
                    listener2.onSetMemoryResult(ChipResult.TLV_INCORRECT);
                } else if (result == 0x04) {
                    listener2.onSetMemoryResult(ChipResult.BOOTLOADER_NOT_SUPPORT);
                } else {  // unknown error
                    listener2.onError(ErrorCode.UNKNOWN, "");
                }
            } else if (command == 0x49) {
                byte[] inputData = audioChunk.getData();
                // After status 0x00, the remaining bytes are returned as hex; the other statuses
                // return "". The codes differ from 0x47: here 0x02 is TAG_INCORRECT and 0x03 is
                // BOOTLOADER_NOT_SUPPORT.
                byte respResult = inputData[0];

                if (respResult == 0x00) {  //SUCCESS
                    byte[] dataBytes = new byte[audioChunk.getData().length - 1];
                    System.arraycopy(audioChunk.getData(), 1, dataBytes, 0, dataBytes.length);
                    String dataStr = HexUtil.bytesToHex(dataBytes);

                    acknowledge(audioChunk);
                    listener2.onGetMemoryResult(ChipResult.SUCCESS, dataStr);
                } else if (respResult == 0x01) { //TAG_NOT_FOUND
                    acknowledge(audioChunk);
                    listener2.onGetMemoryResult(ChipResult.TAG_NOT_FOUND, "");
                } else if (respResult == 0x02) { // TAG_INCORRECT
                    acknowledge(audioChunk);
                    listener2.onGetMemoryResult(ChipResult.TAG_INCORRECT, "");
                } else if (respResult == 0x03) { // BOOTLOADER_NOT_SUPPORT
                    acknowledge(audioChunk);
                    listener2.onGetMemoryResult(ChipResult.BOOTLOADER_NOT_SUPPORT, "");
                } else {  // unknown error
                    acknowledge(audioChunk);
                    listener2.onError(ErrorCode.UNKNOWN, "");
                }
            } else if (command == 0x2D) {
                byte[] inputData = audioChunk.getData();
                // An empty payload is a failure and is acknowledged here. Otherwise readMultiBlock
                // joins the blocks and acknowledges each one, and the joined hex goes to
                // onEncryptedPan only when the last block arrives.
                if (inputData == null || inputData.length == 0) {
                    acknowledge(audioChunk);
                    listener2.onEncryptedPan(false, "");
                } else {
                    String panEncStr;
                    if ((panEncStr = readMultiBlock(audioChunk)) != null) {
                        listener2.onEncryptedPan(true, panEncStr);
                    }
                }
            } else if (command == 0x4D) {
                String resultString;
                // The commands 0x4D and 0x93 report joined responses through onCommandData, and
                // 0x95 and 0x97 through onDataResponse. All four wait for the last block.
                if ((resultString = readMultiBlock(audioChunk)) != null) {
                    listener2.onCommandData(resultString);
                }
            } else if (command == (byte) 0x95) {
                String resultString;
                if ((resultString = readMultiBlock(audioChunk)) != null) {
                    listener2.onDataResponse(resultString);
                }
            } else if (command == (byte) 0x97) {
                String resultString;
                if ((resultString = readMultiBlock(audioChunk)) != null) {
                    listener2.onDataResponse(resultString);
                }
            } else if (command == (byte) 0x93) {
                String resultString;
                if ((resultString = readMultiBlock(audioChunk)) != null) {
                    listener2.onCommandData(resultString);
                }
            } else if (command == 0x45) {
                byte[] receivedResponse = audioChunk.getData();
                String sigResp = "";
                // A null or empty payload gives an empty signature response; otherwise the payload
                // is passed as hex.
                if (receivedResponse != null && receivedResponse.length > 0) {
                    sigResp = HexUtil.bytesToHex(receivedResponse);
                }
                acknowledge(audioChunk);
                listener2.onSignatureResponse(sigResp);
            } else if (command == 0x27) {
                // This local responseBuffer shadows the field and holds only this chunk's payload.
                // A null or empty payload reports failure with empty values and code 0.
                byte[] responseBuffer = audioChunk.getData();
                if (responseBuffer == null || responseBuffer.length == 0) {
                    acknowledge(audioChunk);
                    listener2.onSessionKeyResult(false, "", "", 0);
                } else {

                    // The last byte is a CRC over every byte before it. The rest of the payload is
                    // read only when the two match.
                    byte[] decryptedResponse = new byte[responseBuffer.length - 1];
                    System.arraycopy(responseBuffer, 0, decryptedResponse, 0, decryptedResponse.length);
                    int receivedCrc = responseBuffer[responseBuffer.length - 1] & 0xFF;
                    int calculatedCrc = Checksum.calculateCrc(decryptedResponse);

                    if (receivedCrc == calculatedCrc) {
                        // Bytes 0–9 are the confirmation code, bytes 10–11 a big-endian response
                        // code, and bytes from 12 up to the byte before the CRC the encrypted ksn.
                        // For example, bytes 10–11 of 0x01 0x02 give 258, and a 30-byte payload
                        // leaves 17 ksn bytes.
                        byte[] sessionKeyConfirmationCode = new byte[10];
                        System.arraycopy(responseBuffer, 0, sessionKeyConfirmationCode, 0, sessionKeyConfirmationCode.length);

                        int rspCode = ((responseBuffer[10] & 0xFF) << 8) | (responseBuffer[11] & 0xFF);

                        byte[] encryptedKsnBytes = new byte[responseBuffer.length - 13];
                        System.arraycopy(responseBuffer, 12, encryptedKsnBytes, 0, encryptedKsnBytes.length);

                        acknowledge(audioChunk);
                        listener2.onSessionKeyResult(true, HexUtil.bytesToHex(sessionKeyConfirmationCode), HexUtil.bytesToHex(encryptedKsnBytes), rspCode);
                    } else {
                        acknowledge(audioChunk);
                        listener2.onError(ErrorCode.UNKNOWN, "");
                    }
                }
            } else if (command == 0x29) {
                byte[] inputData = audioChunk.getData();
                // The chunk is acknowledged, then a byte 0 of 0x00 reports true to onKcvSent and
                // any other value reports false.
                byte respResult = inputData[0];
                acknowledge(audioChunk);
                if (respResult == 0x00) { //SUCCESS
                    listener2.onKcvSent(true);
                } else {
                    listener2.onKcvSent(false);
                }
            } else if (command == 0x79) {
                byte[] responseBuffer = audioChunk.getData();
                // A null or empty payload reports failure with code 0 and is acknowledged here.
                // Otherwise the blocks are joined by readMultiBlock.
                if (responseBuffer == null || responseBuffer.length == 0) {
                    acknowledge(audioChunk);
                    listener2.onDynamicKeyResult(false, "", 0);
                } else {
                    String resultString;
                    if ((resultString = readMultiBlock(audioChunk)) != null) {
                        // The joined hex is turned back into bytes, and the last byte is a CRC
                        // over the rest. Bytes 0–1 are a big-endian response code and bytes from 2
                        // up to the CRC are the encrypted ksn; for example, 15 bytes leave 12 ksn
                        // bytes.
                        byte[] decryptedResponse = HexUtil.hexToBytes(resultString);

                        byte[] receivedCheck = new byte[decryptedResponse.length - 1];
                        System.arraycopy(decryptedResponse, 0, receivedCheck, 0, receivedCheck.length);
                        int receivedCrc = decryptedResponse[decryptedResponse.length - 1] & 0xFF;
                        int calculatedCrc = Checksum.calculateCrc(receivedCheck);

                        if (receivedCrc == calculatedCrc) {
                            int rspCode = ((decryptedResponse[0] & 0xFF) << 8) | (decryptedResponse[1] & 0xFF);

                            byte[] encryptedKsnBytes = new byte[decryptedResponse.length - 3];
                            System.arraycopy(decryptedResponse, 2, encryptedKsnBytes, 0, encryptedKsnBytes.length);

                            // No ACK is sent here, because readMultiBlock already acknowledged
                            // each block.
                            listener2.onDynamicKeyResult(true, HexUtil.bytesToHex(encryptedKsnBytes), rspCode);
                        } else {
                            listener2.onError(ErrorCode.UNKNOWN, "");
                        }
                    }
                }
            } else if (command == 0x51) {
                byte[] inputData = audioChunk.getData();
                // With 8 or more bytes the id is bytes 6–7; otherwise it is bytes 0–1. The id is
                // stored in the static CardReaderBase.deviceIdBytes.
                byte[] idBytes = new byte[2];
                if (inputData.length >= 8) {
                    System.arraycopy(inputData, 6, idBytes, 0, idBytes.length);
                } else {
                    System.arraycopy(inputData, 0, idBytes, 0, idBytes.length);
                }
                CardReaderBase.deviceIdBytes = idBytes;
                acknowledge(audioChunk);
                // After the ACK, the command held in DeviceCommands.pendingCommand is sent over
                // Bluetooth 2 or 4. Other connection types send nothing.
                if (CardReaderBase.getConnectionType() == ConnectionType.BLUETOOTH_2) {
                    listener2.sendViaBluetooth2(DeviceCommands.pendingCommand);
                } else if (CardReaderBase.getConnectionType() == ConnectionType.BLUETOOTH_4) {
                    listener2.sendViaBluetooth4(DeviceCommands.pendingCommand);
                }
            } else {
                // Any other command is treated as a possible ACK packet. Only payloads starting
                // with 0x50 0x01 are checked; all others are dropped without an ACK or a callback.
                byte responseData[] = audioChunk.getData();
                if (responseData[0] == 0x50 && responseData[1] == 0x01) { // ACK
                    byte[] packetData = new byte[responseData.length - 1];
                    System.arraycopy(responseData, 0, packetData, 0, packetData.length);
                    // The last byte is a checksum over every byte before it, computed with
                    // Checksum.calculate rather than calculateCrc. A mismatch is reported as
                    // CRC_ERROR.
                    int receivedChk = responseData[packetData.length];
                    int calculatedChk = (Checksum.calculate(packetData));
                    if (receivedChk == calculatedChk) {
                        listener2.onAck();
                    } else {
                        listener2.onError(ErrorCode.CRC_ERROR, "");
                    }
                }
            }
        } catch (Exception ex) {
            // An exception in any branch, such as an index past the end of a short payload, is
            // printed and reported as unexpected. Any ACK or callback made before the exception
            // stays done.
            ex.printStackTrace();
            listener2.onUnexpectedResponse(command);
        }
    }

    /**
     * Clears only the record of the last acknowledged command. The multi-block buffers and
     * counters are left as they are.
     */
    protected final void reset() {
        lastCommand = 0;
    }

    /**
     * Returns the command of the most recent ACK sent through acknowledge, or 0 after reset or
     * before any ACK.
     */
    protected final byte getLastCommand() {
        return lastCommand;
    }

    /**
     * <b>acknowledge:</b> <br>
     * Used to send ACK for the message received
     */
    private void acknowledge(AudioChunk audioChunk) {
        // The command is recorded before the ACK is sent, so getLastCommand already returns it
        // while sendAck runs.
        lastCommand = audioChunk.getCommand();
        audioChunk.getData();
        listener2.sendAck(lastCommand);
    }

    /**
     * <b>readMultiBlock:</b> <br>
     * Used to read multiple blocks data of the same command
     */
    private String readMultiBlock(AudioChunk audioChunk) {
        String response = null;
        byte inputData[] = audioChunk.getData();
        // Each chunk starts with the total part count and its own 1-based block number, followed
        // by the payload bytes.
        int parts = inputData[0] & 0xFF;
        int currentBlock = inputData[1] & 0xFF;
        // Block 1 always starts a new response and drops anything collected before, finished or
        // not.
        if (currentBlock == 1) {
            responseBuffer.reset();
            blockIndex = 0;
        }
        // A block out of order is reported as unexpected and is neither stored nor acknowledged,
        // so the caller gets null and reports nothing.
        if (blockIndex + 1 != currentBlock) {
            listener2.onUnexpectedResponse(audioChunk.getCommand());
            return null;
        }
        // Only the bytes after the two-byte header are kept.
        responseBuffer.write(inputData, 2, inputData.length - 2);
        blockIndex++;
        // Every accepted block is acknowledged here, so callers of this method do not send their
        // own ACK for it.
        acknowledge(audioChunk);

        // Only the last block returns the joined payload as hex. For example, with parts = 3,
        // blocks 1 and 2 return null and block 3 returns all three payloads; with parts = 1 the
        // result comes at once. The buffer is not cleared here; the next block 1 clears it.
        if (currentBlock == parts) {
            response = HexUtil.bytesToHex(responseBuffer.toByteArray());
        }
        return response;
    }
}
