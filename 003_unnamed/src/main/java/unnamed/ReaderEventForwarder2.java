/*
 * Receives card-reader callbacks through the ReaderListener interface and re-raises each one as a
 * static notification on WisePadController. Each reader enum is translated case by case into the
 * controller's own enum, and values with no counterpart are dropped. Nearly all forwarding is
 * static; the single instance field is read only when a pause callback asks the controller for
 * transaction data. The file also turns hex-encoded BER-TLV strings into a lookup table:
 * parseTlvTable calls parseTlv, which decodes the hex and hands the bytes to parseTlvList, which
 * reads lengths with readTlvLength and recurses into constructed values, while findTlvByTag
 * searches the resulting tree.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

final class ReaderEventForwarder2 implements ReaderListener {

    /**
     * Controller that receives the pause callback; no other callback reads it, because the rest
     * reach WisePadController through static methods.
     */
    private WisePadController terminal;

    protected ReaderEventForwarder2(WisePadController controller) {
        this.terminal = controller;
    }

    /**
     * A link event without arguments always reports the DEFAULT link state.
     */
    @Override
    public final void onEvent() {
        WisePadController.notifyLinkState(BluetoothLink.DEFAULT);
    }

    /**
     * The start callback closes the OTA session through disconnectOta rather than sending a
     * notification.
     */
    @Override
    public final void onStart() {
        WisePadController.disconnectOta();
    }

    /**
     * Only LOW and CRITICALLY_LOW reach the controller; any other battery level falls out of the
     * switch with no notification.
     */
    @Override
    public final void reportBattery(BatteryLevel2 var1) {
        switch (var1) {
            case LOW:
                WisePadController.notifyBatteryLevel(BatteryLevel.LOW);
                break;
            case CRITICALLY_LOW:
                WisePadController.notifyBatteryLevel(BatteryLevel.CRITICALLY_LOW);
                break;
        }
    }

    /**
     * Translates reader command errors into controller error codes and passes the message text
     * through unchanged. Most codes keep their name, but CMD_NOT_SUPPORT is reported as
     * CMD_NOT_AVAILABLE and WAITING_FOR_DEVICE as DEVICE_BUSY, so a listener cannot tell those
     * pairs apart. Error values not listed here produce no notification.
     */
    @Override
    public final void reportCommandError(CommandError var1, String var2) {
        switch (var1) {
            case CMD_NOT_AVAILABLE:
                WisePadController.notifyErrorCode(ErrorCode.CMD_NOT_AVAILABLE, var2);
                break;
            case UNKNOWN:
                WisePadController.notifyErrorCode(ErrorCode.UNKNOWN, var2);
                break;
            case COMM_ERROR:
                WisePadController.notifyErrorCode(ErrorCode.COMM_ERROR, var2);
                break;
            case TIMEOUT:
                WisePadController.notifyErrorCode(ErrorCode.TIMEOUT, var2);
                break;
            case FAIL_TO_START_SERIAL:
                WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_SERIAL, var2);
                break;
            case CMD_NOT_SUPPORT:
                WisePadController.notifyErrorCode(ErrorCode.CMD_NOT_AVAILABLE, var2);
                break;
            case WAITING_FOR_DEVICE:
                WisePadController.notifyErrorCode(ErrorCode.DEVICE_BUSY, var2);
                break;
            case CRC_ERROR:
                WisePadController.notifyErrorCode(ErrorCode.CRC_ERROR, var2);
                break;
            case FAIL_TO_START_BTV2:
                WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, var2);
                break;
            case INVALID_FUNCTION_IN_CURRENT_MODE:
                WisePadController.notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, var2);
                break;
            case COMM_LINK_UNINITIALIZED:
                WisePadController.notifyErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, var2);
                break;
            case DEVICE_BUSY:
                WisePadController.notifyErrorCode(ErrorCode.DEVICE_BUSY, var2);
                break;
            case ILLEGAL_STATE:
                WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, var2);
                break;
            case INPUT_INVALID:
                WisePadController.notifyErrorCode(ErrorCode.INPUT_INVALID, var2);
        }
    }

    /**
     * Maps the reader's card result to a CardDetail and forwards it with the data table. NO_CARD
     * becomes NONE. Unlisted results hit the default branch and return, so notifyResultWithData is
     * never called with the null starting value.
     */
    @Override
    public final void reportCardResult(CardReadResult var1, Hashtable var2) {
        CardDetail var3 = null;
        switch (var1) {
            case ICC:
                var3 = CardDetail.ICC;
                break;
            case BAD_SWIPE:
                var3 = CardDetail.BAD_SWIPE;
                break;
            case NO_CARD:
                var3 = CardDetail.NONE;
                break;
            case MCR:
                var3 = CardDetail.MCR;
                break;
            case MAG_HEAD_FAIL:
                var3 = CardDetail.MAG_HEAD_FAIL;
                break;
            case TAP_CARD_DETECTED:
                var3 = CardDetail.TAP_CARD_DETECTED;
                break;
            case NOT_ICC:
                var3 = CardDetail.NOT_ICC;
                break;
            default:
                return;
        }

        WisePadController.notifyResultWithData(var3, var2);
    }

    /**
     * Same translation as reportCardResult but without a TAP_CARD_DETECTED case, so a tap-detected
     * error falls to the default branch and is not forwarded. The error string is passed on as
     * text rather than as a table.
     */
    @Override
    public final void reportCardError(CardReadResult var1, String var2) {
        CardDetail var3 = null;
        switch (var1) {
            case ICC:
                var3 = CardDetail.ICC;
                break;
            case BAD_SWIPE:
                var3 = CardDetail.BAD_SWIPE;
                break;
            case NO_CARD:
                var3 = CardDetail.NONE;
                break;
            case MCR:
                var3 = CardDetail.MCR;
                break;
            case MAG_HEAD_FAIL:
                var3 = CardDetail.MAG_HEAD_FAIL;
                break;
            case NOT_ICC:
                var3 = CardDetail.NOT_ICC;
                break;
            default:
                return;
        }

        WisePadController.notifyResultText(var3, var2);
    }

    /**
     * Converts an EMV outcome to EmvDetail and forwards it; unlisted outcomes return without a
     * notification.
     */
    @Override
    public final void reportEmvResult(EmvResult var1) {
        EmvDetail var2 = null;
        switch (var1) {
            case INVALID_ICC_DATA:
                var2 = EmvDetail.INVALID_ICC_DATA;
                break;
            case DEVICE_ERROR:
                var2 = EmvDetail.DEVICE_ERROR;
                break;
            case APPROVED:
                var2 = EmvDetail.APPROVED;
                break;
            case MISSING_MANDATORY_DATA:
                var2 = EmvDetail.MISSING_MANDATORY_DATA;
                break;
            case CANCEL:
                var2 = EmvDetail.CANCEL;
                break;
            case DECLINED:
                var2 = EmvDetail.DECLINED;
                break;
            case CARD_BLOCKED:
                var2 = EmvDetail.CARD_BLOCKED;
                break;
            case TERMINATED:
                var2 = EmvDetail.TERMINATED;
                break;
            case ICC_CARD_REMOVED:
                var2 = EmvDetail.ICC_CARD_REMOVED;
                break;
            case CARD_NOT_SUPPORTED:
                var2 = EmvDetail.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                var2 = EmvDetail.CONDITION_NOT_SATISFIED;
                break;
            case APPLICATION_BLOCKED:
                var2 = EmvDetail.APPLICATION_BLOCKED;
                break;
            case NO_EMV_APPS:
                var2 = EmvDetail.NO_EMV_APPS;
                break;
            case CAPK_FAIL:
                var2 = EmvDetail.CAPK_FAIL;
                break;
            // NOT_ACCEPTED is passed to notifyProcess as DECLINED.
            case NOT_ACCEPTED:
                var2 = EmvDetail.DECLINED;
                break;
            case NOT_ICC:
                var2 = EmvDetail.NOT_ICC;
                break;
            default:
                return;
        }

        // A new empty table is sent on every call, so listeners receive the outcome only, with no
        // tag values.
        WisePadController.notifyProcess(var2, new Hashtable());
    }

    /**
     * Free text from this event is passed on as the payload of an online processing request.
     */
    @Override
    public final void onTextEvent(String var1) {
        WisePadController.onRequestOnlineProcess(var1);
    }

    /**
     * Forwards prompts to the controller. Most message ids map by name to DisplayMessage through
     * notifyKey. ENTER_PIN instead switches the display type to KEYPAD, AMOUNT and ENTER_AMOUNT
     * return with nothing sent, and ids with no case do nothing.
     */
    @Override
    public final void showMessage(MessageId var1) {
        switch (var1) {
            case PLEASE_WAIT:
                WisePadController.notifyKey(DisplayMessage.PLEASE_WAIT);
                break;
            case REMOVE_CARD:
                WisePadController.notifyKey(DisplayMessage.REMOVE_CARD);
                break;
            case PROCESSING_ERROR:
                WisePadController.notifyKey(DisplayMessage.PROCESSING_ERROR);
                break;
            case PIN_OK:
                WisePadController.notifyKey(DisplayMessage.PIN_OK);
                break;
            // Java matches case labels regardless of where default sits, so this mid-switch
            // default catches only ids that have no case of their own.
            default:
                break;
            case ENTER_PIN:
                WisePadController.notifyDisplayType(DisplayType.KEYPAD);
                break;
            case INCORRECT_PIN:
                WisePadController.notifyKey(DisplayMessage.INCORRECT_PIN);
                break;
            case USE_CHIP_READER:
                WisePadController.notifyKey(DisplayMessage.USE_CHIP_READER);
                break;
            case DECLINED:
                WisePadController.notifyKey(DisplayMessage.DECLINED);
                break;
            case CARD_ERROR:
                WisePadController.notifyKey(DisplayMessage.CARD_ERROR);
                break;
            case NOT_ACCEPTED:
                WisePadController.notifyKey(DisplayMessage.NOT_ACCEPTED);
                break;
            case USE_MAG_STRIPE:
                WisePadController.notifyKey(DisplayMessage.USE_MAG_STRIPE);
                break;
            case APPROVED:
                WisePadController.notifyKey(DisplayMessage.APPROVED);
                break;
            case INSERT_CARD:
                WisePadController.notifyKey(DisplayMessage.INSERT_CARD);
                break;
            case CALL_YOUR_BANK:
                WisePadController.notifyKey(DisplayMessage.CALL_YOUR_BANK);
                break;
            case AMOUNT:
                return;
            case ENTER_AMOUNT:
                return;
            case AMOUNT_OK_OR_NOT:
                WisePadController.notifyKey(DisplayMessage.AMOUNT_OK_OR_NOT);
                break;
            case CANCEL_OR_ENTER:
                WisePadController.notifyKey(DisplayMessage.CANCEL_OR_ENTER);
                break;
            case INSERT_OR_TAP_CARD:
                WisePadController.notifyKey(DisplayMessage.INSERT_OR_TAP_CARD);
                break;
            case AUTHORISING:
                WisePadController.notifyKey(DisplayMessage.AUTHORISING);
                break;
            case APPROVED_PLEASE_SIGN:
                WisePadController.notifyKey(DisplayMessage.APPROVED_PLEASE_SIGN);
                break;
            case LAST_PIN_TRY:
                WisePadController.notifyKey(DisplayMessage.LAST_PIN_TRY);
                break;
            case CAPK_LOADING_FAILED:
                WisePadController.notifyKey(DisplayMessage.CAPK_LOADING_FAILED);
                break;
            case TAP_CARD_AGAIN:
                WisePadController.notifyKey(DisplayMessage.TAP_CARD_AGAIN);
                break;
            case PRESENT_ONLY_ONE_CARD:
                WisePadController.notifyKey(DisplayMessage.PRESENT_ONLY_ONE_CARD);
                break;
            case MULTIPLE_CARDS_DETECTED:
                WisePadController.notifyKey(DisplayMessage.MULTIPLE_CARDS_DETECTED);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                WisePadController.notifyKey(DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                break;
            case TRANSACTION_TERMINATED:
                WisePadController.notifyKey(DisplayMessage.TRANSACTION_TERMINATED);
                break;
            case SELECT_ACCOUNT:
                WisePadController.notifyKey(DisplayMessage.SELECT_ACCOUNT);
                break;
            case INSERT_OR_SWIPE_CARD:
                WisePadController.notifyKey(DisplayMessage.INSERT_OR_SWIPE_CARD);
                break;
            case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
                WisePadController.notifyKey(DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                break;
            case TRY_AGAIN:
                WisePadController.notifyKey(DisplayMessage.TRY_AGAIN);
                break;
            case PROCESSING:
                WisePadController.notifyKey(DisplayMessage.PROCESSING);
                break;
            case TRY_ANOTHER_INTERFACE:
                WisePadController.notifyKey(DisplayMessage.TRY_ANOTHER_INTERFACE);
                break;
            case ONLINE_REQUIRED:
                WisePadController.notifyKey(DisplayMessage.ONLINE_REQUIRED);
                break;
            case WELCOME:
                WisePadController.notifyKey(DisplayMessage.WELCOME);
        }
    }

    /**
     * The status flag and text go to notifyMessage as given.
     */
    @Override
    public final void showStatus(boolean var1, String var2) {
        WisePadController.notifyMessage(var1, var2);
    }

    /**
     * Beep, light and flag-notice callbacks are accepted and ignored, so the controller never
     * hears of them.
     */
    @Override
    public final void setBeep(boolean var1) {
    }

    @Override
    public final void setLight(boolean var1) {
    }

    @Override
    public final void onFlagNotice(boolean var1) {
    }

    /**
     * The visibility flag is forwarded as the PIN prompt state.
     */
    @Override
    public final void setVisible(boolean var1) {
        WisePadController.notifyPinPrompt(var1);
    }

    /**
     * The done flag is forwarded as the display state.
     */
    @Override
    public final void setDone(boolean var1) {
        WisePadController.notifyDisplay(var1);
    }

    /**
     * Integer events and option flags are forwarded unchanged.
     */
    @Override
    public final void onIntEvent(int var1) {
        WisePadController.notifyInt(var1);
    }

    @Override
    public final void setOption(int var1, boolean var2) {
        WisePadController.notifyIntBool(var1, var2);
    }

    /**
     * Notices are ignored, unlike showStatus and showPrompt, whose text is forwarded.
     */
    @Override
    public final void showNotice(boolean var1, String var2) {
    }

    /**
     * Prompt text goes through the secure-message notification rather than notifyMessage.
     */
    @Override
    public final void showPrompt(boolean var1, String var2) {
        WisePadController.notifySecureMessage(var1, var2);
    }

    /**
     * Menu entries, and the flag-plus-table choice below, are forwarded as received.
     */
    @Override
    public final void showMenu(String[] var1) {
        WisePadController.notifyStrings(var1);
    }

    @Override
    public final void showChoice(boolean var1, Hashtable var2) {
        WisePadController.notifyBoolTable(var1, var2);
    }

    /**
     * Choice info, details, extras, info and generic event data are ignored, while the tables from
     * showChoice, showMeta and showOptions are forwarded.
     */
    @Override
    public final void showChoiceInfo(boolean var1, Hashtable var2) {
    }

    @Override
    public final void showMeta(Hashtable var1) {
        WisePadController.notifyTableAlt(var1);
    }

    @Override
    public final void showDetails(Hashtable var1) {

    }

    /**
     * Only PHONE and KEYPAD targets change the display type; other values are ignored.
     */
    @Override
    public final void showKeypadTarget(KeypadTarget var1) {
        switch (var1) {
            case PHONE:
                WisePadController.notifyDisplayType(DisplayType.PHONE);
                break;
            case KEYPAD:
                WisePadController.notifyDisplayType(DisplayType.KEYPAD);
        }
    }

    /**
     * The enabled flag is forwarded as the entry status.
     */
    @Override
    public final void setEnabled(boolean var1) {
        WisePadController.notifyEntryStatus(var1);
    }

    /**
     * Each of the four card entry modes maps to the CardInputMode of the same name; other modes
     * send nothing.
     */
    @Override
    public final void showCardMode(CardEntryMode var1) {
        switch (var1) {
            case SWIPE_OR_INSERT:
                WisePadController.notifyStatusType(CardInputMode.SWIPE_OR_INSERT);
                break;
            case SWIPE:
                WisePadController.notifyStatusType(CardInputMode.SWIPE);
                break;
            case TAP:
                WisePadController.notifyStatusType(CardInputMode.TAP);
                break;
            case INSERT:
                WisePadController.notifyStatusType(CardInputMode.INSERT);
        }
    }

    /**
     * Translates the PIN entry status into a Command and forwards it with its text; unlisted
     * statuses return before notifying.
     */
    @Override
    public final void reportPinStatus(PinEntryStatus var1, String var2) {
        Command var3 = null;
        switch (var1) {
            case BYPASS:
                var3 = Command.BYPASS;
                break;
            case CANCEL:
                var3 = Command.CANCEL;
                break;
            case ENTERED:
                var3 = Command.ENTERED;
                break;
            case TIMEOUT:
                var3 = Command.TIMEOUT;
                break;
            case WRONG_LENGTH:
                var3 = Command.WRONG_LENGTH;
                break;
            default:
                return;
        }

        WisePadController.notifyReadResult(var3, var2);
    }

    /**
     * Same pattern for the final PIN result, mapped to EventType and forwarded with its data
     * table. INCORRECT_PIN and KEY_ERROR are cases here but have no case in reportPinStatus.
     */
    @Override
    public final void reportPinResult(PinResult var1, Hashtable var2) {
        EventType var3 = null;
        switch (var1) {
            case BYPASS:
                var3 = EventType.BYPASS;
                break;
            case TIMEOUT:
                var3 = EventType.TIMEOUT;
                break;
            case CANCEL:
                var3 = EventType.CANCEL;
                break;
            case ENTERED:
                var3 = EventType.ENTERED;
                break;
            case INCORRECT_PIN:
                var3 = EventType.INCORRECT_PIN;
                break;
            case KEY_ERROR:
                var3 = EventType.KEY_ERROR;
                break;
            case WRONG_PIN_LENGTH:
                var3 = EventType.WRONG_PIN_LENGTH;
                break;
            default:
                return;
        }

        WisePadController.notifyEvent(var3, var2);
    }

    /**
     * Printer outcomes are reported as DeviceInfoType values of the same name; others are dropped.
     */
    @Override
    public final void reportPrinterStatus(PrinterStatus var1) {
        switch (var1) {
            case PRINTER_ERROR:
                WisePadController.notifyDeviceInfo(DeviceInfoType.PRINTER_ERROR);
                break;
            case SUCCESS:
                WisePadController.notifyDeviceInfo(DeviceInfoType.SUCCESS);
                break;
            case NO_PAPER:
                WisePadController.notifyDeviceInfo(DeviceInfoType.NO_PAPER);
                break;
            case OVERHEAT:
                WisePadController.notifyDeviceInfo(DeviceInfoType.OVERHEAT);
                break;
            case WRONG_CMD:
                WisePadController.notifyDeviceInfo(DeviceInfoType.WRONG_CMD);
        }
    }

    @Override
    public final void showOptions(Hashtable var1) {
        WisePadController.notifyTable(var1);
    }

    @Override
    public final void showExtras(Hashtable var1) {
    }

    @Override
    public final void showInfo(Hashtable var1) {

    }

    @Override
    public final void onEvent(EventData var1) {
    }

    /**
     * The stop callback is reported as readiness, and onDisconnect below is reported as a stop, so
     * the callback names and the notification names do not line up.
     */
    @Override
    public final void onStop() {
        WisePadController.notifyReady();
    }

    /**
     * Error and idle callbacks carry no data and are ignored; error details reach the controller
     * through reportCommandError and onTextError.
     */
    @Override
    public final void onError() {

    }

    @Override
    public final void onIdle() {
    }

    @Override
    public final void onDisconnect() {
        WisePadController.notifyStop();
    }

    @Override
    public final void onConnect() {
        WisePadController.notifyConnect();
    }

    @Override
    public final void onAttach() {
        WisePadController.notifyAttach();
    }

    @Override
    public final void onReset() {
        WisePadController.notifyReset();
    }

    /**
     * The only callback that uses the instance field: instead of a static notification, it asks
     * the stored controller to request transaction data.
     */
    @Override
    public final void onPause() {
        this.terminal.requestTransactionData();
    }

    @Override
    public final void onResume() {
        WisePadController.notifyResume();
    }

    /**
     * Retry, finish, close and release callbacks are ignored.
     */
    @Override
    public final void onRetry() {
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onClose() {

    }

    @Override
    public final void onDetach() {
        WisePadController.notifyDetach();
    }

    @Override
    public final void onRefresh() {
        WisePadController.notifyRefresh();
    }

    @Override
    public final void onUpdate() {
        WisePadController.notifyUpdate();
    }

    /**
     * Text callbacks carry different payloads. Ready text is returned as reversal data and stop
     * text as batch data. Start, finish, disconnect and error text each go to their own
     * notification, and connect and reset text are ignored.
     */
    @Override
    public final void onTextReady(String var1) {
        WisePadController.onReturnReversalData(var1);
    }

    @Override
    public final void onTextConnect(String var1) {
    }

    @Override
    public final void onTextReset(String var1) {
    }

    @Override
    public final void onTextDisconnect(String var1) {
        WisePadController.notifyText(var1);
    }

    /**
     * Calls release on BatteryLevelEnforce5 first, then forwards the error text; no other text
     * callback does anything besides forwarding.
     */
    @Override
    public final void onTextError(String var1) {
        BatteryLevelEnforce5.release();
        WisePadController.notifyTextError(var1);
    }

    @Override
    public final void onTextStart(String var1) {
        WisePadController.notifyTextStart(var1);
    }

    @Override
    public final void onTextStop(String var1) {
        WisePadController.onReturnBatchData(var1);
    }

    @Override
    public final void onRelease() {
    }

    @Override
    public final void onTextFinish(String var1) {
        WisePadController.notifyMessageText(var1);
    }

    @Override
    public final void onTableEvent(Hashtable var1) {
        WisePadController.notifyTableTwo(var1);
    }

    @Override
    public final void onArrayEvent(String[] var1) {
        WisePadController.notifyStringsAlt(var1);
    }

    @Override
    public final void showList(List var1) {
    }

    /**
     * The controller takes an ArrayList, so callers must pass one; any other List implementation
     * makes the cast throw ClassCastException.
     */
    @Override
    public final void onListEvent(List var1) {
        WisePadController.notifyList((ArrayList) var1);
    }

    @Override
    public final void onFlagEvent(boolean var1) {
        WisePadController.notifyFlag(var1);
    }

    @Override
    public final void onFlagData(boolean var1, Hashtable var2) {
    }

    @Override
    public final void onNotice(NoticeData var1) {
    }

    /**
     * Level values are ignored.
     */
    @Override
    public final void onLevelEvent(double var1) {
    }

    // Maps each TLV tag to its value (upper and lower case) plus a named alias for known tags.
    protected static Hashtable parseTlvTable(String var0) {
        // Returns an empty table when the hex cannot be decoded. Otherwise each top-level record
        // adds two entries: the upper-case tag mapped to the upper-case value, and the lower-case
        // tag mapped to the lower-case value. Known tags add a third entry under a fixed alias.
        // Nested records get no entries, although findTlvByTag does look inside them.
        Hashtable var1 = new Hashtable();
        List var2;
        if ((var2 = parseTlv(var0)) == null) {
            return var1;
        } else {
            // Hashtable.put overwrites, so for a repeated tag or a shared alias the later record
            // wins. C4 and DF03 both write maskedPAN, CD and DF0B both write mac, and CB and DF41
            // both write finalMessage.
            for (int var3 = 0; var3 < var2.size(); ++var3) {
                ParsedRecord var4 = (ParsedRecord) var2.get(var3);
                var1.put(var4.name.toUpperCase(Locale.ENGLISH), var4.label.toUpperCase(Locale.ENGLISH));
                var1.put(var4.name.toLowerCase(Locale.ENGLISH), var4.label.toLowerCase(Locale.ENGLISH));
                String var5 = null;
                if (var4.name.equalsIgnoreCase("C0")) {
                    var5 = "onlineMessageKsn";
                } else if (var4.name.equalsIgnoreCase("C2")) {
                    var5 = "encOnlineMessage";
                } else if (var4.name.equalsIgnoreCase("C1")) {
                    var5 = "onlinePinKsn";
                } else if (var4.name.equalsIgnoreCase("C3")) {
                    if (findTlvByTag(var2, "C5") != null) {
                        var5 = "batchKsn";
                    } else {
                        if (findTlvByTag(var2, "C6") == null) {
                            continue;
                        }

                        var5 = "reversalKsn";
                    }
                } else if (var4.name.equalsIgnoreCase("C5")) {
                    var5 = "encBatchMessage";
                } else if (var4.name.equalsIgnoreCase("C6")) {
                    var5 = "encReversalMessage";
                } else if (!var4.name.equalsIgnoreCase("C7")) {
                    if (var4.name.equalsIgnoreCase("C4")) {
                        // Trimming runs after the two case entries were stored, so those keep the
                        // padded value and only the maskedPAN alias is trimmed. For example, a
                        // value 12345FFF yields 12345, and a value made only of F characters
                        // becomes empty.
                        var5 = "maskedPAN";

                        // strip trailing 'F' padding
                        while (var4.label.endsWith("f") || var4.label.endsWith("F")) {
                            var4.label = var4.label.substring(0, var4.label.length() - 1);
                        }
                    } else if (var4.name.equalsIgnoreCase("C8")) {
                        var5 = "encTrack2Eq";
                    } else if (var4.name.equalsIgnoreCase("CA")) {
                        var5 = "encTrack2EqRandomNumber";
                    } else if (var4.name.equalsIgnoreCase("C9")) {
                        var5 = "encPAN";
                    } else if (var4.name.equalsIgnoreCase("CE")) {
                        var5 = "macKsn";
                    } else if (var4.name.equalsIgnoreCase("CD")) {
                        var5 = "mac";
                    } else if (var4.name.equalsIgnoreCase("CB")) {
                        var5 = "finalMessage";
                    } else if (var4.name.equalsIgnoreCase("CC")) {
                        var5 = "serviceCode";
                        // serviceCode keeps the first three characters. A shorter value throws
                        // StringIndexOutOfBoundsException, which is not caught here, so
                        // parseTlvTable returns no table.
                        var4.label = var4.label.substring(0, 3);
                    } else if (var4.name.equalsIgnoreCase("DF03")) {
                        var5 = "maskedPAN";

                        // Same trimming as for C4, again applied only to the alias value.
                        while (var4.label.endsWith("f") || var4.label.endsWith("F")) {
                            var4.label = var4.label.substring(0, var4.label.length() - 1);
                        }
                    } else if (var4.name.equalsIgnoreCase("DF0B")) {
                        var5 = "mac";
                    } else if (var4.name.equalsIgnoreCase("DF41")) {
                        var5 = "finalMessage";
                    } else if (var4.name.equalsIgnoreCase("DF8203")) {
                        var5 = "encWorkingKey";
                    } else if (var4.name.equalsIgnoreCase("DF8204")) {
                        var5 = "accountSelected";
                    } else {
                        continue;
                    }
                } else {
                    var5 = "track2EqKsn";
                }

                var1.put(var5, var4.label);
            }

            return var1;
        }
    }

    /**
     * Returns null only when the hex decode throws, which parseTlvTable treats as an empty result.
     * Malformed TLV inside valid hex still yields a list, possibly empty or partial.
     */
    protected static List parseTlv(String var0) {
        byte[] var1;
        try {
            var1 = HexUtil.fromHex(var0);
        } catch (Exception var2) {
            return null;
        }

        return parseTlvList(var1);
    }

    // Parses BER-TLV data; constructed tags are parsed recursively into children.
    private static List parseTlvList(byte[] var0) {
        // Walks the buffer record by record: tag, then length field, then value. Any exception,
        // such as an index running past the end while reading a tag or length, is swallowed and
        // the records collected so far are returned, so truncated input gives a partial list
        // rather than an error.
        ArrayList var1 = new ArrayList();

        try {
            int var2;
            for (var2 = 0; var2 < var0.length; ) {
                ParsedRecord var3 = new ParsedRecord();
                // Bit 0x20 of the first tag byte marks a constructed value, whose contents are
                // themselves TLV records.
                int var4 = var0[var2] & 32;
                byte[] var5;
                // Low five bits all set means the tag continues. Bytes are taken while their high
                // bit is set, and the first byte with it clear ends the tag and is included. For
                // 9F 02 the tag is two bytes, 9F02. For DF 82 03, the 82 has its high bit set, so
                // the tag is three bytes, DF8203.
                if ((var0[var2] & 31) == 31) {
                    // multi-byte tag: continues while the high bit is set
                    int var7;
                    for (var7 = var2 + 1; (var0[var7] & -128) == -128; ++var7) {
                    }

                    var5 = new byte[var7 - var2 + 1];
                    System.arraycopy(var0, var2, var5, 0, var5.length);
                    var2 += var5.length;
                } else {
                    var5 = new byte[1];
                    var5[0] = var0[var2];
                    ++var2;
                    // A single zero tag byte ends parsing; neither it nor anything after it is
                    // recorded.
                    if (var5[0] == 0) {
                        break;
                    }
                }

                byte[] var6;
                // A length byte with its high bit set starts the long form: its low seven bits
                // give how many further bytes follow, and the whole field, marker included, is
                // copied for readTlvLength. For 81 C8 the field is two bytes and the length is
                // 200.
                if ((var0[var2] & -128) == -128) {
                    var6 = new byte[(var0[var2] & 127) + 1];
                    System.arraycopy(var0, var2, var6, 0, var6.length);
                    var2 += var6.length;
                } else {
                    var6 = new byte[1];
                    var6[0] = var0[var2];
                    ++var2;
                }

                int var9 = readTlvLength(var6);
                // A negative length (possible when four length bytes overflow an int) or a length
                // beyond the remaining bytes stops parsing and drops this record.
                if (var9 < 0 || var9 > var0.length - var2) {
                    break;
                }

                byte[] var8 = new byte[var9];
                System.arraycopy(var0, var2, var8, 0, var8.length);
                var2 += var8.length;
                var3.name = HexUtil.toHex(var5);
                HexUtil.toHex(var6);
                var3.label = HexUtil.toHex(var8);
                // Only constructed records get children, so a primitive record's children stay
                // unset; findTlvByTag checks this flag before descending.
                var3.enabled = var4 == 32;
                if (var4 == 32) {
                    var3.children = parseTlvList(var8);
                }

                var1.add(var3);
            }
        } catch (Exception ignored) {
        }

        return var1;
    }

    // Decodes a short-form or long-form BER length field.
    private static int readTlvLength(byte[] var0) {
        int var1;
        // Expects the array built by parseTlvList, which holds the marker plus exactly the number
        // of bytes the marker names. The long form combines the following bytes big-endian: 82 01
        // 00 gives 256, and a marker of 80 names no bytes and returns 0. The short form returns
        // the byte itself, 0 to 127.
        if ((var0[0] & -128) == -128) {
            var1 = var0[0] & 127;
            int var2 = 0;

            for (int var3 = 1; var3 < var1 + 1; ++var3) {
                var2 <<= 8;
                var2 |= var0[var3] & 255;
            }

            return var2;
        } else {
            var1 = var0[0] & 255;
            return var1;
        }
    }

    /**
     * Depth-first, case-insensitive search that tests each record before its children and returns
     * the first match in list order, or null when nothing matches. Recursion enters only
     * constructed records, whose children list parseTlvList always sets.
     */
    protected static ParsedRecord findTlvByTag(List var0, String var1) {
        for (int var2 = 0; var2 < var0.size(); ++var2) {
            ParsedRecord var3;
            if ((var3 = (ParsedRecord) var0.get(var2)).name.equalsIgnoreCase(var1)) {
                return var3;
            }

            if (var3.enabled && (var3 = findTlvByTag(var3.children, var1)) != null) {
                return var3;
            }
        }

        return null;
    }
}
