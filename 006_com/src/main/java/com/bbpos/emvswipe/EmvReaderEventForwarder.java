/*
 * Translates callbacks from the core ReaderListener interface into calls on one DeviceController,
 * so the controller receives the emvswipe package's own types instead of the core ones. Most
 * handlers that do anything pass their arguments straight through, and many handlers are empty.
 * Enum-typed events go through two steps: the core constant's ordinal indexes a lazily built
 * static int table, and the case number it holds picks the local constant (SwipeStatus, EmvStatus,
 * ErrorCode, BatteryLevel, Event or DisplayMessage). A core value with no table entry reads as 0
 * and lands in a default branch that drops the event without calling the controller. Data items
 * and responses pass through EncryptionConverter first, and a few handlers also read or write
 * static fields on DeviceController (audioEnabled and progressValue).
 */
package com.bbpos.emvswipe;

import com.bbpos.core.AudioInterruption;
import com.bbpos.core.BatteryStatus;
import com.bbpos.core.CardCheckResult;
import com.bbpos.core.DataItem;
import com.bbpos.core.DataResponse;
import com.bbpos.core.ExtendedResult;
import com.bbpos.core.PartialResult;
import com.bbpos.core.ReaderError;
import com.bbpos.core.ReaderEvent;
import com.bbpos.core.ReaderListener;
import com.bbpos.core.ReaderTransactionResult;
import com.bbpos.core.StatusUpdate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Package-private and final, with a protected constructor, so only code in com.bbpos.emvswipe
 * creates it and hands it to the core reader as its listener.
 */
final class EmvReaderEventForwarder implements ReaderListener {

    /**
     * Starts false and is set to true by onAbort and onFlagSet; no handler here sets it back to
     * false. It is protected so other package code can read it.
     */
    protected boolean finished;
    /**
     * Every forwarded event goes to this one controller, which is fixed at construction. A null
     * controller would make the first forwarding handler throw NullPointerException.
     */
    private DeviceController controller;

    // Lazily built lookup tables mapping enum ordinals to switch case numbers
    private static int[] displayMessageOrdinals;
    private static int[] cardTypeOrdinals;
    private static int[] transactionResultOrdinals;
    private static int[] interruptReasonOrdinals;
    private static int[] batteryLevelOrdinals;
    private static int[] commandErrorOrdinals;

    /**
     * The caller must pass the controller that should receive the translated events. Handlers only
     * call into it, and none of them replace it.
     */
    protected EmvReaderEventForwarder(DeviceController controller) {
        this.finished = false;
        this.controller = controller;
    }

    @Override
    public void onAbort() {
        // Only records the abort. The controller is not told, so code that needs to react must
        // poll finished.
        boolean flag = true;
        this.finished = flag;
    }

    @Override
    public void onAmountEntry() {
        this.controller.f();
    }

    @Override
    public void onApduCommand(boolean flag, Hashtable hashtable) {
        // The APDU text is passed as is, but its length arrives as a decimal string. If
        // "apduLength" is missing or not numeric, Integer.parseInt throws NumberFormatException
        // and the controller is never called.
        String string = (String)hashtable.get("apdu");
        int n = Integer.parseInt((String)hashtable.get("apduLength"));
        this.controller.a(flag, string, n);
    }

    @Override
    public void onAtrReceived(boolean flag, Hashtable hashtable) {
        // Same length rule as onApduCommand. The KSN may be absent, and a missing key simply gives
        // null here.
        String string = (String)hashtable.get("atr");
        int n = Integer.parseInt((String)hashtable.get("atrLength"));
        String ksn = (String)hashtable.get("ksn");
        // The controller overload takes the KSN before the ATR string, so the argument order
        // differs from the order the values are read.
        this.controller.a(flag, ksn, string, n);
    }

    @Override
    public void onBatteryLevel(BatteryStatus status) {
        BatteryLevel batteryLevel;
        // Only LOW (table value 1) and CRITICALLY_LOW (table value 2) are forwarded. Any other
        // BatteryStatus reads 0 from the table, falls to default and returns, so the controller
        // hears about low battery only.
        switch (EmvReaderEventForwarder.getBatteryLevelOrdinals()[status.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                batteryLevel = BatteryLevel.LOW;
                break;
            }
            case 2: {
                batteryLevel = BatteryLevel.CRITICALLY_LOW;
                break;
            }
        }
        this.controller.a(batteryLevel);
    }

