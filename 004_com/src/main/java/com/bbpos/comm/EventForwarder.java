/*
 * Receives EmvSwipeListener callbacks and relays each to the DeviceController given at
 * construction, translating SDK enum values into this package's enums with inline switches or
 * EnumMappers. Most callbacks call a single host notify method with the values unchanged or
 * converted, while several are empty and drop their arguments. onRequestConfirm and onApproved
 * skip the host and act on the static DeviceController.emvSwipeDevice. onProgress reads and
 * updates the static DeviceController.pendingAmount, which is shared state outside this object,
 * and onClosed only records the closed flag.
 */
package com.bbpos.comm;

import com.bbpos.emvswipe.AidInfo;
import com.bbpos.emvswipe.BatteryStatus;
import com.bbpos.emvswipe.CardCheckMode;
import com.bbpos.emvswipe.DisplayText;
import com.bbpos.emvswipe.EmvStatus;
import com.bbpos.emvswipe.EmvSwipeListener;
import com.bbpos.emvswipe.ErrorCode;
import com.bbpos.emvswipe.LegacyOperation;
import com.bbpos.emvswipe.OperationResult;
import com.bbpos.emvswipe.ResponseStatus;
import com.bbpos.emvswipe.ResultCode;
import com.bbpos.emvswipe.SwipeStatus;
import com.bbpos.emvswipe.TlvResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Bridges {@link EmvSwipeListener} callbacks to {@link DeviceController}.
 * <p>SDK enums (SwipeStatus, BatteryStatus, DisplayText, etc.) are mapped to this
 * package's enums here; some callbacks are ignored.</p>
 */
final class EventForwarder implements EmvSwipeListener {

    /**
     * Receiver of forwarded events, set once by the constructor; it is never null-checked, so a
     * null host makes any forwarding callback throw NullPointerException.
     */
    private DeviceController host;
    /** Set once the listener reports that it is closed. */
    protected boolean closed = false;

    protected EventForwarder(DeviceController host) {
        this.host = host;
    }

    /**
     * The flag and message go to the host unchanged.
     */
    @Override public final void log(boolean flag, String msg) {
        host.notifyFlagLabel(flag, msg);
    }

    /**
     * Only NOT_SUPPORTED and BAD_DEVICE have a mapping; any other result, or a null one, leaves cr
     * null, and handleCancel is still called with that null.
     */
    @Override public final void onError(OperationResult r) {
        CancelReason cr = null;
        if (r != null) {
            switch (r) {
                case NOT_SUPPORTED: cr = CancelReason.PHONE_NOT_SUPPORTED; break;
                case BAD_DEVICE:    cr = CancelReason.INTERRUPTED;         break;
            }
        }
        host.handleCancel(cr);
    }

    /**
     * A reported value below the stored pendingAmount is replaced by the stored value stepped up
     * by one, kept under 100. For example, stored 40 and p 10 give stored 41, and 41 is reported.
     * Stored 99 gives 100, which is stepped back to 99, so it stays at 99. When p is at or above
     * the stored value, p is reported and pendingAmount is left unchanged.
     */
    @Override public final void onProgress(double p) {
        if (p < DeviceController.pendingAmount) {
            DeviceController.pendingAmount += 1;
            if (DeviceController.pendingAmount >= 100) {
                DeviceController.pendingAmount -= 1;
            }
            host.notifyAmount(DeviceController.pendingAmount);
        } else {
            host.notifyAmount(p);
        }
    }

    @Override public final void onIdle() { /* no-op */ }

    /**
     * Only LOW and CRITICAL_LOW are mapped; any other status, or null, reaches notifyData as null.
     */
    @Override public final void onBatteryLevel(BatteryStatus level) {
        BatteryLevel mapped = null;
        if (level != null) {
            switch (level) {
                case LOW:           mapped = BatteryLevel.LOW;           break;
                case CRITICAL_LOW:  mapped = BatteryLevel.CRITICALLY_LOW;  break;
            }
        }
        host.notifyData(mapped);
    }

    /**
     * The charging flag is passed as is to notifyDone.
     */
    @Override public final void onChargingState(boolean b) {
        host.notifyDone(b);
    }

    /**
     * The flag is only set here, never cleared, and nothing in this class reads it.
     */
    @Override public final void onClosed() { closed = true; }
    @Override public final void onStandby() { /* no-op */ }

