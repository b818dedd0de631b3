/*
 * Receives callbacks from the codec library's DeviceListener and forwards each one to the
 * CipherNameMiddle given at construction. Library enums (DeviceEvent, TransactionData, UpdateInfo,
 * CalibrationResult, CommandData, ErrorCode) are converted on the way into ConfigTypeG,
 * CardReadStatus, TransactionResult, ConnectionStatus, BatteryLevel and DeviceError. Each of these
 * switches reads a lazily built static int array that maps the library constant's ordinal to a
 * fixed case number, so the switches do not depend on the library's ordinal order; a constant with
 * no entry reads 0 and reaches a branch that reports nothing. Hashtable payloads are either passed
 * through unchanged or unpacked by key into typed arguments. Besides forwarding, the bridge
 * updates static state on CipherNameMiddle (amount, externalMode), reports failures to DeviceState
 * and sets its own finished flag on completion or ready callbacks.
 */
package com.valvonix.emv;

import com.dalravik.codec.CalibrationResult;
import com.dalravik.codec.CommandData;
import com.dalravik.codec.DeviceEvent;
import com.dalravik.codec.DeviceListener;
import com.dalravik.codec.EntryModeType;
import com.dalravik.codec.ErrorCode;
import com.dalravik.codec.TransactionData;
import com.dalravik.codec.UpdateInfo;
import com.ralnenor.util.Response;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts reader callbacks from the audio codec library into calls on a CipherNameMiddle,
 * translating library enums into this package's types on the way.
 */
final class CallbackBridge implements DeviceListener {

    /**
     * Receiver of every forwarded callback; assigned only in the constructor and never reassigned
     * in this class.
     */
    private CipherNameMiddle screen;
    /**
     * Starts false and becomes true once the library reports completion or readiness; nothing in
     * this class sets it back to false.
     */
    protected boolean finished = false;

    /**
     * The controller is stored as given; a null controller would fail only on the first forwarded
     * callback, with a NullPointerException.
     */
    protected CallbackBridge(CipherNameMiddle controller) {
        screen = controller;
    }

    @Override
    public final void onEntryMode(EntryModeType mode) {
        // Entry modes are converted by TypeMapper rather than by a local ordinal map like the
        // other enums.
        screen.notifyEvent(TypeMapper.convertEntryMode(mode));
    }

    @Override
    public final void onAzNow() {
        screen.notifyAzNow();
    }