    @Override
    public void onBooleanStatus(boolean flag) {
    }

    @Override
    public void onCancel() {
        // Unlike onAbort, a cancel is forwarded to the controller and does not touch finished.
        this.controller.o();
    }

    @Override
    public void onCardDetected(CardCheckResult result, Hashtable hashtable) {
        SwipeStatus cardType;
        // For example, NO_CARD gets table value 1 and becomes SwipeStatus.NONE, and ICC gets 2 and
        // becomes SwipeStatus.ICC. USE_ICC_CARD (8) and KEY_ERROR (9) have table entries but no
        // case here, so like unmapped values they go to default and the event is dropped.
        switch (EmvReaderEventForwarder.getCardTypeOrdinals()[result.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                cardType = SwipeStatus.NONE;
                break;
            }
            case 2: {
                cardType = SwipeStatus.ICC;
                break;
            }
            case 3: {
                cardType = SwipeStatus.NOT_ICC;
                break;
            }
            case 4: {
                cardType = SwipeStatus.BAD_SWIPE;
                break;
            }
            case 5: {
                cardType = SwipeStatus.MCR;
                break;
            }
            case 6: {
                cardType = SwipeStatus.MAG_HEAD_FAIL;
                break;
            }
            // This is the last case, so falling out of the switch without break is enough. Each
            // path that reaches the call below has assigned cardType, because default returns
            // first.
            case 7: {
                cardType = SwipeStatus.TAP_CARD_DETECTED;
            }
        }
        // The extra data map from the reader is handed over unchanged alongside the translated
        // status.
        this.controller.a(cardType, hashtable);
    }

    @Override
    public void onCardNotice(CardCheckResult result, String string) {
    }

    @Override
    public void onCardPresented() {
        this.controller.g();
    }

    @Override
    public void onCardRemoved() {
        this.controller.m();
    }

    @Override
    public void onChanged(boolean flag) {
    }

