/*
 * Decodes packets from the card reader by their type byte and reports each result to a
 * WisePadController, which also carries every reply back to the reader. handleMessage is the
 * single entry point, and each branch reads fixed offsets of the payload. Most branches
 * acknowledge through sendAck, which echoes the type with listener.sendByte and records it as the
 * current command. A packet that is rejected, or that throws while being decoded, is answered with
 * listener.sendByteAlt(type) instead. Longer messages arrive in numbered parts: readMultiPart and
 * the type 67 branch share one buffer and counter to join them, and type 7 keeps its own list
 * state.
 */
package unnamed;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * CipherNames - Protocol message handler for the card reader.
 *
 * Decodes incoming DataPacket messages by type and passes the results
 * on to the WisePadController.
 */
final class CipherNames {
    /**
     * Receives every decoded result and is also the reply channel: sendByte acknowledges a packet
     * and sendByteAlt rejects one.
     */
    WisePadController listener;
    /**
     * Holds the joined payload bytes, minus each part's two-byte header, of the multi-part message
     * being assembled. readMultiPart and the type 67 branch both use it, so any part numbered 1 of
     * any type discards what was collected before.
     */
    private ByteArrayOutputStream multiPartBuffer = new ByteArrayOutputStream();
    /**
     * Number of parts accepted so far in the current multi-part message; the next part is accepted
     * only if its part number equals partIndex + 1.
     */
    private int partIndex = 0;
    /**
     * Type of the last packet acknowledged by sendAck; it stays set until clearCommand puts it
     * back to zero.
     */
    private byte command;
    /**
     * Count of list parts accepted for type 7, kept apart from partIndex so list assembly has its
     * own sequence check.
     */
    private int listPartIndex = 0;
    /**
     * Names collected for type 7; it is created afresh whenever a list part numbered 1 is seen.
     */
    private ArrayList multiPartList;
    protected static final byte[] magicHeader = new byte[]{(byte)68, (byte)69, (byte)83, (byte)101, (byte)100, (byte)101, (byte)47, (byte)69};
    protected static final byte[] magicTrailer = new byte[]{-60, 29, 69, 113};
    /**
     * Ascending voltages used by the type 9 branch: the percentage becomes 5 times the index of
     * the last threshold the measured level exceeds. The 21 entries give results from 0 to 100. A
     * level at or below the first entry leaves the percentage empty.
     */
    private static final double[] batteryThresholds = new double[]{3.402, 3.561, 3.609, 3.63, 3.653, 3.671, 3.689, 3.7, 3.713, 3.726, 3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044};

    protected CipherNames(final WisePadController listener) {
        this.listener = listener;
    }