    /**
     * Five input-related codes collapse into INPUT_INVALID, and VOLUME_TOO_LOW becomes
     * VOLUME_WARNING_NOT_ACCEPTED. An unlisted code or null gives a null error, while msg is
     * always forwarded unchanged.
     */
    @Override public final void onCommandError(ErrorCode code, String msg) {
        CommandError mapped = null;
        if (code != null) {
            switch (code) {
                case UNKNOWN:             mapped = CommandError.UNKNOWN; break;
                case CMD_NOT_AVAILABLE:   mapped = CommandError.CMD_NOT_AVAILABLE; break;
                case TIMEOUT:             mapped = CommandError.TIMEOUT; break;
                case DEVICE_BUSY:         mapped = CommandError.DEVICE_BUSY; break;
                case INPUT_OUT_OF_RANGE:  mapped = CommandError.INPUT_INVALID; break;
                case INPUT_INVALID_FORMAT:mapped = CommandError.INPUT_INVALID; break;
                case INPUT_INVALID:       mapped = CommandError.INPUT_INVALID; break;
                case INPUT_LENGTH_ERROR:  mapped = CommandError.INPUT_INVALID; break;
                case INPUT_TOO_SMALL:     mapped = CommandError.INPUT_INVALID; break;
                case CRC_ERROR:           mapped = CommandError.CRC_ERROR; break;
                case COMM_ERROR:          mapped = CommandError.COMM_ERROR; break;
                case VOLUME_TOO_LOW:      mapped = CommandError.VOLUME_WARNING_NOT_ACCEPTED; break;
                case FAIL_TO_START_AUDIO: mapped = CommandError.FAIL_TO_START_AUDIO; break;
            }
        }
        host.notifyErrorCode(mapped, msg);
    }

    /**
     * A timeout warning is reported through notifyFinishedAll; the host is not told it was a
     * warning.
     */
    @Override public final void onTimeoutWarning() { host.notifyFinishedAll(); }

    @Override public final void onStarted() { /* no-op */ }
    @Override public final void onStopped() { /* no-op */ }
    @Override public final void onText(String s) { /* no-op */ }

    /**
     * The confirmation is answered directly on the static device object with true, without
     * consulting the host, so every confirm request is accepted.
     */
    @Override public final void onRequestConfirm() { DeviceController.emvSwipeDevice.setConfirmed(true); }

    @Override public final void onPaused() { host.notifyPaused(); }

    /**
     * Most values map to the DisplayMessage of the same name. AUTHORISING_PLEASE_WAIT becomes
     * AUTHORISING and MULTIPLE_CARDS_DETECTED_PLEASE_TRY_AGAIN becomes MULTIPLE_CARDS_DETECTED,
     * while an unlisted value or null reaches notifyInfo as null.
     */
    @Override public final void onDisplayMessage(DisplayText msg) {
        DisplayMessage result = null;
        if (msg != null) {
            switch (msg) {
                case AMOUNT:                                  result = DisplayMessage.AMOUNT; break;
                case AMOUNT_OK_OR_NOT:                        result = DisplayMessage.AMOUNT_OK_OR_NOT; break;
                case APPROVED:                                result = DisplayMessage.APPROVED; break;
                case CALL_YOUR_BANK:                          result = DisplayMessage.CALL_YOUR_BANK; break;
                case CANCEL_OR_ENTER:                         result = DisplayMessage.CANCEL_OR_ENTER; break;
                case CARD_ERROR:                              result = DisplayMessage.CARD_ERROR; break;
                case DECLINED:                                result = DisplayMessage.DECLINED; break;
                case ENTER_AMOUNT:                            result = DisplayMessage.ENTER_AMOUNT; break;
                case ENTER_PIN:                               result = DisplayMessage.ENTER_PIN; break;
                case INCORRECT_PIN:                           result = DisplayMessage.INCORRECT_PIN; break;
                case INSERT_CARD:                             result = DisplayMessage.INSERT_CARD; break;
                case NOT_ACCEPTED:                            result = DisplayMessage.NOT_ACCEPTED; break;
                case PIN_OK:                                  result = DisplayMessage.PIN_OK; break;
                case PLEASE_WAIT:                             result = DisplayMessage.PLEASE_WAIT; break;
                case PROCESSING_ERROR:                        result = DisplayMessage.PROCESSING_ERROR; break;
                case REMOVE_CARD:                             result = DisplayMessage.REMOVE_CARD; break;
                case USE_CHIP_READER:                         result = DisplayMessage.USE_CHIP_READER; break;
                case USE_MAG_STRIPE:                          result = DisplayMessage.USE_MAG_STRIPE; break;
                case TRY_AGAIN:                               result = DisplayMessage.TRY_AGAIN; break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:            result = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE; break;
                case TRANSACTION_TERMINATED:                  result = DisplayMessage.TRANSACTION_TERMINATED; break;
                case TRY_ANOTHER_INTERFACE:                   result = DisplayMessage.TRY_ANOTHER_INTERFACE; break;
                case ONLINE_REQUIRED:                         result = DisplayMessage.ONLINE_REQUIRED; break;
                case PROCESSING:                              result = DisplayMessage.PROCESSING; break;
                case WELCOME:                                 result = DisplayMessage.WELCOME; break;
                case PRESENT_ONLY_ONE_CARD:                   result = DisplayMessage.PRESENT_ONLY_ONE_CARD; break;
                case CAPK_LOADING_FAILED:                     result = DisplayMessage.CAPK_LOADING_FAILED; break;
                case LAST_PIN_TRY:                            result = DisplayMessage.LAST_PIN_TRY; break;
                case INSERT_OR_TAP_CARD:                      result = DisplayMessage.INSERT_OR_TAP_CARD; break;
                case SELECT_ACCOUNT:                          result = DisplayMessage.SELECT_ACCOUNT; break;
                case APPROVED_PLEASE_SIGN:                    result = DisplayMessage.APPROVED_PLEASE_SIGN; break;
                case TAP_CARD_AGAIN:                          result = DisplayMessage.TAP_CARD_AGAIN; break;
                case AUTHORISING_PLEASE_WAIT:                 result = DisplayMessage.AUTHORISING; break;
                case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD: result = DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD; break;
                case INSERT_OR_SWIPE_CARD:                    result = DisplayMessage.INSERT_OR_SWIPE_CARD; break;
                case MULTIPLE_CARDS_DETECTED_PLEASE_TRY_AGAIN:result = DisplayMessage.MULTIPLE_CARDS_DETECTED; break;
            }
        }
        host.notifyInfo(result);
    }