    @Override
    public void onClearScreen() {
        this.controller.i();
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onCommandError(ReaderError error, String string) {
        ErrorCode commandError;
        // The table maps ReaderError ordinals to the case numbers below. Values 14, 15, 16, 18 and
        // 19 have no case and fall to default, and cases 4, 7 and 13 return on purpose. In both
        // situations the controller gets no error call.
        switch (EmvReaderEventForwarder.getCommandErrorOrdinals()[error.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                commandError = ErrorCode.CMD_NOT_AVAILABLE;
                this.controller.a(commandError, string);
                return;
            }
            // CMD_NOT_SUPPORT (table value 2) is reported as the same ErrorCode as
            // CMD_NOT_AVAILABLE, so the controller cannot tell the two apart.
            case 2: {
                commandError = ErrorCode.CMD_NOT_AVAILABLE;
                 this.controller.a(commandError, string);
                return;
            }
            case 3: {
                commandError = ErrorCode.COMM_ERROR;
                this.controller.a(commandError, string);
                return;
            }
            // COMM_LINK_UNINITIALIZED, FIRMWARE_NOT_SUPPORTED and INVALID_FUNCTION_IN_CURRENT_MODE
            // are swallowed here. The reader raises them, but nothing is forwarded.
            case 4: 
            case 7: 
            case 13: {
                return;
            }
            case 5: {
                commandError = ErrorCode.CRC_ERROR;
                this.controller.a(commandError, string);
                return;
            }
            // DEVICE_BUSY (6) and WAITING_FOR_DEVICE (12) both become ErrorCode.DEVICE_BUSY.
            case 6: 
            case 12: {
                commandError = ErrorCode.DEVICE_BUSY;
                this.controller.a(commandError, string);
                return;
            }
            case 8: {
                commandError = ErrorCode.INPUT_INVALID;
                this.controller.a(commandError, string);
                return;
            }
            case 9: {
                commandError = ErrorCode.TIMEOUT;
                this.controller.a(commandError, string);
                return;
            }
            case 10: {
                commandError = ErrorCode.UNKNOWN;
                this.controller.a(commandError, string);
                return;
            }
            case 11: {
                commandError = ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
                this.controller.a(commandError, string);
                return;
            }
            case 17: {
                commandError = ErrorCode.FAIL_TO_START_AUDIO;
                // The shared static audio flag is cleared before the controller is notified, so
                // any code the controller runs in response already sees audio as disabled. It
                // stays false until something else in the package sets it again.
                DeviceController.audioEnabled = false;
                this.controller.a(commandError, string);
            }
        }
    }

    @Override
    public void onConfigUpdate(Hashtable hashtable) {
        this.controller.d(hashtable);
    }

    @Override
    public void onDataItem(DataItem item) {
        // Core DataItem objects never reach the controller directly. EncryptionConverter turns
        // them into the package's own representation first.
        this.controller.a(EncryptionConverter.a(item));
    }

    @Override
    public void onDataItems(List list) {
        // Builds a new list in the same order as the input, converting each item with
        // EncryptionConverter. An empty input list forwards an empty list, and a null input throws
        // before the controller is called.
        List converted = new ArrayList();
        for (int i = 0; i < list.size(); ++i) {
            converted.add(EncryptionConverter.a((DataItem)list.get(i)));
        }
        this.controller.a(converted);
    }

    @Override
    public void onDataResponse(DataResponse response) {
        // Responses use the same conversion path as single data items.
        this.controller.a(EncryptionConverter.a(response));
    }

    @Override
    public void onDebug(String string) {
        this.controller.g(string);
    }

    @Override
    public void onDeviceState(boolean flag, Hashtable hashtable) {
        this.controller.a(flag, hashtable);
    }

    @Override
    public void onDisplayMessage(DisplayMessage message) {
        // The input and output are both DisplayMessage, so each known message is re-emitted as the
        // same constant. The table lookup acts as a filter: for example PROCESSING gets 24 and is
        // forwarded as PROCESSING, while any constant with no entry reads 0 and is dropped.
        switch (EmvReaderEventForwarder.getDisplayMessageOrdinals()[message.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                this.controller.a(DisplayMessage.AMOUNT);
                return;
            }
            case 2: {
                this.controller.a(DisplayMessage.AMOUNT_OK_OR_NOT);
                return;
            }
            case 3: {
                this.controller.a(DisplayMessage.APPROVED);
                return;
            }
            case 4: {
                this.controller.a(DisplayMessage.CALL_YOUR_BANK);
                return;
            }
            case 5: {
                this.controller.a(DisplayMessage.CANCEL_OR_ENTER);
                return;
            }
            case 6: {
                this.controller.a(DisplayMessage.CARD_ERROR);
                return;
            }
            case 7: {
                this.controller.a(DisplayMessage.DECLINED);
                return;
            }
            case 8: {
                this.controller.a(DisplayMessage.ENTER_AMOUNT);
                return;
            }
            case 9: {
                this.controller.a(DisplayMessage.ENTER_PIN);
                return;
            }
            case 10: {
                this.controller.a(DisplayMessage.INCORRECT_PIN);
                return;
            }
            case 11: {
                this.controller.a(DisplayMessage.INSERT_CARD);
                return;
            }
            case 12: {
                this.controller.a(DisplayMessage.NOT_ACCEPTED);
                return;
            }
            case 13: {
                this.controller.a(DisplayMessage.PIN_OK);
                return;
            }
            case 14: {
                this.controller.a(DisplayMessage.PLEASE_WAIT);
                return;
            }
            case 15: {
                this.controller.a(DisplayMessage.PROCESSING_ERROR);
                return;
            }
            case 16: {
                this.controller.a(DisplayMessage.REMOVE_CARD);
                return;
            }
            case 17: {
                this.controller.a(DisplayMessage.USE_CHIP_READER);
                return;
            }
            case 18: {
                this.controller.a(DisplayMessage.USE_MAG_STRIPE);
                return;
            }
            case 19: {
                this.controller.a(DisplayMessage.TRY_AGAIN);
                return;
            }
            case 20: {
                this.controller.a(DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                return;
            }
            case 21: {
                this.controller.a(DisplayMessage.TRANSACTION_TERMINATED);
                return;
            }
            case 22: {
                this.controller.a(DisplayMessage.TRY_ANOTHER_INTERFACE);
                return;
            }
            case 23: {
                this.controller.a(DisplayMessage.ONLINE_REQUIRED);
                return;
            }
            case 24: {
                this.controller.a(DisplayMessage.PROCESSING);
                return;
            }
            case 25: {
                this.controller.a(DisplayMessage.WELCOME);
                return;
            }
            case 26: {
                this.controller.a(DisplayMessage.PRESENT_ONLY_ONE_CARD);
                return;
            }
            case 27: {
                this.controller.a(DisplayMessage.CAPK_LOADING_FAILED);
                return;
            }
            case 28: {
                this.controller.a(DisplayMessage.LAST_PIN_TRY);
                return;
            }
            case 29: {
                this.controller.a(DisplayMessage.INSERT_OR_TAP_CARD);
                return;
            }
            case 30: {
                this.controller.a(DisplayMessage.SELECT_ACCOUNT);
                return;
            }
            case 31: {
                this.controller.a(DisplayMessage.APPROVED_PLEASE_SIGN);
                return;
            }
            case 32: {
                this.controller.a(DisplayMessage.TAP_CARD_AGAIN);
                return;
            }
            case 33: {
                this.controller.a(DisplayMessage.AUTHORISING);
                return;
            }
            case 34: {
                this.controller.a(DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                return;
            }
            case 35: {
                this.controller.a(DisplayMessage.INSERT_OR_SWIPE_CARD);
                return;
            }
            // MULTIPLE_CARDS_DETECTED (table value 36) has no body and falls out of the switch to
            // the call after it. Every other path returns inside the switch.
            case 36:
            
        }
        // Reached only through case 36, because default and cases 1 to 35 all return first.
        this.controller.a(DisplayMessage.MULTIPLE_CARDS_DETECTED);
    }

    @Override
    public void onDisplayText(String string) {
        this.controller.k(string);
    }

    @Override
    public void onEnabled(boolean flag) {
        this.controller.b(flag);
    }

    @Override
    public void onExtendedResult(ExtendedResult result, Hashtable hashtable) {
    }

    @Override
    public void onExtra(Hashtable hashtable) {
        this.controller.f(hashtable);
    }

    @Override
    public void onFlagChanged(int n, boolean flag) {
    }

    @Override
    public void onFlagSet() {
        boolean flag = true;
        this.finished = flag;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onInfo(String string) {
        this.controller.d(string);
    }

    @Override
    public void onInput(String string) {
        this.controller.h(string);
    }

    @Override
    public void onInterrupt(AudioInterruption interruption) {
        // PHONE_NOT_SUPPORTED gets table value 1 and INTERRUPTED gets 2. Each becomes the Event
        // constant of the same name, and any other AudioInterruption is ignored.
        switch (EmvReaderEventForwarder.getInterruptReasonOrdinals()[interruption.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                this.controller.a(Event.PHONE_NOT_SUPPORTED);
                return;
            }
            case 2: {
                this.controller.a(Event.INTERRUPTED);
            }
            
        }
    }

    @Override
    public void onList(String[] values) {
        this.controller.b(values);
    }

    @Override
    public void onLog(String string) {
        this.controller.i(string);
    }

    @Override
    public void onLogAndNotify(boolean flag, String string) {
        // When the flag is false, the message also goes to CommandCodes.a before the controller
        // sees it. The controller receives the flag and message in both cases.
        if (!flag) {
            CommandCodes.a(string);
        }
        this.controller.d(flag, string);
    }

    @Override
    public void onMessage(String string) {
        this.controller.j(string);
    }

    @Override
    public void onNotice(String string) {
        this.controller.c(string);
    }

    @Override
    public void onParams(Hashtable hashtable) {
        this.controller.e(hashtable);
    }

    @Override
    public void onPartialResult(PartialResult result, String string) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPinEntry() {
        this.controller.e();
    }

    @Override
    public void onPowerChanged(boolean flag) {
        this.controller.c(flag);
    }

    @Override
    public void onProgress(int n) {
    }

    @Override
    public void onProgressValue(double d) {
        // A value below the last reported one advances the stored progress by one step, kept under 100
        if (d < DeviceController.progressValue) {
            // For example, with a stored value of 40.0 and an incoming d of 10.0, the stored value
            // becomes 41.0 and 41.0 is reported, so the shown progress does not move backwards.
            DeviceController.progressValue = 1.0 + DeviceController.progressValue;
            // This keeps the advanced value below 100. For example, 99.0 steps to 100.0, is pulled
            // back to 99.0, and 99.0 is reported.
            if (DeviceController.progressValue >= 100.0) {
                DeviceController.progressValue = -1.0 + DeviceController.progressValue;
            }
            // Reports the shared static value instead of d, so every listener instance reporting
            // progress through DeviceController advances the same counter.
            this.controller.a(DeviceController.progressValue);
            return;
        }
        // When d is at or above the stored value, d is forwarded unchanged, and the stored static
        // value is not written on this path here.
        this.controller.a(d);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onRecord(Hashtable hashtable) {
        this.controller.c(hashtable);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onResult(Hashtable hashtable) {
        this.controller.g(hashtable);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onSetEnabled(boolean flag) {
        this.controller.a(flag);
    }

    @Override
    public void onShowError(String string) {
        this.controller.e(string);
    }

    @Override
    public void onShowProgress() {
        this.controller.l();
    }

    @Override
    public void onSilentChanged() {
        this.controller.n();
    }

    @Override
    public void onSilentChanged(boolean flag) {
        this.controller.e(flag);
    }

    @Override
    public void onSilentMessage(String string) {
    }

    @Override
    public void onStatus(boolean flag, String string) {
        // Like onWarning, passes the flag and text through as a pair without looking at either.
        this.controller.b(flag, string);
    }

    @Override
    public void onStatusUpdate(StatusUpdate update) {
        this.controller.j();
    }

    @Override
    public void onStringArray(String[] values) {
        this.controller.a(values);
    }

    @Override
    public void onTableReceived(Hashtable hashtable) {
    }

    @Override
    public void onTagsReceived(List list) {
        // Casts instead of copying, so the reader must deliver an ArrayList. Any other List
        // implementation throws ClassCastException here.
        this.controller.a((ArrayList)list);
    }

    @Override
    public void onToggle(boolean flag) {
    }

    @Override
    public void onTransactionResult(ReaderTransactionResult result) {
        EmvStatus transactionResult;
        // Core results map one to one onto EmvStatus constants with matching names, with two
        // exceptions. NOT_ACCEPTED (16) is folded into DECLINED, and SELECT_APP_FAIL (17) has no
        // case, so it is dropped along with any unmapped result.
        switch (EmvReaderEventForwarder.getTransactionResultOrdinals()[result.ordinal()]) {
            default: {
                return;
            }
            case 1: {
                transactionResult = EmvStatus.APPROVED;
                break;
            }
            case 2: {
                transactionResult = EmvStatus.TERMINATED;
                break;
            }
            case 3: {
                transactionResult = EmvStatus.DECLINED;
                break;
            }
            case 4: {
                transactionResult = EmvStatus.CANCEL;
                break;
            }
            case 5: {
                transactionResult = EmvStatus.CAPK_FAIL;
                break;
            }
            case 6: {
                transactionResult = EmvStatus.NOT_ICC;
                break;
            }
            case 7: {
                transactionResult = EmvStatus.CARD_BLOCKED;
                break;
            }
            case 8: {
                transactionResult = EmvStatus.DEVICE_ERROR;
                break;
            }
            case 9: {
                transactionResult = EmvStatus.CARD_NOT_SUPPORTED;
                break;
            }
            case 10: {
                transactionResult = EmvStatus.MISSING_MANDATORY_DATA;
                break;
            }
            case 11: {
                transactionResult = EmvStatus.NO_EMV_APPS;
                break;
            }
            case 12: {
                transactionResult = EmvStatus.INVALID_ICC_DATA;
                break;
            }
            case 13: {
                transactionResult = EmvStatus.CONDITION_NOT_SATISFIED;
                break;
            }
            case 14: {
                transactionResult = EmvStatus.APPLICATION_BLOCKED;
                break;
            }
            case 15: {
                transactionResult = EmvStatus.ICC_CARD_REMOVED;
                break;
            }
            // NOT_ACCEPTED is reported as DECLINED, the same status case 3 produces, so the
            // controller sees both as a decline.
            case 16: {
                transactionResult = EmvStatus.DECLINED;
                break;
            }
        }
        // The core result carries no data map, so each forwarded result gets a fresh, empty
        // Hashtable that the controller can fill or read without affecting other calls.
        Hashtable hashtable = new Hashtable();
        this.controller.a(transactionResult, hashtable);
    }

    @Override
    public void onUnused(ReaderEvent event) {
    }

    @Override
    public void onWarning(boolean flag, String string) {
        this.controller.c(flag, string);
    }

    /**
     * The table is built once and cached in the static field. If two threads build it at the same
     * moment, each fills an array with identical contents and whichever reference is stored last
     * is used, so the lookups stay consistent.
     */
    private static int[] getDisplayMessageOrdinals() {
        int[] cached = displayMessageOrdinals;
        if (cached != null) {
            return cached;
        }
        // Sized from the enum's current constant count, so every ordinal of the loaded
        // DisplayMessage is a valid index. Entries left at 0 mean "no case" to onDisplayMessage.
        int[] ordinals = new int[DisplayMessage.values().length];
        // Each assignment sits in its own try so that, if a constant is missing from the enum
        // loaded at run time, only that entry is skipped (NoSuchFieldError) and the rest of the
        // table is still filled.
        try {
            ordinals[DisplayMessage.AMOUNT.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.APPROVED.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 31;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.AUTHORISING.ordinal()] = 33;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.CALL_YOUR_BANK.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 27;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.CARD_ERROR.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.DECLINED.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.ENTER_AMOUNT.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.ENTER_PIN.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.INCORRECT_PIN.ordinal()] = 10;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.INSERT_CARD.ordinal()] = 11;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 29;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.LAST_PIN_TRY.ordinal()] = 28;
        }
        catch (NoSuchFieldError e) {}
        // Value 36 is the case with no body in onDisplayMessage that falls through to the
        // MULTIPLE_CARDS_DETECTED call.
        try {
            ordinals[DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.NOT_ACCEPTED.ordinal()] = 12;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.ONLINE_REQUIRED.ordinal()] = 23;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.PIN_OK.ordinal()] = 13;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.PLEASE_WAIT.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 26;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.PROCESSING.ordinal()] = 24;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.PROCESSING_ERROR.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 20;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.REMOVE_CARD.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.SELECT_ACCOUNT.ordinal()] = 30;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 32;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 21;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.TRY_AGAIN.ordinal()] = 19;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 22;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.USE_CHIP_READER.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.USE_MAG_STRIPE.ordinal()] = 18;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[DisplayMessage.WELCOME.ordinal()] = 25;
        }
        catch (NoSuchFieldError e) {}
        // The cache is assigned only after every entry is written, so a caller that sees a
        // non-null cached array never sees it half filled by this thread.
        displayMessageOrdinals = ordinals;
        return ordinals;
    }

    /**
     * Builds the CardCheckResult table the same way: sized to the enum, with each entry set in its
     * own try and 0 meaning "drop".
     */
    private static int[] getCardTypeOrdinals() {
        int[] cached = cardTypeOrdinals;
        if (cached != null) {
            return cached;
        }
        int[] ordinals = new int[CardCheckResult.values().length];
        try {
            ordinals[CardCheckResult.BAD_SWIPE.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.ICC.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        // KEY_ERROR gets value 9, but onCardDetected has no case 9, so this entry leads to the
        // same default return as an unmapped value.
        try {
            ordinals[CardCheckResult.KEY_ERROR.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.MAG_HEAD_FAIL.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.MCR.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.NOT_ICC.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.NO_CARD.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[CardCheckResult.TAP_CARD_DETECTED.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        // USE_ICC_CARD gets value 8, which onCardDetected also has no case for, so a USE_ICC_CARD
        // card check is not forwarded.
        try {
            ordinals[CardCheckResult.USE_ICC_CARD.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        cardTypeOrdinals = ordinals;
        return ordinals;
    }

    /**
     * Built and cached the same way as the other tables. onTransactionResult handles case numbers
     * 1 to 16.
     */
    private static int[] getTransactionResultOrdinals() {
        int[] cached = transactionResultOrdinals;
        if (cached != null) {
            return cached;
        }
        int[] ordinals = new int[ReaderTransactionResult.values().length];
        try {
            ordinals[ReaderTransactionResult.APPLICATION_BLOCKED.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.APPROVED.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.CANCEL.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.CAPK_FAIL.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.CARD_BLOCKED.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 13;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.DECLINED.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.DEVICE_ERROR.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.ICC_CARD_REMOVED.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.INVALID_ICC_DATA.ordinal()] = 12;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 10;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        // NOT_ACCEPTED gets 16, which onTransactionResult folds into EmvStatus.DECLINED.
        try {
            ordinals[ReaderTransactionResult.NOT_ACCEPTED.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.NOT_ICC.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.NO_EMV_APPS.ordinal()] = 11;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        // SELECT_APP_FAIL gets 17, which lies beyond the cases handled in onTransactionResult, so
        // the event is dropped.
        try {
            ordinals[ReaderTransactionResult.SELECT_APP_FAIL.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[ReaderTransactionResult.TERMINATED.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        transactionResultOrdinals = ordinals;
        return ordinals;
    }

    /**
     * There are only two entries, matching the two cases in onInterrupt. Any other
     * AudioInterruption constant stays 0.
     */
    private static int[] getInterruptReasonOrdinals() {
        int[] cached = interruptReasonOrdinals;
        if (cached != null) {
            return cached;
        }
        int[] ordinals = new int[AudioInterruption.values().length];
        try {
            ordinals[AudioInterruption.INTERRUPTED.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        try {
            ordinals[AudioInterruption.PHONE_NOT_SUPPORTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            // empty catch block
        }
        interruptReasonOrdinals = ordinals;
        return ordinals;
    }

    /**
     * CRITICALLY_LOW gets 2 and LOW gets 1, matching the case numbers in onBatteryLevel. Other
     * statuses stay 0 and are ignored.
     */
    private static int[] getBatteryLevelOrdinals() {
        int[] cached = batteryLevelOrdinals;
        if (cached != null) {
            return cached;
        }
        int[] ordinals = new int[BatteryStatus.values().length];
        try {
            ordinals[BatteryStatus.CRITICALLY_LOW.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[BatteryStatus.LOW.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        batteryLevelOrdinals = ordinals;
        return ordinals;
    }

    /**
     * Covers the ReaderError constants used in onCommandError. Several receive numbers that the
     * switch does not handle, so those errors are dropped there.
     */
    private static int[] getCommandErrorOrdinals() {
        int[] cached = commandErrorOrdinals;
        if (cached != null) {
            return cached;
        }
        int[] ordinals = new int[ReaderError.values().length];
        try {
            // Value 18 has no case in onCommandError, so BTV4_NOT_SUPPORTED is never forwarded.
            // The same holds for 14, 15, 16 and 19 below.
            ordinals[ReaderError.BTV4_NOT_SUPPORTED.ordinal()] = 18;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.CMD_NOT_AVAILABLE.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.CMD_NOT_SUPPORT.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.COMM_ERROR.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.CRC_ERROR.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.DEVICE_BUSY.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.FAIL_TO_START_AUDIO.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.FAIL_TO_START_BTV2.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.FAIL_TO_START_BTV4.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.FAIL_TO_START_SERIAL.ordinal()] = 19;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {}
        // ILLEGAL_STATE gets 14, which onCommandError has no case for, so it ends at default
        // without notifying the controller.
        try {
            ordinals[ReaderError.ILLEGAL_STATE.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.INPUT_INVALID.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 13;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.TIMEOUT.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.UNKNOWN.ordinal()] = 10;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 11;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinals[ReaderError.WAITING_FOR_DEVICE.ordinal()] = 12;
        }
        catch (NoSuchFieldError e) {}
        commandErrorOrdinals = ordinals;
        return ordinals;
    }
}