    @Override
    public final void onDeviceEvent(DeviceEvent event) {
        // The array slot for the event's ordinal holds the case number set in
        // buildMessageIndexMap; for example, DeviceEvent.WELCOME stores 25, which selects
        // ConfigTypeG.WELCOME. The labels are in no particular order, and default runs only when
        // no label matches even though it appears early, so an unmapped constant (slot 0) is
        // ignored.
        switch (buildMessageIndexMap()[event.ordinal()]) {
        case 1:
            screen.notifyEnter(ConfigTypeG.AMOUNT);
            return;

        case 8:
            screen.notifyEnter(ConfigTypeG.ENTER_AMOUNT);
            return;

        default:
            return;

        case 2:
            screen.notifyEnter(ConfigTypeG.AMOUNT_OK_OR_NOT);
            return;

        case 3:
            screen.notifyEnter(ConfigTypeG.APPROVED);
            return;

        case 31:
            screen.notifyEnter(ConfigTypeG.APPROVED_PLEASE_SIGN);
            return;

        case 33:
            screen.notifyEnter(ConfigTypeG.AUTHORISING);
            return;

        case 4:
            screen.notifyEnter(ConfigTypeG.CALL_YOUR_BANK);
            return;

        case 5:
            screen.notifyEnter(ConfigTypeG.CANCEL_OR_ENTER);
            return;

        case 27:
            screen.notifyEnter(ConfigTypeG.CAPK_LOADING_FAILED);
            return;

        case 6:
            screen.notifyEnter(ConfigTypeG.CARD_ERROR);
            return;

        case 7:
            screen.notifyEnter(ConfigTypeG.DECLINED);
            return;

        case 9:
            screen.notifyEnter(ConfigTypeG.ENTER_PIN);
            return;

        case 10:
            screen.notifyEnter(ConfigTypeG.INCORRECT_PIN);
            return;

        case 11:
            screen.notifyEnter(ConfigTypeG.INSERT_CARD);
            return;

        case 35:
            screen.notifyEnter(ConfigTypeG.INSERT_OR_SWIPE_CARD);
            return;

        case 34:
            screen.notifyEnter(ConfigTypeG.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
            return;

        case 29:
            screen.notifyEnter(ConfigTypeG.INSERT_OR_TAP_CARD);
            return;

        case 28:
            screen.notifyEnter(ConfigTypeG.LAST_PIN_TRY);
            return;

        case 36:
            screen.notifyEnter(ConfigTypeG.MULTIPLE_CARDS_DETECTED);
            return;

        case 12:
            screen.notifyEnter(ConfigTypeG.NOT_ACCEPTED);
            return;

        case 23:
            screen.notifyEnter(ConfigTypeG.ONLINE_REQUIRED);
            return;

        case 13:
            screen.notifyEnter(ConfigTypeG.PIN_OK);
            return;

        case 14:
            screen.notifyEnter(ConfigTypeG.PLEASE_WAIT);
            return;

        case 26:
            screen.notifyEnter(ConfigTypeG.PRESENT_ONLY_ONE_CARD);
            return;

        case 24:
            screen.notifyEnter(ConfigTypeG.PROCESSING);
            return;

        case 15:
            screen.notifyEnter(ConfigTypeG.PROCESSING_ERROR);
            return;

        case 20:
            screen.notifyEnter(ConfigTypeG.REFER_TO_YOUR_PAYMENT_DEVICE);
            return;

        case 16:
            screen.notifyEnter(ConfigTypeG.REMOVE_CARD);
            return;

        case 30:
            screen.notifyEnter(ConfigTypeG.SELECT_ACCOUNT);
            return;

        case 32:
            screen.notifyEnter(ConfigTypeG.TAP_CARD_AGAIN);
            return;

        case 21:
            screen.notifyEnter(ConfigTypeG.TRANSACTION_TERMINATED);
            return;

        case 19:
            screen.notifyEnter(ConfigTypeG.TRY_AGAIN);
            return;

        case 22:
            screen.notifyEnter(ConfigTypeG.TRY_ANOTHER_INTERFACE);
            return;

        case 17:
            screen.notifyEnter(ConfigTypeG.USE_CHIP_READER);
            return;

        case 18:
            screen.notifyEnter(ConfigTypeG.USE_MAG_STRIPE);
            return;

        case 25:
            screen.notifyEnter(ConfigTypeG.WELCOME);
            return;
        }
    }

    @Override
    public final void onAcNow() {
        screen.notifyACNow();
    }

    @Override
    public final void onAwText(String text) {
        screen.notifyAwText(text);
    }

    @Override
    public final void onAsNow() {
        screen.notifyAsNow();
    }

    @Override
    public final void onList(List list) {
        // The cast requires the library to pass an ArrayList; any other List implementation throws
        // ClassCastException here before the screen is called.
        screen.notifyArrayList((ArrayList)list);
    }

    @Override
    public final void onStartTransaction() {
        screen.startTransaction();
    }

    @Override
    public final void onAxNow() {
        screen.notifyAxNow();
    }

    @Override
    public final void onAuText(String text) {
        screen.notifyAuText(text);
    }

    @Override
    public final void onFlagText(boolean flag, Hashtable table) {
        // The table must carry string values under "apdu" and "apduLength"; a missing or
        // non-numeric length makes Integer.parseInt throw NumberFormatException, and the screen is
        // not notified.
        screen.notifyFlagText(flag, (String)table.get("apdu"), Integer.parseInt((String)table.get("apduLength")));
    }

    @Override
    public final void onBatchData(String text) {
        screen.notifyBatchData(text);
    }

    @Override
    public final void onFlag(boolean flag) {
        screen.notifyFlag(flag);
    }

    @Override
    public final void onResponse(Response response) {
        // The library Response is converted by TypeMapper.copyResultData first, so the screen
        // receives the converted result rather than the codec type.
        screen.notifyObject(TypeMapper.copyResultData(response));
    }

    @Override
    public final void onResponseList(List list) {
        // Builds a fresh list of converted results in the same order as the input; an empty input
        // still produces a notifyList call, with an empty list.
        ArrayList arraylist = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
			// Each element must be a Response; any other element type fails this cast and aborts
			// the whole callback.
			Response currentResponse = (Response)list.get(i);
			Object respResult = TypeMapper.copyResultData(currentResponse);
            arraylist.add(respResult);
        }
        screen.notifyList(arraylist);
    }

