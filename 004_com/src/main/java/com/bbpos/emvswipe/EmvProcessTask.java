/*
 * Starts a transaction on the reader from the options captured at construction. In EMV mode it
 * packs each non-null option, any pending transaction data and selected encrypted-tag entries into
 * a string-keyed Hashtable and hands it to device.startTransaction. Otherwise it builds a raw
 * payload whose layout is chosen by comparing firmwareVersion against three thresholds, and sends
 * it as command 0x86 or 0x87. The pending amount, cashback, type code and currency live in static
 * SwipeController fields, so whichever path embeds them also resets them and a later start sees
 * none.
 */
package com.bbpos.emvswipe;

import com.bbpos.comm.CardEntryMode;
import com.bbpos.comm.EmvOption;
import com.bbpos.comm.TransactionType;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ExtraObjects
        implements Runnable {

    /**
     * Only stores the arguments; all checking and encoding happen in run. limitA also acts as a
     * switch: a negative value means no limit bytes are written on the firmware paths that support
     * them.
     */
    ExtraObjects(SwipeController controller, StartMode option,
            CardCheckMode checkCardMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout,
            String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText,
            Hashtable encryptedTags, byte extraData[], int limitA, int limitB, int limitC, int limitD, int limitE)
    {
        this.controller = controller;
        this.option = option;
        this.checkCardMode = checkCardMode;
        this.terminalTime = terminalTime;
        this.checkCardTimeout = checkCardTimeout;
        this.setAmountTimeout = setAmountTimeout;
        this.selectApplicationTimeout = selectApplicationTimeout;
        this.finalConfirmTimeout = finalConfirmTimeout;
        this.onlineProcessTimeout = onlineProcessTimeout;
        this.pinEntryTimeout = pinEntryTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.enableDisplayText = enableDisplayText;
        this.encryptedTags = encryptedTags;
        this.extraData = extraData;
        this.limitA = limitA;
        this.limitB = limitB;
        this.limitC = limitC;
        this.limitD = limitD;
        this.limitE = limitE;
    }

    public final void run() {
        // Returns without any error callback when the controller is not ready, so nothing is sent
        // or reported.
        if (!controller.isReady())
            return;
        if (SwipeController.emvMode) {
            Hashtable hashtable = new Hashtable();
            EmvOption emvOption;
            // Options whose conversion yields null are left out of the table, since Hashtable
            // rejects null values; the same holds for each string option below.
            if ((emvOption = EnumConverter.convert(option)) != null)
                hashtable.put("emvOption", emvOption);
            CardEntryMode cardEntryMode;
            if ((cardEntryMode = EnumConverter.convert(checkCardMode)) != null)
                hashtable.put("checkCardMode", cardEntryMode);
            if (terminalTime != null)
                hashtable.put("terminalTime", terminalTime);
            if (checkCardTimeout != null)
                hashtable.put("checkCardTimeout", checkCardTimeout);
            if (setAmountTimeout != null)
                hashtable.put("setAmountTimeout", setAmountTimeout);
            if (selectApplicationTimeout != null)
                hashtable.put("selectApplicationTimeout", selectApplicationTimeout);
            if (finalConfirmTimeout != null)
                hashtable.put("finalConfirmTimeout", finalConfirmTimeout);
            if (onlineProcessTimeout != null)
                hashtable.put("onlineProcessTimeout", onlineProcessTimeout);
            if (pinEntryTimeout != null)
                hashtable.put("pinEntryTimeout", pinEntryTimeout);
            if (orderId != null)
                hashtable.put("orderID", orderId);
            if (randomNumber != null)
                hashtable.put("randomNumber", randomNumber);
            if (enableDisplayText != null)
                hashtable.put("enableDisplayText", enableDisplayText);
            // Pending transaction data is copied and then reset to "0", null and empty, so one
            // start consumes it. An unconvertible type code aborts with INPUT_INVALID before
            // startTransaction is called, leaving the pending values in place. Unlike the command
            // paths below, this path does not call setDefaultEmvFlow(false).
            if (SwipeController.transactionTypeCode != null) {
                TransactionType transactiontype;
                if ((transactiontype = EnumConverter.convert(SwipeController.transactionTypeCode)) == null) {
                    controller.notifyError(ErrorCode.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactiontype);
                hashtable.put("currencyCode", SwipeController.currencyCode);
                hashtable.put("amount", SwipeController.amount);
                hashtable.put("cashbackAmount", SwipeController.cashbackAmount);
                SwipeController.amount = "0";
                SwipeController.cashbackAmount = "0";
                SwipeController.setTransactionTypeCode(null);
                SwipeController.currencyCode = "";
            }
            // encryptedTags must not be null here; only these six keys are forwarded and any other
            // entries are ignored.
            if (encryptedTags.containsKey("encOnlineMessageTags"))
                hashtable.put("encOnlineMessageTags", encryptedTags.get("encOnlineMessageTags"));
            if (encryptedTags.containsKey("encBatchDataTags"))
                hashtable.put("encBatchDataTags", encryptedTags.get("encBatchDataTags"));
            if (encryptedTags.containsKey("encReversalDataTags"))
                hashtable.put("encReversalDataTags", encryptedTags.get("encReversalDataTags"));
            if (encryptedTags.containsKey("encPinKey"))
                hashtable.put("encPinKey", encryptedTags.get("encPinKey"));
            if (encryptedTags.containsKey("encDataKey"))
                hashtable.put("encDataKey", encryptedTags.get("encDataKey"));
            if (encryptedTags.containsKey("encMacKey"))
                hashtable.put("encMacKey", encryptedTags.get("encMacKey"));
            SwipeController.device.startTransaction(hashtable);
            return;
        }
        // Everything queued before this start is discarded before the command is sent.
        SwipeController.queue.clear();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // Every payload begins with Protocol.startByte and one option byte: 0 for START, 1 for any
        // other StartMode. For example, START on firmware below the first threshold sends command
        // 0x86 with just those two bytes.
        bytearrayoutputstream.write(Protocol.startByte);
        boolean flag;
        if (option==StartMode.START) {
            bytearrayoutputstream.write(0);
        } else {
            bytearrayoutputstream.write(1);
        }
        // the command layout depends on the firmware version
        if (SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070963")) < 0) {
            // On the oldest firmware extraData is never sent; it is only stored through
            // setExtraData, even when null, and the plain two-byte 0x86 command goes out.
            SwipeController.setExtraData(extraData);
            flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, bytearrayoutputstream.toByteArray()));
        } else if (SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070963")) >= 0 && SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070B61")) < 0) {
            // Without extraData this range sends the two-byte 0x86 command and, unlike the other
            // ranges, does not call setExtraData.
            if (extraData == null) {
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, bytearrayoutputstream.toByteArray()));
            } else {
                // With extraData the payload becomes startByte, option byte, the extraData bytes,
                // then a flag byte: 1 followed by the buildTransactionBytes output when a type
                // code is pending, or 0 alone; it is sent as command 0x87.
                bytearrayoutputstream.write(extraData, 0, extraData.length);
                if (SwipeController.transactionTypeCode != null) {
                    bytearrayoutputstream.write(1);
                    byte transactionBytes[] = SwipeController.buildTransactionBytes();
                    bytearrayoutputstream.write(transactionBytes, 0, transactionBytes.length);
                    // The pending transaction is reset as soon as its bytes are in the payload,
                    // before the send, so a failed send does not restore it.
                    SwipeController.amount = "0";
                    SwipeController.cashbackAmount = "0";
                    SwipeController.setTransactionTypeCode(null);
                    SwipeController.currencyCode = "";
                    SwipeController.setDefaultEmvFlow(false);
                } else {
                    bytearrayoutputstream.write(0);
                }
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x87, bytearrayoutputstream.toByteArray()));
            }
        } else if (SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070B61")) >= 0 && SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070B63")) < 0) {
            // Same layout as the previous range, plus the five limits whenever limitA is not
            // negative.
            if (extraData == null) {
                SwipeController.setExtraData(extraData);
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, bytearrayoutputstream.toByteArray()));
            } else {
                bytearrayoutputstream.write(extraData, 0, extraData.length);
                if (SwipeController.transactionTypeCode != null) {
                    bytearrayoutputstream.write(1);
                    byte transactionBytes[] = SwipeController.buildTransactionBytes();
                    bytearrayoutputstream.write(transactionBytes, 0, transactionBytes.length);
                    SwipeController.amount = "0";
                    SwipeController.cashbackAmount = "0";
                    SwipeController.setTransactionTypeCode(null);
                    SwipeController.currencyCode = "";
                    SwipeController.setDefaultEmvFlow(false);
                } else {
                    bytearrayoutputstream.write(0);
                }
                // each value is written as two bytes, high byte first
                if (limitA >= 0) {
                    // Masking keeps only the low 16 bits: limitA 1000 (0x03E8) gives 0x03 then
                    // 0xE8, 70000 (0x11170) gives 0x11 then 0x70, and a negative limitB such as -1
                    // gives 0xFF 0xFF; only limitA decides whether all ten bytes are present.
                    bytearrayoutputstream.write(limitA >> 8 & 0xff);
                    bytearrayoutputstream.write(limitA & 0xff);
                    bytearrayoutputstream.write(limitB >> 8 & 0xff);
                    bytearrayoutputstream.write(limitB & 0xff);
                    bytearrayoutputstream.write(limitC >> 8 & 0xff);
                    bytearrayoutputstream.write(limitC & 0xff);
                    bytearrayoutputstream.write(limitD >> 8 & 0xff);
                    bytearrayoutputstream.write(limitD & 0xff);
                    bytearrayoutputstream.write(limitE >> 8 & 0xff);
                    bytearrayoutputstream.write(limitE & 0xff);
                }
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x87, bytearrayoutputstream.toByteArray()));
            }
        } else if (SwipeController.compareVersionNumbers(SwipeController.firmwareVersion, HexCodec.encode("070B63")) >= 0) {
            // On the newest firmware the 0x86 payload without extraData is startByte, option byte,
            // the optional ten limit bytes, then orderId and randomNumber, each as a length byte
            // followed by its bytes, or a single 0 byte when absent.
            if (extraData == null) {
                SwipeController.setExtraData(extraData);
                if (limitA >= 0) {
                    bytearrayoutputstream.write(limitA >> 8 & 0xff);
                    bytearrayoutputstream.write(limitA & 0xff);
                    bytearrayoutputstream.write(limitB >> 8 & 0xff);
                    bytearrayoutputstream.write(limitB & 0xff);
                    bytearrayoutputstream.write(limitC >> 8 & 0xff);
                    bytearrayoutputstream.write(limitC & 0xff);
                    bytearrayoutputstream.write(limitD >> 8 & 0xff);
                    bytearrayoutputstream.write(limitD & 0xff);
                    bytearrayoutputstream.write(limitE >> 8 & 0xff);
                    bytearrayoutputstream.write(limitE & 0xff);
                }
                byte dataBuffer[];
                if (orderId != null) {
                    dataBuffer = HexCodec.encode(orderId);
                    // write(int) keeps only the low eight bits, so the length prefix can express
                    // at most 255; a longer encoded orderId gets its length wrapped modulo 256.
                    bytearrayoutputstream.write(dataBuffer.length);
                    bytearrayoutputstream.write(dataBuffer, 0, dataBuffer.length);
                } else {
                    bytearrayoutputstream.write(0);
                }
                if (randomNumber != null) {
                    byte dataBuffer2[] = HexCodec.encode(randomNumber);
                    bytearrayoutputstream.write(dataBuffer2.length);
                    bytearrayoutputstream.write(dataBuffer2, 0, dataBuffer2.length);
                } else {
                    bytearrayoutputstream.write(0);
                }
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, bytearrayoutputstream.toByteArray()));
            } else {
                // With extraData the 0x87 payload is startByte, option byte, extraData, the
                // transaction flag and its bytes, one fixed 0 byte, the optional limits, then the
                // length-prefixed orderId and randomNumber.
                bytearrayoutputstream.write(extraData, 0, extraData.length);
                if (SwipeController.transactionTypeCode != null) {
                    bytearrayoutputstream.write(1);
                    byte transactionBytes[] = SwipeController.buildTransactionBytes();
                    bytearrayoutputstream.write(transactionBytes, 0, transactionBytes.length);
                    SwipeController.amount = "0";
                    SwipeController.cashbackAmount = "0";
                    SwipeController.setTransactionTypeCode(null);
                    SwipeController.currencyCode = "";
                    SwipeController.setDefaultEmvFlow(false);
                } else {
                    bytearrayoutputstream.write(0);
                }
                bytearrayoutputstream.write(0);
                if (limitA >= 0) {
                    bytearrayoutputstream.write(limitA >> 8 & 0xff);
                    bytearrayoutputstream.write(limitA & 0xff);
                    bytearrayoutputstream.write(limitB >> 8 & 0xff);
                    bytearrayoutputstream.write(limitB & 0xff);
                    bytearrayoutputstream.write(limitC >> 8 & 0xff);
                    bytearrayoutputstream.write(limitC & 0xff);
                    bytearrayoutputstream.write(limitD >> 8 & 0xff);
                    bytearrayoutputstream.write(limitD & 0xff);
                    bytearrayoutputstream.write(limitE >> 8 & 0xff);
                    bytearrayoutputstream.write(limitE & 0xff);
                }
                byte dataBuffer3[];
                if (orderId != null) {
                    dataBuffer3 = HexCodec.encode(orderId);
                    bytearrayoutputstream.write(dataBuffer3.length);
                    bytearrayoutputstream.write(dataBuffer3, 0, dataBuffer3.length);
                } else {
                    bytearrayoutputstream.write(0);
                }
                if (randomNumber != null) {
                    byte dataBuffer4[] = HexCodec.encode(randomNumber);
                    bytearrayoutputstream.write(dataBuffer4.length);
                    bytearrayoutputstream.write(dataBuffer4, 0, dataBuffer4.length);
                } else {
                    bytearrayoutputstream.write(0);
                }
                flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x87, bytearrayoutputstream.toByteArray()));
            }
        } else {
            // Reached only when none of the four comparisons holds; UNKNOWN is reported and
            // nothing is sent.
            controller.notifyError(ErrorCode.UNKNOWN, "");
            return;
        }
        // flag is false when sendCommand did not send, which is reported as DEVICE_BUSY; a
        // successful send produces no callback here.
        if (!flag)
            controller.notifyError(ErrorCode.DEVICE_BUSY, "");
    }

    private SwipeController controller;
    private final StartMode option;
    private final CardCheckMode checkCardMode;
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    private final String orderId;
    private final String randomNumber;
    private final Object enableDisplayText;
    private final Hashtable encryptedTags;
    /**
     * null selects the shorter payloads without extraData in every firmware range.
     */
    private final byte extraData[];
    /**
     * Written only on the two newer firmware ranges, and only when this value is zero or more.
     */
    private final int limitA;
    private final int limitB;
    private final int limitC;
    private final int limitD;
    private final int limitE;
}