    @Override public final void onComplete() { host.notifyComplete(); }

    @Override public final void onPromptText(String s) { host.notifyStringValue(s); }

    @Override public final void onPhonePrompt() { host.notifyResult(InputMethod.PHONE); }

    /**
     * The string is ignored; an APPROVED result is sent straight to the static device object, not
     * to the host.
     */
    @Override public final void onApproved(String s) {
        DeviceController.emvSwipeDevice.sendResult(LegacyOperation.APPROVED);
    }

    /**
     * The list is forwarded with the flag fixed to false.
     */
    @Override public final void onTransactionList(ArrayList list) { host.notifyListFlag(list, false); }

    @Override public final void onCleared() { host.notifyCleared(); }

    @Override public final void onFinished() { host.notifyFinished(); }

    @Override public final void onVersion(String s) { host.notifyMessage(s); }

    /**
     * Packs the APDU text and its length, as a decimal string, under "apdu" and "apduLength".
     * Hashtable rejects null values, so a null data throws NullPointerException before the host is
     * called.
     */
    @Override public final void onApduSent(boolean typeFlag, String data, int length) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("apdu", data);
        info.put("apduLength", String.valueOf(length));
        host.notifyFlagTable(typeFlag, info);
    }

    /**
     * Same table as onApduSent but without a length entry; a null data likewise throws.
     */
    @Override public final void onApduResponse(boolean typeFlag, String data) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("apdu", data);
        host.notifyFlagTable(typeFlag, info);
    }

    @Override public final void onDeviceInfo(String data) { host.notifyText(data); }

    /**
     * The AID record is converted by EnumMappers before forwarding.
     */
    @Override public final void onAccessory(AidInfo info) {
        host.notifyTable(EnumMappers.convertAid(info));
    }

    /**
     * Each element is cast to AidInfo and converted in order. A null list throws
     * NullPointerException, and an element of another type throws ClassCastException before
     * anything is forwarded.
     */
    @Override public final void onAccessoryList(List list) {
        List converted = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            converted.add(EnumMappers.convertAid((AidInfo) list.get(i)));
        }
        host.notifyListSent(converted);
    }

    @Override public final void onStatus(String status) { host.notifyAlert(status); }

    @Override public final void onEnabled(boolean flag) { host.notifyEnabled(flag); }

    /**
     * MCR_CARD and MCR_CARD_NORMALISED both become MCR, and MSR_ERROR becomes BAD_SWIPE. The data
     * table is passed unchanged, and an unlisted or null status is sent as null.
     */
    @Override public final void onCardDetected(SwipeStatus status, Hashtable<String, String> data) {
        CardResult result = null;
        if (status != null) {
            switch (status) {
                case NO_CARD:               result = CardResult.NO_CARD; break;
                case ICC_CARD:              result = CardResult.ICC; break;
                case NOT_ICC_CARD:          result = CardResult.NOT_ICC; break;
                case MSR_ERROR:             result = CardResult.BAD_SWIPE; break;
                case MCR_CARD:              result = CardResult.MCR; break;
                case MAGNETIC_HEAD_ERROR:   result = CardResult.MAG_HEAD_FAIL; break;
                case MCR_CARD_NORMALISED:   result = CardResult.MCR; break;
                case AE_USE_ICC:            result = CardResult.USE_ICC_CARD; break;
                case MCR_TAP_CARD_DETECTED: result = CardResult.TAP_CARD_DETECTED; break;
            }
        }
        host.notifyTypeTable(result, data);
    }

    @Override public final void onDataReceived(Hashtable<String, Object> data) { host.notifyDataTable(data); }

    @Override public final void onKeyInfo(boolean flag, String data) { host.notifyFlagText(flag, data); }

    @Override public final void onDataSent(boolean flag, String msg) { host.notifyFlagMessage(flag, msg); }

    @Override public final void onErrorText(String error) { host.notifyError(error); }

    @Override public final void onItems(String[] list) { /* no-op */ }

    @Override public final void onMessage(String msg) { host.notifyLabel(msg); }

    @Override public final void onTableData(Hashtable<String, Object> data) { host.notifyMap(data); }

    @Override public final void onOptions(String[] list) { /* no-op */ }

    @Override public final void onTableStatus(boolean flag, Hashtable<String, String> data) {
        host.notifyFlagMap(flag, data);
    }

    @Override public final void onTableResult(Hashtable<String, Object> data) { host.notifyMapAlt(data); }

    @Override public final void onTableUpdate(Hashtable<String, Object> data) { host.notifyResponse(data); }

    /**
     * Status, data and retry count are all discarded.
     */
    @Override public final void onResponse(ResponseStatus status, String data, int retry) { /* no-op */ }

    @Override public final void onFlagChanged(boolean flag) { host.notifyConnected(flag); }

    @Override public final void onStateChanged(boolean flag) { /* no-op */ }

    /**
     * Packs the KSN, ATR and ATR length under "ksn", "atr" and "atrLength"; a null ksn or atr
     * throws NullPointerException from Hashtable.
     */
    @Override public final void onAtrReceived(boolean valid, String ksn, String atr, int length) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("ksn", ksn);
        info.put("atr", atr);
        info.put("atrLength", String.valueOf(length));
        host.notifyConnectedMap(valid, info);
    }

    @Override public final void onDataLength(boolean b, String s, int i) { /* no-op */ }

    /**
     * The TLV result is converted by EnumMappers and sent with the data text.
     */
    @Override public final void onFeature(TlvResult r, String data) {
        host.notifyTypeText(EnumMappers.convertFeature(r), data);
    }

    @Override public final void onNotice(String data) { host.notifyOutput(data); }

    @Override public final void onResult(ResultCode c, String m) { /* no-op */ }

    @Override public final void onInfo(String s) { /* no-op */ }

    /**
     * Only the converted status is forwarded; the data table is dropped.
     */
    @Override public final void onSignal(EmvStatus status, Hashtable<String, String> data) {
        host.notifyStatus(EnumMappers.convertEmvStatus(status));
    }

    @Override public final void onPowerState(boolean flag) { host.notifyEnabledFlag(flag); }

    /**
     * Same conversion as onFeature, without any accompanying text.
     */
    @Override public final void onFeatureOnly(TlvResult r) {
        host.notifyOption(EnumMappers.convertFeature(r));
    }

    @Override public final void onTableInfo(Hashtable<String, String> data) { host.notifyParams(data); }

    @Override public final void onWarning(String data) { host.notifyPayload(data); }

    @Override public final void onCancelled() { /* no-op */ }

    /**
     * The mapping does not follow the names: MERCHANT_CHOICE becomes SWIPE, INSERT_OR_TAP becomes
     * TAP, and MERCHANT_CHOICE_TAP becomes SWIPE_OR_INSERT. Any other mode, or null, is sent as
     * null.
     */
    @Override public final void onInputMode(CardCheckMode mode) {
        CardEntryMode result = null;
        if (mode != null) {
            switch (mode) {
                case MERCHANT_CHOICE:      result = CardEntryMode.SWIPE; break;
                case INSERT:               result = CardEntryMode.INSERT; break;
                case INSERT_OR_TAP:        result = CardEntryMode.TAP; break;
                case MERCHANT_CHOICE_TAP:  result = CardEntryMode.SWIPE_OR_INSERT; break;
            }
        }
        host.notifyCardMode(result);
    }
}