    @Override
    public final void onStringValue(String text) {
        screen.notifyStringValue(text);
    }

    @Override
    public final void onSwipeStatus(TransactionData transData, Hashtable attributes) {
        CardReadStatus readStatus;
        // Slot values come from buildSwipeStatusMap; for example, NO_CARD holds 1 and so becomes
        // CardReadStatus.NONE.
        switch (buildSwipeStatusMap()[transData.ordinal()]) {
        case 2:
            readStatus = CardReadStatus.ICC;
            break;

        case 4:
            readStatus = CardReadStatus.BAD_SWIPE;
            break;

        case 5:
            readStatus = CardReadStatus.MCR;
            break;

        case 6:
            readStatus = CardReadStatus.MAG_HEAD_FAIL;
            break;

        case 3:
            readStatus = CardReadStatus.NOT_ICC;
            break;

        case 1:
            readStatus = CardReadStatus.NONE;
            break;

        case 7:
            readStatus = CardReadStatus.TAP_CARD_DETECTED;
            break;

        // An unmapped TransactionData constant reads 0 and returns here, so notifyStatusWithData
        // is not called.
        default:
            return;
        }
        // The attributes table is forwarded unchanged together with the converted status.
        screen.notifyStatusWithData(readStatus, attributes);
    }

    @Override
    public final void onCompleteTable(Hashtable table) {
        screen.notifyCompleteTable(table);
    }

    @Override
    public final void onFlagAndText(boolean flag, String text) {
        screen.notifyFlagAndText(flag, text);
    }

    @Override
    public final void onFlagAndTextB(boolean flag, String text) {
        screen.notifyFlagAndTextB(flag, text);
    }

    @Override
    public final void onLabels(String labels[]) {
        screen.notifyLabels(labels);
    }

    @Override
    public final void onTextValue(String text) {
        screen.notifyTextValue(text);
    }

    @Override
    public final void onResultTable(Hashtable table) {
        screen.notifyResultTable(table);
    }

    @Override
    public final void onArray(String param[]) {
        screen.notifyArray(param);
    }

    @Override
    public final void onTable(Hashtable table) {
        screen.notifyTable(table);
    }

    @Override
    public final void onTableF(Hashtable table) {
        screen.notifyTableF(table);
    }

    @Override
    public final void onFlagValue(boolean flag) {
        screen.notifyFlagValue(flag);
    }

    @Override
    public final void onDetailed(boolean flag, Hashtable table) {
        // Uses the same key contract as onFlagText: "atr" and "atrLength" must be present and the
        // length numeric, while a missing "ksn" simply yields null.
        String atr = (String)table.get("atr");
        int atrLength = Integer.parseInt((String)table.get("atrLength"));
        String ksn = (String)table.get("ksn");
        // The screen takes ksn before atr, which is the reverse of the order in which they are
        // read above.
        screen.notifyDetailed(flag, ksn, atr, atrLength);
    }