    /**
     * Dispatches on the packet type, compared as a signed Java byte, so -121 is 0x87 and -111 is
     * 0x91. The method holds the object lock, so two packets never update the reassembly fields at
     * the same time. Any exception thrown while decoding, such as an index past the end of a short
     * payload, ends in the outer catch, which rejects the packet.
     */
    protected final synchronized void handleMessage(final DataPacket dataPacket) {
        final byte type = dataPacket.getType();
        try {
            // Card detection result, which may arrive in parts. Only the final part gets past the
            // null check, and earlier parts have already been acknowledged inside readMultiPart.
            if (type == 123) {
                // Card detection result
                final String bytes = this.readMultiPart(dataPacket);
                if (bytes == null) {
                    return;
                }
                // The first byte of the joined data selects the result, and the bytes after it, if
                // any, are track data.
                final byte cardType = HexUtil.fromHex(bytes)[0];
                if (cardType == 0) {
                    this.listener.notifyResult(CardDetail.NONE);
                }
                else if (cardType == 1) {
                    this.listener.notifyResult(CardDetail.ICC);
                }
                else if (cardType == 2) {
                    this.listener.notifyResult(CardDetail.NOT_ICC);
                }
                else if (cardType == 3) {
                    this.listener.notifyResult(CardDetail.BAD_SWIPE);
                }
                else if (cardType == 4) {
                    // For results 4 and 7 the track bytes are everything after the result byte.
                    // For example, joined data of 5 bytes gives a 4-byte array starting at index
                    // 1.
                    final byte[] array = new byte[HexUtil.fromHex(bytes).length - 1];
                    System.arraycopy(HexUtil.fromHex(bytes), 1, array, 0, array.length);
                    this.listener.notifyResultWithData(CardDetail.MCR, new TrackData(array).toHashtable());
                }
                else if (cardType == 5) {
                    this.listener.notifyResult(CardDetail.MAG_HEAD_FAIL);
                }
                else if (cardType == 6) {
                    this.listener.notifyResult(CardDetail.NO_RESPONSE);
                }
                else if (cardType == 7) {
                    final byte[] array2 = new byte[HexUtil.fromHex(bytes).length - 1];
                    System.arraycopy(HexUtil.fromHex(bytes), 1, array2, 0, array2.length);
                    this.listener.notifyResultWithData(CardDetail.TRACK2_ONLY, new TrackData(array2).toHashtable());
                }
                else if (cardType == 9) {
                    // Result 9 attaches track data only when at least one byte follows the result
                    // byte; otherwise the notification carries a null table.
                    if (HexUtil.fromHex(bytes).length > 1) {
                        final byte[] array3 = new byte[HexUtil.fromHex(bytes).length - 1];
                        System.arraycopy(HexUtil.fromHex(bytes), 1, array3, 0, array3.length);
                        this.listener.notifyResultWithData(CardDetail.USE_ICC_CARD, new TrackData(array3).toHashtable());
                    }
                    else {
                        this.listener.notifyResultWithData(CardDetail.USE_ICC_CARD, null);
                    }
                }
                else if (cardType == 10) {
                    // Result 10 only reports entry status. Result values with no branch here, such
                    // as 8, give no notification but still reach the clearTransaction step below.
                    this.listener.notifyEntryStatus(true);
                }
                // Every result except 3 ends the current transaction, so only result 3 leaves the
                // transaction open for another attempt.
                if (cardType != 3) {
                    this.listener.clearTransaction();
                }
            }
            else if (type == 113) {
                // PIN entry result
                final byte[] payload = dataPacket.getPayload();
                // All four keys are preset to empty strings, so every PIN event carries the same
                // key set even when only some values are known.
                final Hashtable hashtable = new Hashtable();
                hashtable.put("epb", "");
                hashtable.put("ksn", "");
                hashtable.put("randomNumber", "");
                hashtable.put("encWorkingKey", "");
                // Status 0 layout: byte 0 status, bytes 1 to 8 become "epb" as 16 hex characters,
                // and bytes 9 to 18 become "ksn" as 20 hex characters. The payload therefore needs
                // at least 19 bytes.
                if (payload[0] == 0) {
                    final byte[] array4 = new byte[8];
                    System.arraycopy(payload, 1, array4, 0, array4.length);
                    final String hex = HexUtil.toHex(array4);
                    final byte[] array5 = new byte[10];
                    System.arraycopy(payload, 9, array5, 0, array5.length);
                    final String hex2 = HexUtil.toHex(array5);
                    // A longer payload carries another field whose length is byte 19 and whose
                    // data starts at byte 20. It is converted to hex, but the result is not put in
                    // the table.
                    if (19 < payload.length) {
                        final byte[] array6 = new byte[payload[19] & 0xFF];
                        System.arraycopy(payload, 20, array6, 0, array6.length);
                        HexUtil.toHex(array6);
                    }
                    // The acknowledgement goes out before the listener is told, and the same order
                    // holds for each status below. A status byte not listed here gets neither an
                    // acknowledgement nor an event.
                    this.sendAck(dataPacket);
                    hashtable.put("epb", hex);
                    hashtable.put("ksn", hex2);
                    this.listener.notifyEvent(EventType.ENTERED, hashtable);
                }
                else if (payload[0] == 1) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.KEY_ERROR, hashtable);
                }
                else if (payload[0] == 2) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.NO_PIN, hashtable);
                }
                else if (payload[0] == -31) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.TIMEOUT, hashtable);
                }
                else if (payload[0] == -30) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.WRONG_PIN_LENGTH, hashtable);
                }
                else if (payload[0] == -29) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.CANCEL, hashtable);
                }
                else if (payload[0] == -28) {
                    this.sendAck(dataPacket);
                    this.listener.notifyEvent(EventType.NO_PIN, hashtable);
                }
            }
            else if (type == 115) {
                // Keypad entry result
                final byte[] payload2 = dataPacket.getPayload();
                // Keypad entry result. On status 0 the bytes after the status byte are the entered
                // text. Unlisted status bytes get no acknowledgement and no callback.
                if (payload2[0] == 0) {
                    final byte[] array7 = new byte[payload2.length - 1];
                    System.arraycopy(payload2, 1, array7, 0, array7.length);
                    this.sendAck(dataPacket);
                    // new String(byte[]) decodes with the platform default charset.
                    this.listener.notifyReadResult(Command.ENTERED, new String(array7));
                }
                else if (payload2[0] == -31) {
                    this.sendAck(dataPacket);
                    this.listener.notifyReadResult(Command.TIMEOUT, "");
                }
                else if (payload2[0] == -30) {
                    this.sendAck(dataPacket);
                    this.listener.notifyReadResult(Command.WRONG_LENGTH, "");
                }
                else if (payload2[0] == -29) {
                    this.sendAck(dataPacket);
                    this.listener.notifyReadResult(Command.CANCEL, "");
                }
                else if (payload2[0] == -28) {
                    this.sendAck(dataPacket);
                    this.listener.notifyReadResult(Command.BYPASS, "");
                }
            }
            else if (type == -121) {
                final byte[] payload3 = dataPacket.getPayload();
                // The branch is chosen by payload length alone. One byte gives success when it is
                // 0 and failure for any other value. Exactly 10 bytes are passed on whole as 20
                // hex characters with a success prompt.
                if (payload3.length == 1) {
                    if (payload3[0] == 0) {
                        this.sendAck(dataPacket);
                        this.listener.notifyPrompt(PromptType.SUCCESS);
                    }
                    else {
                        this.sendAck(dataPacket);
                        this.listener.notifyPrompt(PromptType.FAIL);
                    }
                }
                else if (payload3.length == 10) {
                    this.sendAck(dataPacket);
                    this.listener.notifyPromptWithText(PromptType.SUCCESS, HexUtil.toHex(payload3));
                }
                else {
                    // Any other length is rejected without an acknowledgement.
                    this.listener.sendByteAlt(type);
                }
            }
            else if (type == 5) {
                // The static extendedData flag is set for the whole controller by whether the
                // packet has any payload, before transaction data is requested.
                this.sendAck(dataPacket);
                if (dataPacket.getPayload().length > 0) {
                    WisePadController.extendedData = true;
                }
                else {
                    WisePadController.extendedData = false;
                }
                this.listener.requestTransactionData();
            }
            else if (type == 7) {
                // List of names, sent in parts
                final String bytes2 = this.readMultiPart(dataPacket);
                if (bytes2 == null) {
                    return;
                }
                // Type 7 list. The first two bytes of the joined data, not of the packet, are read
                // as the total n and the index n2, and the text after them runs up to the first
                // zero byte or the end.
                final byte[] fromHex = HexUtil.fromHex(bytes2);
                final int n = fromHex[0] & 0xFF;
                final int n2 = fromHex[1] & 0xFF;
                // Index 1 starts a new list and restarts the list counter.
                if (n2 == 1) {
                    this.multiPartList = new ArrayList();
                    this.listPartIndex = 0;
                }
                // An out-of-order index is dropped silently here, because readMultiPart has
                // already acknowledged the packet.
                if (this.listPartIndex + 1 != n2) {
                    return;
                }
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int n3 = 2;
                while (n3 < fromHex.length && fromHex[n3] != 0) {
                    byteArrayOutputStream.write(fromHex[n3]);
                    ++n3;
                }
                // The text carried with index 1 is never added, so the list holds only the names
                // from index 2 onward.
                if (n2 != 1) {
                    this.multiPartList.add(new String(byteArrayOutputStream.toByteArray()));
                }
                ++this.listPartIndex;
                // The list is delivered once the index equals the total. For example, with total 3
                // the list is sent after index 3 and holds two names.
                if (n2 == n) {
                    this.listener.notifyList(this.multiPartList);
                }
            }
            else if (type == 11) {
                this.sendAck(dataPacket);
                this.listener.notifyDisplayType(DisplayType.KEYPAD);
            }
            else if (type == 9) {
                // Device information
                final byte[] payload2 = dataPacket.getPayload();
                // Device information. The fixed part uses bytes 0 to 11. Byte 1 encodes track
                // support, bytes 2 to 7 hold three version pairs, bytes 8 and 9 are USB and
                // charging flags, and bytes 10 and 11 hold the raw battery reading.
                final Hashtable hashtable2 = new Hashtable();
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
                // Only the codes 12, 23 and 123 are recognised; any other value leaves all three
                // track flags empty.
                if (payload2[1] == 12) {
                    isSupportedTrack1 = "true";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "false";
                }
                else if (payload2[1] == 23) {
                    isSupportedTrack1 = "false";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "true";
                }
                else if (payload2[1] == 123) {
                    isSupportedTrack1 = "true";
                    isSupportedTrack2 = "true";
                    isSupportedTrack3 = "true";
                }
                // The hardware version stays empty when either byte is 0xFF (signed -1). Each byte
                // is printed in decimal, so bytes 1 and 20 give "1.20".
                if (payload2[2] != -1 && payload2[3] != -1) {
                    hardwareVersion = (payload2[2] & 0xFF) + "." + (payload2[3] & 0xFF);
                }
                final String bootloaderVersion = (payload2[4] & 0xFF) + "." + (payload2[5] & 0xFF);
                // mainProcessorVersion starts equal to the short firmware version; the TLV block
                // below may replace it or move it.
                String firmwareVersion = (payload2[6] & 0xFF) + "." + (payload2[7] & 0xFF);
                String mainProcessorVersion = firmwareVersion;
                final boolean isUsbConnected = payload2[8] == 1;
                final boolean isCharging = payload2[9] == 1;
                final byte[] array8 = new byte[2];
                System.arraycopy(payload2, 10, array8, 0, array8.length);
                // The raw value is read big-endian from bytes 10 and 11, scaled, rounded to a
                // whole number, then divided by 1000. For example, 0x4000 = 16384 gives about
                // 3875.75, which rounds to 3876, so the level is "3.876".
                final String batteryLevel = Math.round(Integer.parseInt(HexUtil.toHex(array8), 16) / 47.0 * 69.0 / 5.0 * 3.3 / 4.096) / 1000.0 + "";
                // While charging the percentage stays empty. Otherwise 3.876 exceeds every
                // threshold up to index 15 (3.864) but not index 16 (3.893), so the percentage is
                // "75".
                if (!isCharging) {
                    int n4 = 0;
                    while (n4 < CipherNames.batteryThresholds.length && Double.parseDouble(batteryLevel) > CipherNames.batteryThresholds[n4]) {
                        batteryPercentage = 5 * n4 + "";
                        ++n4;
                    }
                }
                // i tracks the read position. It stays 12 for short payloads, so the TLV step
                // below starts right after the battery bytes.
                int i = 12;
                // Payloads of 18 bytes or more carry the product ID in bytes 12 and 13, three
                // version bytes in 14 to 16, and then four fields. Each field is a length byte
                // followed by that many bytes.
                if (payload2.length >= 18) {
                    final byte[] array9 = new byte[2];
                    System.arraycopy(payload2, 12, array9, 0, array9.length);
                    productId = HexUtil.toHex(array9);
                    final byte[] array10 = new byte[3];
                    System.arraycopy(payload2, 14, array10, 0, array10.length);
                    // The three bytes extend the firmware version and also become the coprocessor
                    // version. For example, "2.5" with bytes 01 02 03 becomes "2.5.010203".
                    firmwareVersion = firmwareVersion + "." + HexUtil.toHex(array10);
                    coprocessorVersion = HexUtil.toHex(array10);
                    i = 18;
                    // Byte 17 is the PIN KSN length. Each later length is read with i++, and its
                    // data starts right after that length byte, so the fields must appear in this
                    // order.
                    final int n6 = payload2[17] & 0xFF;
                    if (n6 > 0) {
                        final byte[] array11 = new byte[n6];
                        System.arraycopy(payload2, 18, array11, 0, array11.length);
                        pinKsn = HexUtil.toHex(array11);
                        i = n6 + 18;
                    }
                    final int n7 = payload2[i++] & 0xFF;
                    if (n7 > 0) {
                        final byte[] array12 = new byte[n7];
                        System.arraycopy(payload2, i, array12, 0, array12.length);
                        emvKsn = HexUtil.toHex(array12);
                        i += n7;
                    }
                    final int n8 = payload2[i++] & 0xFF;
                    if (n8 > 0) {
                        final byte[] array13 = new byte[n8];
                        System.arraycopy(payload2, i, array13, 0, array13.length);
                        trackKsn = HexUtil.toHex(array13);
                        i += n8;
                    }
                    // The fourth field is skipped over: it is converted to hex, the result is not
                    // kept, and i moves past it.
                    final int n9 = payload2[i++] & 0xFF;
                    if (n9 > 0) {
                        final byte[] array14 = new byte[n9];
                        System.arraycopy(payload2, i, array14, 0, array14.length);
                        HexUtil.toHex(array14);
                        i += n9;
                    }
                }
                String uid = "";
                String vendorID = "";
                String terminalSettingVersion = "";
                String deviceSettingVersion = "";
                try {
                    // Anything left is one length byte followed by a TLV block. Values found under
                    // the listed tags replace those set above, and tags that are absent keep the
                    // earlier values.
                    if (i < payload2.length) {
                        final int n10 = payload2[i] & 0xFF;
                        i++;
                        final byte[] array15 = new byte[n10];
                        System.arraycopy(payload2, i, array15, 0, n10);
                        final List tlv = ReaderEventForwarder2.parseTlv(HexUtil.toHex(array15));
                        final ParsedRecord tlv2 = ReaderEventForwarder2.findTlvByTag(tlv, "D3");
                        final ParsedRecord tlv3 = ReaderEventForwarder2.findTlvByTag(tlv, "D8");
                        final ParsedRecord tlv4 = ReaderEventForwarder2.findTlvByTag(tlv, "DF25");
                        final ParsedRecord tlv5 = ReaderEventForwarder2.findTlvByTag(tlv, "DF5E");
                        final ParsedRecord tlv6 = ReaderEventForwarder2.findTlvByTag(tlv, "DF5D");
                        final ParsedRecord tlv7 = ReaderEventForwarder2.findTlvByTag(tlv, "D7");
                        final ParsedRecord tlv8 = ReaderEventForwarder2.findTlvByTag(tlv, "DF10");
                        productId = tlv2 == null ? productId : tlv2.label;
                        uid = tlv3 == null ? uid : tlv3.label;
                        vendorID = tlv4 == null ? vendorID : tlv4.label;
                        // The values for these four tags are hex-encoded text and are turned back
                        // into a string. The D3, D8 and DF25 values are kept as hex.
                        terminalSettingVersion = tlv5 == null ? terminalSettingVersion : new String(HexUtil.fromHex(tlv5.label));
                        deviceSettingVersion = tlv6 == null ? deviceSettingVersion : new String(HexUtil.fromHex(tlv6.label));
                        mainProcessorVersion = tlv7 == null ? mainProcessorVersion : new String(HexUtil.fromHex(tlv7.label));
                        coprocessorVersion = tlv8 == null ? coprocessorVersion : new String(HexUtil.fromHex(tlv8.label));
                        // When no coprocessor version was found, the main processor version is
                        // reported as the firmware version and its own key is left empty. This
                        // swap happens only when a TLV block is present.
                        if (coprocessorVersion.equals("")) {
                            firmwareVersion = mainProcessorVersion;
                            mainProcessorVersion = "";
                        }
                    }
                }
                catch (Exception ex) {}
                // The TLV step swallows its own exceptions, so a malformed block still lets the
                // table be sent with the values gathered before the failure.
                hashtable2.put("bootloaderVersion", bootloaderVersion);
                hashtable2.put("firmwareVersion", firmwareVersion);
                hashtable2.put("isUsbConnected", String.valueOf(isUsbConnected));
                hashtable2.put("isCharging", String.valueOf(isCharging));
                hashtable2.put("batteryLevel", batteryLevel);
                hashtable2.put("batteryPercentage", batteryPercentage);
                hashtable2.put("hardwareVersion", hardwareVersion);
                hashtable2.put("isSupportedTrack1", isSupportedTrack1);
                hashtable2.put("isSupportedTrack2", isSupportedTrack2);
                hashtable2.put("isSupportedTrack3", isSupportedTrack3);
                hashtable2.put("productId", productId);
                // The same product ID is stored under both key spellings.
                hashtable2.put("productID", productId);
                hashtable2.put("pinKsn", pinKsn);
                hashtable2.put("emvKsn", emvKsn);
                hashtable2.put("trackKsn", trackKsn);
                hashtable2.put("terminalSettingVersion", terminalSettingVersion);
                hashtable2.put("deviceSettingVersion", deviceSettingVersion);
                hashtable2.put("vendorID", vendorID);
                hashtable2.put("formatID", "");
                hashtable2.put("isSupportedNfc", "");
                hashtable2.put("uid", uid);
                hashtable2.put("csn", "");
                hashtable2.put("mainProcessorVersion", mainProcessorVersion);
                hashtable2.put("coprocessorVersion", coprocessorVersion);
                // The device information is acknowledged only after it is fully parsed, so a parse
                // error in the fixed part goes to the outer catch and the packet is rejected
                // instead.
                this.sendAck(dataPacket);
                this.listener.notifyTable(hashtable2);
            }
            else if (type == 13) {
                this.sendAck(dataPacket);
                this.listener.onCommand0D();
            }
            else if (type == 15) {
                // Types 15, 21 and 25 each pass the joined message on as one hex string. Each
                // listener callback therefore fires once per complete message, after all its parts
                // have been acknowledged.
                final String bytes3 = this.readMultiPart(dataPacket);
                if (bytes3 == null) {
                    return;
                }
                this.listener.onRequestOnlineProcess(bytes3);
            }
            else if (type == 21) {
                final String bytes4 = this.readMultiPart(dataPacket);
                if (bytes4 == null) {
                    return;
                }
                this.listener.onReturnBatchData(bytes4);
            }
            else if (type == 25) {
                final String bytes5 = this.readMultiPart(dataPacket);
                if (bytes5 == null) {
                    return;
                }
                this.listener.onReturnReversalData(bytes5);
            }
            else if (type == 17) {
                // EMV process result
                final byte[] payload4 = dataPacket.getPayload();
                // EMV result. Byte 0 is read unsigned and mapped to a detail, with codes 8 to 12
                // and 14 to 19 not mapped.
                final int n11 = payload4[0] & 0xFF;
                EmvDetail emvDetail;
                if (n11 == 0) {
                    emvDetail = EmvDetail.APPROVED;
                }
                else if (n11 == 1) {
                    emvDetail = EmvDetail.TERMINATED;
                }
                else if (n11 == 2) {
                    emvDetail = EmvDetail.DECLINED;
                }
                else if (n11 == 3) {
                    emvDetail = EmvDetail.CANCEL;
                }
                else if (n11 == 4) {
                    emvDetail = EmvDetail.CAPK_FAIL;
                }
                else if (n11 == 5) {
                    emvDetail = EmvDetail.NOT_ICC;
                }
                else if (n11 == 6) {
                    emvDetail = EmvDetail.SELECT_APP_FAIL;
                }
                else if (n11 == 7) {
                    emvDetail = EmvDetail.DEVICE_ERROR;
                }
                else if (n11 == 13) {
                    emvDetail = EmvDetail.APPLICATION_BLOCKED;
                }
                else {
                    // An unmapped code is rejected without an acknowledgement. Only 20 reaches
                    // ICC_CARD_REMOVED.
                    if (n11 != 20) {
                        this.listener.sendByteAlt(type);
                        return;
                    }
                    emvDetail = EmvDetail.ICC_CARD_REMOVED;
                }
                final Hashtable hashtable3 = new Hashtable();
                // Optional receipt data: byte 1 is its length and the data starts at byte 2. If
                // nothing follows the code, the table is sent empty.
                if (1 < payload4.length) {
                    final byte[] array16 = new byte[payload4[1] & 0xFF];
                    System.arraycopy(payload4, 2, array16, 0, array16.length);
                    hashtable3.put("receiptData", HexUtil.toHex(array16));
                }
                this.sendAck(dataPacket);
                this.listener.notifyProcess(emvDetail, hashtable3);
            }
            else if (type == 27) {
                final String bytes6 = this.readMultiPart(dataPacket);
                if (bytes6 == null) {
                    return;
                }
                this.listener.onCommand1B(bytes6);
            }
            else if (type == 29) {
                // The whole payload is passed on as hex, whatever its length.
                final String hex5 = HexUtil.toHex(dataPacket.getPayload());
                this.sendAck(dataPacket);
                this.listener.onCommand1D(hex5);
            }
            else if (type == -127) {
                this.sendAck(dataPacket);
                this.listener.onCommand81();
            }
            else if (type == 33) {
                // Display message. Codes 1 and 8, and any code not listed, are acknowledged but
                // shown to no one.
                final byte b3 = dataPacket.getPayload()[0];
                if (b3 == 1) {
                    this.sendAck(dataPacket);
                    return;
                }
                DisplayMessage displayMessage;
                if (b3 == 2) {
                    displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
                }
                else if (b3 == 3) {
                    displayMessage = DisplayMessage.APPROVED;
                }
                else if (b3 == 4) {
                    displayMessage = DisplayMessage.CALL_YOUR_BANK;
                }
                else if (b3 == 5) {
                    displayMessage = DisplayMessage.CANCEL_OR_ENTER;
                }
                else if (b3 == 6) {
                    displayMessage = DisplayMessage.CARD_ERROR;
                }
                else if (b3 == 7) {
                    displayMessage = DisplayMessage.DECLINED;
                }
                else if (b3 == 8) {
                    this.sendAck(dataPacket);
                    return;
                }
                else if (b3 == 9) {
                    displayMessage = DisplayMessage.ENTER_PIN;
                }
                else if (b3 == 10) {
                    displayMessage = DisplayMessage.INCORRECT_PIN;
                }
                else if (b3 == 11) {
                    displayMessage = DisplayMessage.INSERT_CARD;
                }
                else if (b3 == 12) {
                    displayMessage = DisplayMessage.NOT_ACCEPTED;
                }
                else if (b3 == 13) {
                    displayMessage = DisplayMessage.PIN_OK;
                }
                else if (b3 == 14) {
                    displayMessage = DisplayMessage.PLEASE_WAIT;
                }
                else if (b3 == 15) {
                    displayMessage = DisplayMessage.PROCESSING_ERROR;
                }
                else if (b3 == 16) {
                    displayMessage = DisplayMessage.REMOVE_CARD;
                }
                else if (b3 == 17) {
                    displayMessage = DisplayMessage.USE_CHIP_READER;
                }
                else if (b3 == 18) {
                    displayMessage = DisplayMessage.USE_MAG_STRIPE;
                }
                else if (b3 == 19) {
                    displayMessage = DisplayMessage.TRY_AGAIN;
                }
                else if (b3 == 20) {
                    displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                }
                else if (b3 == 21) {
                    displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
                }
                else if (b3 == 22) {
                    displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
                }
                else if (b3 == 23) {
                    displayMessage = DisplayMessage.ONLINE_REQUIRED;
                }
                else if (b3 == 24) {
                    displayMessage = DisplayMessage.PROCESSING;
                }
                else if (b3 == 25) {
                    displayMessage = DisplayMessage.WELCOME;
                }
                else if (b3 == 26) {
                    displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
                }
                else if (b3 == 27) {
                    displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
                }
                else if (b3 == 31) {
                    displayMessage = DisplayMessage.LAST_PIN_TRY;
                }
                else {
                    // Codes 28 to 30, 32 and anything above 33 fall here.
                    if (b3 != 33) {
                        this.sendAck(dataPacket);
                        return;
                    }
                    displayMessage = DisplayMessage.SELECT_ACCOUNT;
                }
                this.sendAck(dataPacket);
                this.listener.notifyKey(displayMessage);
            }
            else if (type == 35) {
                this.sendAck(dataPacket);
                this.listener.onCommand23();
            }
            else if (type == 37) {
                this.sendAck(dataPacket);
                this.listener.onCommand25();
            }
            else if (type == 48) {
                // The flag is true only when the first payload byte is 0.
                final int n12 = dataPacket.getPayload()[0] & 0xFF;
                this.sendAck(dataPacket);
                final boolean b4 = n12 == 0;
                this.listener.notifyFlag(b4);
            }
            else if (type == 50) {
                this.sendAck(dataPacket);
                this.listener.notifyStatusType(CardInputMode.SWIPE_OR_INSERT);
            }
            else if (type == 53) {
                this.sendAck(dataPacket);
                this.listener.notifyStatusType(CardInputMode.INSERT);
            }
            else if (type == 67) {
                // Encrypted data (ksn followed by encData), sent in parts with a checksum byte
                final byte[] payload5 = dataPacket.getPayload();
                // A single-byte payload carries no data and is reported as a communication error
                // after the acknowledgement.
                if (payload5.length == 1) {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorCode(ErrorCode.COMM_ERROR, "");
                    return;
                }
                final byte[] array17 = new byte[payload5.length - 1];
                System.arraycopy(payload5, 0, array17, 0, array17.length);
                // The last byte must equal the checksum of all the bytes before it. If it matches,
                // parts are joined the same way as in readMultiPart, but with the checksum byte
                // removed first.
                if ((payload5[payload5.length - 1] & 0xFF) == Checksum.calculateChecksum(array17)) {
                    final byte[] payload6 = dataPacket.getPayload();
                    final byte[] array18 = new byte[payload6.length - 1];
                    System.arraycopy(payload6, 0, array18, 0, array18.length);
                    // After the checksum byte is removed, byte 0 is the total and byte 1 is the
                    // part number, as in readMultiPart.
                    final int n13 = array18[0] & 0xFF;
                    final int n14 = array18[1] & 0xFF;
                    if (n14 == 1) {
                        this.multiPartBuffer.reset();
                        this.partIndex = 0;
                    }
                    String hex7;
                    // An out-of-sequence part is rejected with no acknowledgement and yields no
                    // text.
                    if (this.partIndex + 1 != n14) {
                        this.listener.sendByteAlt(dataPacket.getType());
                        hex7 = null;
                    }
                    else {
                        this.multiPartBuffer.write(array18, 2, array18.length - 2);
                        ++this.partIndex;
                        this.sendAck(dataPacket);
                        String hex6 = null;
                        // Text is produced only when the part number equals the total; earlier
                        // parts are acknowledged and yield null.
                        if (n14 == n13) {
                            hex6 = HexUtil.toHex(this.multiPartBuffer.toByteArray());
                        }
                        hex7 = hex6;
                    }
                    String substring = hex7;
                    if (hex7 != null) {
                        // The first 20 hex characters, which are 10 bytes, are the KSN and the
                        // rest is the encrypted data. The joined message must therefore be at
                        // least 10 bytes long.
                        substring = hex7.substring(0, 20);
                        final String substring2 = hex7.substring(20);
                        final Hashtable hashtable4 = new Hashtable();
                        hashtable4.put("ksn", substring);
                        hashtable4.put("encData", substring2);
                        this.listener.notifyBoolTable(true, hashtable4);
                    }
                    else {
                        // Whenever no complete message is ready, whether the part was rejected or
                        // not yet the last, a new thread runs a DelayedRunner built with this
                        // handler.
                        final Thread thread = new Thread(new DelayedRunner(this));
                        thread.start();
                    }
                }
                else {
                    // A checksum mismatch is acknowledged and reported as an unknown error, and
                    // the reassembly state is left unchanged.
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                }
            }
            else if (type == 51) {
                // Byte 0 selects the event: -8, -1, -2, -3 and -4 are the signed forms of 0xF8 and
                // 0xFF to 0xFC.
                final byte b5 = dataPacket.getPayload()[0];
                EventType eventType;
                if (b5 == -8) {
                    eventType = EventType.ENTERED;
                }
                else if (b5 == -1) {
                    eventType = EventType.BYPASS;
                }
                else if (b5 == -2) {
                    eventType = EventType.CANCEL;
                }
                else if (b5 == -3) {
                    eventType = EventType.TIMEOUT;
                }
                else {
                    // Other codes are rejected without an acknowledgement. Valid events are sent
                    // with an empty table.
                    if (b5 != -4) {
                        this.listener.sendByteAlt(type);
                        return;
                    }
                    eventType = EventType.INCORRECT_PIN;
                }
                this.sendAck(dataPacket);
                this.listener.notifyEvent(eventType, new Hashtable());
            }
            else if (type == 125) {
                // The packet is always acknowledged, and only a nonzero first byte is reported as
                // a communication error.
                final byte b6 = dataPacket.getPayload()[0];
                this.sendAck(dataPacket);
                if (b6 != 0) {
                    this.listener.notifyErrorCode(ErrorCode.COMM_ERROR, "");
                }
            }
            else if (type == -111) {
                // OTA data, forwarded to the OTA controller
                final byte[] payload7 = dataPacket.getPayload();
                // The acknowledgement goes out before the OTA call, so a failure there is reported
                // only as an unknown error and not as a rejection.
                this.sendAck(dataPacket);
                try {
                    if (payload7 != null) {
                        final BBDeviceOTAController instance = BBDeviceOTAController.getInstance(null, null);
                        instance.internalFunction1(false, HexUtil.toHex(payload7));
                    }
                    else {
                        final BBDeviceOTAController instance2 = BBDeviceOTAController.getInstance(null, null);
                        instance2.internalFunction1(true, "");
                    }
                }
                catch (Throwable t) {
                    // Catches Throwable, not only Exception, so errors raised inside the OTA
                    // controller are also turned into this report.
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                }
            }
            else if (type == 95) {
                // Ignored
            }
            else if (type == 87) {
                // Amount and currency code
                final byte[] payload8 = dataPacket.getPayload();
                // Bytes 0 and 1 are the currency code as 4 hex characters, and bytes 2 to 7 are
                // the amount as 12 hex characters. A cashback amount in bytes 8 to 13 is read only
                // when the payload has at least 14 bytes.
                final byte[] array19 = new byte[2];
                System.arraycopy(payload8, 0, array19, 0, array19.length);
                final String hex8 = HexUtil.toHex(array19);
                final byte[] array20 = new byte[6];
                System.arraycopy(payload8, 2, array20, 0, array20.length);
                final String hex9 = HexUtil.toHex(array20);
                String cashback = "";
                if (payload8.length >= 14) {
                    final byte[] array21 = new byte[6];
                    System.arraycopy(payload8, 8, array21, 0, array21.length);
                    cashback = HexUtil.toHex(array21);
                }
                // The decimal count comes from the static currency map. An unknown code unboxes
                // null, and the resulting NullPointerException goes to the outer catch, which
                // rejects the packet.
                final int decimals = (Integer) WisePadController.currencyDecimals.get(hex8);
                // A decimal point is put that many digits from the right and leading zeros are
                // removed. With 2 decimals, "000000001234" becomes "12.34".
                String amount = hex9.substring(0, hex9.length() - decimals) + "." + hex9.substring(hex9.length() - decimals);
                while (amount.startsWith("0")) {
                    amount = amount.substring(1);
                }
                if (!cashback.equals("")) {
                    cashback = cashback.substring(0, cashback.length() - decimals) + "." + cashback.substring(cashback.length() - decimals);
                    while (cashback.startsWith("0")) {
                        cashback = cashback.substring(1);
                    }
                }
                // These steps fix the edges. With 2 decimals an all-zero amount strips to ".00"
                // and becomes "0.00". With 0 decimals "1234." loses its trailing point and becomes
                // "1234".
                if (amount.startsWith(".")) {
                    amount = "0" + amount;
                }
                if (amount.endsWith(".")) {
                    amount = amount.substring(0, amount.length() - 1);
                }
                if (cashback.startsWith(".")) {
                    cashback = "0" + cashback;
                }
                if (cashback.endsWith(".")) {
                    cashback = cashback.substring(0, cashback.length() - 1);
                }
                final Hashtable hashtable5 = new Hashtable();
                hashtable5.put("amount", amount);
                hashtable5.put("cashbackAmount", cashback);
                hashtable5.put("currencyCode", hex8);
                this.sendAck(dataPacket);
                this.listener.notifyTableTwo(hashtable5);
            }
            else if (type == 89) {
                // Byte 0 is read unsigned and passed on minus one, so 1 becomes 0. Byte 1 gives
                // true only when it is 1.
                final int n15 = dataPacket.getPayload()[0] & 0xFF;
                final boolean b7 = dataPacket.getPayload()[1] == 1;
                this.sendAck(dataPacket);
                this.listener.notifyIntBool(n15 - 1, b7);
            }
            else if (type == 91) {
                this.sendAck(dataPacket);
                this.listener.onCommand5B();
            }
            else if (type == 71) {
                // The packet is acknowledged before the result byte is mapped, so unmapped values
                // are acknowledged and reported as unknown errors.
                final byte b8 = dataPacket.getPayload()[0];
                this.sendAck(dataPacket);
                if (b8 == 0) {
                    this.listener.notifyError(ErrorType.SUCCESS);
                }
                else if (b8 == 1) {
                    this.listener.notifyError(ErrorType.TAG_NOT_FOUND);
                }
                else if (b8 == 2) {
                    this.listener.notifyError(ErrorType.LENGTH_INCORRECT);
                }
                else if (b8 == 3) {
                    this.listener.notifyError(ErrorType.TLV_INCORRECT);
                }
                else if (b8 == 4) {
                    this.listener.notifyError(ErrorType.BOOTLOADER_NOT_SUPPORT);
                }
                else {
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                }
            }
            else if (type == 73) {
                // On status 0 the bytes after the status byte are returned as hex. Every status is
                // acknowledged.
                final byte b9 = dataPacket.getPayload()[0];
                if (b9 == 0) {
                    final byte[] array22 = new byte[dataPacket.getPayload().length - 1];
                    System.arraycopy(dataPacket.getPayload(), 1, array22, 0, array22.length);
                    final String hex10 = HexUtil.toHex(array22);
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorText(ErrorType.SUCCESS, hex10);
                }
                else if (b9 == 1) {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorText(ErrorType.TAG_NOT_FOUND, "");
                }
                else if (b9 == 2) {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorText(ErrorType.TAG_INCORRECT, "");
                }
                else if (b9 == 3) {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorText(ErrorType.BOOTLOADER_NOT_SUPPORT, "");
                }
                else {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                }
            }
            else if (type == 45) {
                // An empty or missing payload is reported at once as a failure, without going
                // through reassembly.
                final byte[] payload9 = dataPacket.getPayload();
                if (payload9 == null || payload9.length == 0) {
                    this.sendAck(dataPacket);
                    this.listener.notifySecureMessage(false, "");
                    return;
                }
                final String bytes7 = this.readMultiPart(dataPacket);
                if (bytes7 == null) {
                    return;
                }
                this.listener.notifySecureMessage(true, bytes7);
            }
            else if (type == 77) {
                final String bytes8 = this.readMultiPart(dataPacket);
                if (bytes8 == null) {
                    return;
                }
                this.listener.onReturnBatchData(bytes8);
            }
            else if (type == -107) {
                final String bytes9 = this.readMultiPart(dataPacket);
                if (bytes9 == null) {
                    return;
                }
                this.listener.onRequestOnlineProcess(bytes9);
            }
            else if (type == -105) {
                final String bytes10 = this.readMultiPart(dataPacket);
                if (bytes10 == null) {
                    return;
                }
                this.listener.onRequestOnlineProcess(bytes10);
            }
            else if (type == -109) {
                final String bytes11 = this.readMultiPart(dataPacket);
                if (bytes11 == null) {
                    return;
                }
                this.listener.onReturnBatchData(bytes11);
            }
            else if (type == 69) {
                // A missing or empty payload is passed on as an empty string.
                final byte[] payload10 = dataPacket.getPayload();
                String hex11 = "";
                if (payload10 != null && payload10.length > 0) {
                    hex11 = HexUtil.toHex(payload10);
                }
                this.sendAck(dataPacket);
                this.listener.onCommand45(hex11);
            }
            else if (type == 39) {
                // 10 bytes, a 16-bit number and the rest, followed by a checksum byte
                final byte[] payload11 = dataPacket.getPayload();
                // Layout: bytes 0 to 9 are passed on as hex, bytes 10 and 11 form a big-endian
                // number, bytes 12 up to the second-last byte are passed on as hex, and the last
                // byte is a checksum over everything before it.
                if (payload11 == null || payload11.length == 0) {
                    this.sendAck(dataPacket);
                    this.listener.notifyTransactionInfo(false, "", "", 0);
                    return;
                }
                final byte[] array23 = new byte[payload11.length - 1];
                System.arraycopy(payload11, 0, array23, 0, array23.length);
                if ((payload11[payload11.length - 1] & 0xFF) != Checksum.calculateChecksum(array23)) {
                    this.sendAck(dataPacket);
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                    return;
                }
                final byte[] array24 = new byte[10];
                System.arraycopy(payload11, 0, array24, 0, array24.length);
                final String hex12 = HexUtil.toHex(array24);
                // For example, bytes 0x01 and 0x2C give (1 << 8) | 44 = 300.
                final int n16 = (payload11[10] & 0xFF) << 8 | (payload11[11] & 0xFF);
                // The length leaves out the first 12 bytes and the checksum byte, so a payload
                // needs at least 13 bytes.
                final byte[] array25 = new byte[payload11.length - 13];
                System.arraycopy(payload11, 12, array25, 0, array25.length);
                final String hex13 = HexUtil.toHex(array25);
                this.sendAck(dataPacket);
                this.listener.notifyTransactionInfo(true, hex12, hex13, n16);
            }
            else if (type == 41) {
                // The flag is true only when the first byte is 0, and the packet is acknowledged
                // either way.
                final byte b10 = dataPacket.getPayload()[0];
                this.sendAck(dataPacket);
                if (b10 == 0) {
                    this.listener.notifyFlagTwo(true);
                }
                else {
                    this.listener.notifyFlagTwo(false);
                }
            }
            else if (type == 121) {
                final byte[] payload12 = dataPacket.getPayload();
                // An empty payload is reported at once as a failure, without reassembly.
                if (payload12 == null || payload12.length == 0) {
                    this.sendAck(dataPacket);
                    this.listener.notifyStatus(false, "", 0);
                    return;
                }
                final String bytes12 = this.readMultiPart(dataPacket);
                if (bytes12 == null) {
                    return;
                }
                final byte[] fromHex6 = HexUtil.fromHex(bytes12);
                final byte[] array26 = new byte[fromHex6.length - 1];
                System.arraycopy(fromHex6, 0, array26, 0, array26.length);
                // The checksum covers the joined data, not each part. A mismatch is reported
                // without a further acknowledgement, because each part was already acknowledged
                // inside readMultiPart.
                if ((fromHex6[fromHex6.length - 1] & 0xFF) != Checksum.calculateChecksum(array26)) {
                    this.listener.notifyErrorCode(ErrorCode.UNKNOWN, "");
                    return;
                }
                // The first two joined bytes form a big-endian number. The bytes between them and
                // the checksum byte are passed on as hex.
                final int n17 = (fromHex6[0] & 0xFF) << 8 | (fromHex6[1] & 0xFF);
                final byte[] array27 = new byte[fromHex6.length - 3];
                System.arraycopy(fromHex6, 2, array27, 0, array27.length);
                this.listener.notifyStatus(true, HexUtil.toHex(array27), n17);
            }
            else if (type == 81) {
                // Stores two key bytes, then continues depending on the connection mode
                final byte[] payload13 = dataPacket.getPayload();
                // The first two payload bytes are stored in a static field shared by all
                // controllers.
                final byte[] array28 = new byte[2];
                System.arraycopy(payload13, 0, array28, 0, array28.length);
                WisePadController.keyBytes = array28;
                this.sendAck(dataPacket);
                // What follows depends on the connection mode. In BLUETOOTH_2 a BLUETOOTH_4 link
                // is started, in BLUETOOTH_4 readiness is reported, and in any other mode nothing
                // happens beyond the acknowledgement.
                if (this.listener.getCurrentMode() == ChipMode.BLUETOOTH_2) {
                    this.listener.startBluetoothV4(BluetoothLink.DEFAULT_MODE);
                }
                else if (this.listener.getCurrentMode() == ChipMode.BLUETOOTH_4) {
                    this.listener.notifyReady();
                }
            }
            else {
                // Any other type: payload starting with 80, 1 and ending with a CRC byte
                final byte[] payload14 = dataPacket.getPayload();
                // Any other type is handled only when its payload starts with 80, 1; anything else
                // is ignored with no reply at all.
                if (payload14[0] != 80 || payload14[1] != 1) {
                    return;
                }
                final byte[] array29 = new byte[payload14.length - 1];
                System.arraycopy(payload14, 0, array29, 0, array29.length);
                // The CRC of every byte except the last is compared with the last byte. A match
                // resets the listener's state, and a mismatch is reported as a CRC error.
                if (Checksum.calculateCrc(array29) == payload14[array29.length]) {
                    this.listener.resetState();
                }
                else {
                    this.listener.notifyErrorCode(ErrorCode.CRC_ERROR, "");
                }
            }
        }
        catch (Exception ex) {
            // Prints the stack trace and rejects the packet by its type. An acknowledgement may
            // already have gone out if the failure came after sendAck.
            ex.printStackTrace();
            this.listener.sendByteAlt(type);
        }
    }

    /**
     * Sets the recorded command back to 0, the value it holds before any acknowledgement.
     */
    protected final void clearCommand() {
        this.command = 0;
    }

    protected final byte getCommand() {
        return this.command;
    }

    /**
     * Records the packet type as the current command before sending it back, so getCommand
     * reflects the acknowledgement even while sendByte is still running.
     */
    private void sendAck(final DataPacket dataPacket) {
        this.command = dataPacket.getType();
        dataPacket.getPayload();
        this.listener.sendByte(this.command);
    }

    /**
     * Joins numbered message parts. Payload byte 0 is the total number of parts and byte 1 is this
     * part's 1-based number; the rest is data. The method returns the hex of all joined data when
     * the last part arrives, and null otherwise.
     */
    private String readMultiPart(final DataPacket dataPacket) {
        final byte[] payload = dataPacket.getPayload();
        final int n = payload[0] & 0xFF;
        final int n2 = payload[1] & 0xFF;
        // Part 1 always clears the buffer, so a sequence that breaks off can be restarted from its
        // first part.
        if (n2 == 1) {
            this.multiPartBuffer.reset();
            this.partIndex = 0;
        }
        // A part out of sequence is rejected without an acknowledgement and the buffer is kept.
        // For example, part 3 arriving after only part 1 leaves partIndex at 1.
        if (this.partIndex + 1 != n2) {
            this.listener.sendByteAlt(dataPacket.getType());
            return null;
        }
        // Only the bytes after the two header bytes are stored. Each accepted part is acknowledged
        // here, whether or not it is the last.
        this.multiPartBuffer.write(payload, 2, payload.length - 2);
        ++this.partIndex;
        this.sendAck(dataPacket);
        // With a total of 3, parts 1 and 2 return null and part 3 returns everything. The buffer
        // is not cleared afterwards; the next part 1 does that.
        if (n2 == n) {
            return HexUtil.toHex(this.multiPartBuffer.toByteArray());
        }
        return null;
    }

}