    @Override
    public final void onReversalData(String text) {
        screen.notifyReversalData(text);
    }

    @Override
    public final void onResult(UpdateInfo update) {
        TransactionResult result;
        // Only case numbers 1 to 15 pick a TransactionResult; any other slot value, including 16
        // stored for NOT_ACCEPTED and 0 for an unmapped constant, reaches default and nothing is
        // reported.
        switch (buildResultCodeMap()[update.ordinal()]) {
        case 1:
            result = TransactionResult.APPROVED;
            break;

        case 2:
            result = TransactionResult.TERMINATED;
            break;

        case 3:
            result = TransactionResult.DECLINED;
            break;

        case 4:
            result = TransactionResult.CANCEL;
            break;

        case 5:
            result = TransactionResult.CAPK_FAIL;
            break;

        case 6:
            result = TransactionResult.NOT_ICC;
            break;

        case 7:
            result = TransactionResult.CARD_BLOCKED;
            break;

        case 8:
            result = TransactionResult.DEVICE_ERROR;
            break;

        case 9:
            result = TransactionResult.CARD_NOT_SUPPORTED;
            break;

        case 10:
            result = TransactionResult.MISSING_MANDATORY_DATA;
            break;

        case 11:
            result = TransactionResult.NO_EMV_APPS;
            break;

        case 12:
            result = TransactionResult.INVALID_ICC_DATA;
            break;

        case 13:
            result = TransactionResult.CONDITION_NOT_SATISFIED;
            break;

        case 14:
            result = TransactionResult.APPLICATION_BLOCKED;
            break;

        case 15:
            result = TransactionResult.ICC_CARD_REMOVED;
            break;

        default:
            return;
        }
        // Every reported result carries a new, empty Hashtable rather than data taken from the
        // library.
        screen.notifyModeTable(result, new Hashtable());
    }

    @Override
    public final void onFlagZ(boolean flag) {
        screen.notifyFlagZ(flag);
    }

    @Override
    public final void onResultData(Hashtable table) {
        screen.notifyResultData(table);
    }

    @Override
    public final void onTextH(String text) {
        screen.notifyTextH(text);
    }

    @Override
    public final void onAetextFlag(boolean flag, String text) {
        // A failure text is recorded with DeviceState first; the screen is told afterwards whether
        // the flag is true or false.
        if (!flag)
            DeviceState.reportFailure(text);
        screen.notifyAETextFlag(flag, text);
    }

    @Override
    public final void onCalibration(CalibrationResult status) {
        // Only PHONE_NOT_SUPPORTED and INTERRUPTED are forwarded; every other calibration result
        // has slot 0, matches no label and is dropped.
        switch (buildPhoneStatusMap()[status.ordinal()]) {
        case 1:
            screen.notifyAF(ConnectionStatus.PHONE_NOT_SUPPORTED);
            return;

        case 2:
            screen.notifyAF(ConnectionStatus.INTERRUPTED);
            return;
        }
    }

    @Override
    public final void onAmount(double amount) {
        // When the reported amount is below the static CipherNameMiddle.amount, the report is not
        // used and the stored value is raised by one instead. Example: stored 40 and reported 30
        // gives a stored value of 41, which is passed to setAmount.
        if (amount < CipherNameMiddle.amount) {
            CipherNameMiddle.amount++;
            // The step is undone once the result reaches 100: a stored 99 goes to 100 and back to
            // 99, so this branch cannot lift the value to 100 or beyond.
            if (CipherNameMiddle.amount >= 100D)
                CipherNameMiddle.amount--;
            screen.setAmount(CipherNameMiddle.amount);
        } else {
            // A report at or above the stored value is passed on as is; this branch does not
            // update CipherNameMiddle.amount.
            screen.setAmount(amount);
        }
    }

    @Override
    public final void onCommand(CommandData command) {
        // LOW (case 1) notifies and then falls through to default's return, CRITICALLY_LOW (case
        // 2) notifies on its own, and any other CommandData is ignored.
        switch (buildBatteryLevelMap()[command.ordinal()]) {
        case 1:
            screen.notifyBattery(BatteryLevel.LOW);
            // fall through

        default:
            return;

        case 2:
            screen.notifyBattery(BatteryLevel.CRITICALLY_LOW);
            return;
        }
    }

    @Override
    public final void onAhNow() {
        screen.notifyAHNow();
    }

    @Override
    public final void onComplete() {
        // Completion and readiness are not told apart: both only set finished and do not call the
        // screen.
        finished = true;
    }

    @Override
    public final void onReady() {
        finished = true;
    }

    @Override
    public final void onError(ErrorCode code) {
        // Cases 4, 7 and 13 (COMM_LINK_UNINITIALIZED, FIRMWARE_NOT_SUPPORTED,
        // INVALID_FUNCTION_IN_CURRENT_MODE) return without a call, and the codes mapped to 14, 15,
        // 16, 18 and 19 have no label at all, so they are also dropped without reaching the
        // screen.
        switch (buildCommandErrorMap()[code.ordinal()]) {
        case 1:
            screen.notifyError(DeviceError.CMD_NOT_AVAILABLE);
            return;

        case 2:
            screen.notifyError(DeviceError.CMD_NOT_AVAILABLE);
            return;

        case 3:
            screen.notifyError(DeviceError.COMM_ERROR);
            return;

        case 4:
            return;

        case 5:
            screen.notifyError(DeviceError.CRC_ERROR);
            return;

        // DEVICE_BUSY (case 6) falls through to share the branch of WAITING_FOR_DEVICE (case 12);
        // both report DeviceError.DEVICE_BUSY.
        case 6:
            // fall through

        case 12:
            screen.notifyError(DeviceError.DEVICE_BUSY);
            return;

        case 7:
            return;

        case 8:
            screen.notifyError(DeviceError.INPUT_INVALID);
            return;

        case 9:
            screen.notifyError(DeviceError.TIMEOUT);
            return;

        case 10:
            screen.notifyError(DeviceError.UNKNOWN);
            return;

        case 11:
            screen.notifyError(DeviceError.VOLUME_WARNING_NOT_ACCEPTED);
            return;

        case 13:
            return;
            
        case 17: 
            // An audio start failure clears the static externalMode flag before the error is
            // reported; this is the last label, so no return is needed.
            CipherNameMiddle.externalMode = false;
            screen.notifyError(DeviceError.FAIL_TO_START_AUDIO);
        }
    }

    /**
     * Per-enum lookup tables, each built on first use by its build method and then reused; null
     * means the table has not been built yet.
     */
    private static int messageIndexCache[] = null;
    private static int swipeStatusCache[] = null;
    private static int resultCodeCache[] = null;
    private static int phoneStatusCache[] = null;
    private static int batteryLevelCache[] = null;
    private static int commandErrorCache[] = null;

    // Lazily maps each enum constant's ordinal to its case number in the switches above.
    private static int[] buildMessageIndexMap() {
        // The field is read once into a local, so the null check and the return use the same
        // reference.
        int[] cached = messageIndexCache;
        if (cached != null) {
            return cached;
        }
        // The array is sized from the enum as loaded at run time and Java fills it with zeros, so
        // any constant not assigned below maps to 0, a value no switch uses.
        int[] is = new int[DeviceEvent.values().length];
        // Each assignment has its own try, so a constant missing from the library's enum at run
        // time (NoSuchFieldError) skips only that entry and the rest of the table is still filled.
        try {
            is[DeviceEvent.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.APPROVED_PLEASE_SIGN.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.AUTHORISING.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.CALL_YOUR_BANK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.CANCEL_OR_ENTER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.CAPK_LOADING_FAILED.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.CARD_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.DECLINED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.ENTER_AMOUNT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.ENTER_PIN.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.INCORRECT_PIN.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.INSERT_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.INSERT_OR_TAP_CARD.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.LAST_PIN_TRY.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.NOT_ACCEPTED.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.ONLINE_REQUIRED.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.PIN_OK.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.PLEASE_WAIT.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.PRESENT_ONLY_ONE_CARD.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.PROCESSING.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.PROCESSING_ERROR.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.REMOVE_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.SELECT_ACCOUNT.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.TAP_CARD_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.TRANSACTION_TERMINATED.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.TRY_AGAIN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.TRY_ANOTHER_INTERFACE.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.USE_CHIP_READER.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.USE_MAG_STRIPE.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is[DeviceEvent.WELCOME.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        // The table is stored only after every entry is set; later calls return it at once without
        // rebuilding.
        messageIndexCache = is;
        return is;
    }

    private static int[] buildSwipeStatusMap() {
        int[] cached = swipeStatusCache;
        if (cached != null) {
            return cached;
        }
        // Case numbers 1 to 7 here match the CardReadStatus branches in onSwipeStatus one for one.
        int[] is = new int[TransactionData.values().length];
        try {
            is[TransactionData.BAD_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.MAG_HEAD_FAIL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.MCR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.NOT_ICC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.NO_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[TransactionData.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        swipeStatusCache = is;
        return is;
    }

    private static int[] buildResultCodeMap() {
        int[] cached = resultCodeCache;
        if (cached != null) {
            return cached;
        }
        // Numbers are assigned per constant, not by enum order: APPLICATION_BLOCKED is set first
        // but holds 14, matching its label in onResult.
        int[] is = new int[UpdateInfo.values().length];
        try {
            is[UpdateInfo.APPLICATION_BLOCKED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.APPROVED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.CAPK_FAIL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.CARD_BLOCKED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.CARD_NOT_SUPPORTED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.CONDITION_NOT_SATISFIED.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.DECLINED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.DEVICE_ERROR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.ICC_CARD_REMOVED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.INVALID_ICC_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.MISSING_MANDATORY_DATA.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.NOT_ACCEPTED.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.NOT_ICC.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.NO_EMV_APPS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is[UpdateInfo.TERMINATED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        resultCodeCache = is;
        return is;
    }

    private static int[] buildPhoneStatusMap() {
        int[] cached = phoneStatusCache;
        if (cached != null) {
            return cached;
        }
        // Only the two statuses that onCalibration forwards get an entry; all others stay 0.
        int[] is = new int[CalibrationResult.values().length];
        try {
            is[CalibrationResult.INTERRUPTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[CalibrationResult.PHONE_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        phoneStatusCache = is;
        return is;
    }

    private static int[] buildBatteryLevelMap() {
        int[] cached = batteryLevelCache;
        if (cached != null) {
            return cached;
        }
        // LOW and CRITICALLY_LOW are the only entries; every other CommandData stays 0 and is
        // ignored by onCommand.
        int[] is = new int[CommandData.values().length];
        try {
            is[CommandData.CRITICALLY_LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[CommandData.LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        batteryLevelCache = is;
        return is;
    }

    private static int[] buildCommandErrorMap() {
        int[] cached = commandErrorCache;
        if (cached != null) {
            return cached;
        }
        // ErrorCode constants get numbers 1 to 19; onError acts only on those that have a label
        // there and drops the rest.
        int[] is = new int[ErrorCode.values().length];
        try {
            is[ErrorCode.BTV4_NOT_SUPPORTED.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.CMD_NOT_AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.CMD_NOT_SUPPORT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.CRC_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.DEVICE_BUSY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.FAIL_TO_START_AUDIO.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.FAIL_TO_START_BTV2.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.FAIL_TO_START_BTV4.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.FAIL_TO_START_SERIAL.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.ILLEGAL_STATE.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.TIMEOUT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.UNKNOWN.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is[ErrorCode.WAITING_FOR_DEVICE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        commandErrorCache = is;
        return is;
    }

}
