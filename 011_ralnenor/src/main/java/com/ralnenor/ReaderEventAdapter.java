/*
 * Adapts callbacks from an EMV card reader, arriving through EmvConstants.ReaderListener, into
 * calls on a CardReaderBase. Each callback does one of three things: it forwards its arguments
 * unchanged, converts a reader enum to the matching CardReaderBase enum and then forwards it, or
 * does nothing. The only state is the display reference fixed at construction, and every forwarded
 * call goes to it. When a reader constant has no listed mapping, most converting callbacks return
 * without calling display, so those events are silently dropped.
 */
package com.ralnenor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Final and package-private, so only code in com.ralnenor can name or build it. The protected
 * constructor of a final class therefore behaves as package access.
 */
final class ReaderEventAdapter
    implements EmvConstants.ReaderListener {

  /**
   * Receiver of every forwarded callback. It is assigned only in the constructor and never
   * replaced here. If it were null, each forwarding callback would throw NullPointerException,
   * while the empty callbacks would still return quietly.
   */
  private CardReaderBase display;

  /**
   * Stores the given CardReaderBase without checking it, so the caller must supply the instance
   * that should receive all reader events.
   */
  protected ReaderEventAdapter(CardReaderBase display) {
    this.display = display;
  }

  /**
   * Detection alone reaches display through no call. Only onReaderConnected reports a usable link.
   */
  @Override
  public final void onReaderDetected() {

  }

  @Override
  public final void onReaderConnected() {
    // Connection and disconnection both pass the fixed ConnectionMode.EMV_READER, because this
    // adapter serves only the EMV reader listener. The receiver can pair the two events by that
    // mode.
    this.display.handleReaderConnected(ConnectionMode.EMV_READER);
  }

  @Override
  public final void onReaderUnplugged() {
    // Unplugging is reported without a mode, unlike disconnection, which carries EMV_READER.
    this.display.handleReaderUnplugged();
  }

  @Override
  public final void onReaderDisconnected() {
    this.display.handleReaderDisconnected(ConnectionMode.EMV_READER);
  }

  @Override
  public final void onReaderPlugged() {

  }

  @Override
  public final void onRequestAmount() {
    // Asks display for the amount. No value comes back through this adapter; any answer must reach
    // the reader by another path.
    this.display.handleAmountRequest();
  }

  @Override
  public final void onRequestFinalConfirmation() {
    this.display.handleFinalConfirmationRequest();
  }

  @Override
  public final void onPrintCancelled() {

  }

  @Override
  public final void onPrintFinished() {

  }

  @Override
  public final void onWaitingForCard(EmvConstants.CardInterface cardInterface) {
    // Each of the four listed interfaces maps to the SwipeMode of the same name. A constant not
    // listed leaves the switch without any call, and a null argument throws NullPointerException
    // when the enum switch runs.
    switch (cardInterface) {
      case INSERT:
        this.display.handleWaitingForCard(CardReaderBase.SwipeMode.INSERT);
        break;
      case TAP:
        this.display.handleWaitingForCard(CardReaderBase.SwipeMode.TAP);
        break;
      case SWIPE:
        this.display.handleWaitingForCard(CardReaderBase.SwipeMode.SWIPE);
        break;
      case SWIPE_OR_INSERT:
        this.display.handleWaitingForCard(CardReaderBase.SwipeMode.SWIPE_OR_INSERT);
        break;
    }
  }


  @Override
  public final void onRequestTerminalTime() {
      // Forwards the reader's request for the terminal time with no arguments.
      this.display.handleTerminalTimeRequest();
  }

  @Override
  public final void onAudioInterrupted() {

  }

  @Override
  public final void onAudioResumed() {

  }

  @Override
  public final void onSessionReset() {

  }

  @Override
  public final void onRequestServerCheck() {
    this.display.handleServerCheckRequest();
  }

  @Override
  public final void onReturnCode(int code) {
    // The int code is passed through raw, with no conversion to an enum here.
    this.display.handleReturnCode(code);

  }

  @Override
  public final void onRequestDisplayMessage(EmvConstants.DisplayMessage message) {
    // Most constants map one to one to the CardReaderBase.DisplayMessage of the same name. AMOUNT
    // and ENTER_AMOUNT fall into empty cases, and any constant not listed also produces no call.
    switch (message) {
      case AMOUNT:
        break;
      case AMOUNT_OK_OR_NOT:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.AMOUNT_OK_OR_NOT);
        break;
      case APPROVED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.APPROVED);
        break;
      case CALL_YOUR_BANK:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.CALL_YOUR_BANK);
        break;
      case CANCEL_OR_ENTER:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.CANCEL_OR_ENTER);
        break;
      case CARD_ERROR:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.CARD_ERROR);
        break;
      case DECLINED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.DECLINED);
        break;
      case ENTER_AMOUNT:
        break;
      case ENTER_PIN:
        // ENTER_PIN is not shown as a message. It becomes a PIN entry request with KEYPAD, the
        // same call onRequestPinEntry makes for a KEYPAD source, so display sees one event type
        // for both paths.
        this.display.handlePinEntryRequest(CardReaderBase.KeypadEvent.KEYPAD);
        break;
      case INCORRECT_PIN:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.INCORRECT_PIN);
        break;
      case INSERT_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.INSERT_CARD);
        break;
      case NOT_ACCEPTED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.NOT_ACCEPTED);
        break;
      case PIN_OK:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.PIN_OK);
        break;
      case PLEASE_WAIT:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.PLEASE_WAIT);
        break;
      case PROCESSING_ERROR:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.PROCESSING_ERROR);
        break;
      case REMOVE_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.REMOVE_CARD);
        break;
      case USE_CHIP_READER:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.USE_CHIP_READER);
        break;
      case USE_MAG_STRIPE:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.USE_MAG_STRIPE);
        break;
      case TRY_AGAIN:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.TRY_AGAIN);
        break;
      case REFER_TO_YOUR_PAYMENT_DEVICE:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
        break;
      case TRANSACTION_TERMINATED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.TRANSACTION_TERMINATED);
        break;
      case TRY_ANOTHER_INTERFACE:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.TRY_ANOTHER_INTERFACE);
        break;
      case ONLINE_REQUIRED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.ONLINE_REQUIRED);
        break;
      case PROCESSING:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.PROCESSING);
        break;
      case WELCOME:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.WELCOME);
        break;
      case PRESENT_ONLY_ONE_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.PRESENT_ONLY_ONE_CARD);
        break;
      case CAPK_LOADING_FAILED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.CAPK_LOADING_FAILED);
        break;
      case LAST_PIN_TRY:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.LAST_PIN_TRY);
        break;
      case INSERT_OR_TAP_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.INSERT_OR_TAP_CARD);
        break;
      case SELECT_ACCOUNT:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.SELECT_ACCOUNT);
        break;
      case APPROVED_PLEASE_SIGN:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.APPROVED_PLEASE_SIGN);
        break;
      case TAP_CARD_AGAIN:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.TAP_CARD_AGAIN);
        break;
      case AUTHORISING:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.AUTHORISING );
        break;
      // Combined prompts are kept as single messages rather than split, so the receiver needs a
      // matching constant for each combination.
      case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
        break;
      case INSERT_OR_SWIPE_CARD:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.INSERT_OR_SWIPE_CARD);
        break;
      case MULTIPLE_CARDS_DETECTED:
        this.display.handleDisplayMessage(CardReaderBase.DisplayMessage.MULTIPLE_CARDS_DETECTED);
        break;
    }
  }

  @Override
  public final void onNoDeviceFound() {
    this.display.handleNoDeviceFound();
  }

  @Override
  public final void onRequestOnlineProcess(String data) {
    // The online-processing data string is handed over as received. Any parsing of it happens in
    // display.
    this.display.handleOnlineProcessRequest(data);
  }

  @Override
  public final void onRequestPinEntry(EmvConstants.ReaderSignal source) {
    // Only KEYPAD and PHONE produce a call. Any other source constant is ignored, so no PIN prompt
    // starts for it.
    switch (source) {
      case KEYPAD:
        this.display.handlePinEntryRequest(CardReaderBase.KeypadEvent.KEYPAD);
        break;
      case PHONE:
        this.display.handlePinEntryRequest(CardReaderBase.KeypadEvent.PHONE);
        break;
    }
  }

  @Override
  public final void onRequestPrintData(int index, boolean last) {
    // Both the index and the last flag go through untouched. Any chunk order is decided by the
    // reader, not here.
    this.display.handlePrintDataRequest(index, last);
  }

  @Override
  public final void onRequestSelectApplication(List<String> applications) {
    // The cast requires the list from the reader to be an ArrayList or a subclass of it. Any other
    // List implementation raises ClassCastException before display is called.
    this.display.handleApplicationSelection((ArrayList<String>) applications);

  }

  @Override
  public final void onRequestAdvice() {
    // Forwards the advice request with no arguments.
    this.display.handleAdviceRequest();
  }

  @Override
  public final void onRequestClearDisplay() {
    this.display.handleClearDisplay();
  }

  @Override
  public final void onReturnReversalData(String data) {
    // Reversal data is passed through as an opaque string.
    this.display.handleReversalData(data);
  }

  @Override
  public final void onSignatureError(Hashtable<String, String> signatureError) {
    // Signature error details arrive and leave as the same Hashtable reference.
    this.display.handleSignatureError(signatureError);
  }

  @Override
  public final void onAmountConfirmed(boolean confirmed) {
    this.display.handleAmountConfirmed(confirmed);
  }

  /**
   * Battery test results are not forwarded; this callback ends without touching display.
   */
  @Override
  public final void onBatteryTestResult(boolean batteryTest, Hashtable<String, String> batteryInfo) {
  }

  @Override
  public final void onReturnCardNumber(String data) {
    // The card number string goes to display exactly as the reader returned it.
    this.display.handleCardNumber(data);
  }

  @Override
  public final void onDeviceHere(boolean present) {
    this.display.handleDevicePresence(present);
  }

  /**
   * Single card records and record lists are both ignored, as is the serial number callback that
   * follows.
   */
  @Override
  public final void onCardRecord(CardRecord record) {

  }

  @Override
  public final void onCardRecords(List<CardRecord> records) {

  }

  @Override
  public final void onReturnSerialNumber(String data) {

  }

  @Override
  public final void onReturnCheckCardResult(EmvConstants.CardDetectResult result, Hashtable<String, String> data) {
    // NO_CARD becomes ResultCode.NONE, and the other eight constants keep their names. Any other
    // constant takes the default return, which also satisfies Java's definite assignment rule, so
    // code is never unset at the final call. For example, TAP_CARD_DETECTED yields
    // handleCheckCardResult(TAP_CARD_DETECTED, data).
    CardReaderBase.ResultCode code;
    switch (result) {
      case BAD_SWIPE:
        code = CardReaderBase.ResultCode.BAD_SWIPE;
        break;
      case ICC:
        code = CardReaderBase.ResultCode.ICC;
        break;
      case KEY_ERROR:
        code = CardReaderBase.ResultCode.KEY_ERROR;
        break;
      case MAG_HEAD_FAIL:
        code = CardReaderBase.ResultCode.MAG_HEAD_FAIL;
        break;
      case MCR:
        code = CardReaderBase.ResultCode.MCR;
        break;
      case NOT_ICC:
        code = CardReaderBase.ResultCode.NOT_ICC;
        break;
      case NO_CARD:
        code = CardReaderBase.ResultCode.NONE;
        break;
      case TAP_CARD_DETECTED:
        code = CardReaderBase.ResultCode.TAP_CARD_DETECTED;
        break;
      case USE_ICC_CARD:
        code = CardReaderBase.ResultCode.USE_ICC_CARD;
        break;
      default:
        return;
    }
    this.display.handleCheckCardResult(code, data);
  }

  @Override
  public final void onReturnDeviceInfo(Hashtable<String, String> info) {
    // Device info, power-on result, APDU result, command result, batch data and track data are all
    // forwarded with their arguments unchanged.
    this.display.handleDeviceInfo(info);
  }

  @Override
  public final void onReturnPowerOnResult(boolean success) {
    this.display.handlePowerOnResult(success);
  }

  @Override
  public final void onReturnApduResult(boolean success, String response) {
    this.display.handleApduResult(success, response);
  }

  @Override
  public final void onReturnCommandResult(boolean done, String result) {
    this.display.handleCommandResult(done, result);
  }

  @Override
  public final void onReturnBatchData(String data) {
    this.display.handleBatchData(data);
  }

  @Override
  public final void onReturnTrackData(String[] arr) {
    this.display.handleTrackData(arr);
  }

  /**
   * Encrypted data and the EMV report are not forwarded by this adapter.
   */
  @Override
  public final void onReturnEncryptedData(String data) {

  }

  @Override
  public final void onReturnEmvReport(Hashtable<String, String> report) {

  }

  @Override
  public final void onReturnTagValues(String[] arr) {
    // Tag values keep their array form. Each element is whatever the reader produced.
    this.display.handleTagValues(arr);
  }

  @Override
  public final void onEncryptionCancelled() {

  }

  @Override
  public final void onChargingStateChanged(boolean isCharging) {
    // Charging state, EMV config, transaction data and update results pass through with their
    // arguments as given.
    this.display.handleChargingStateChanged(isCharging);
  }

  @Override
  public final void onReturnEmvConfigResult(boolean success, Hashtable<String, String> data) {
    this.display.handleEmvConfigResult(success, data);
  }

  @Override
  public final void onReturnTransactionData(Hashtable<String, String> data) {
    this.display.handleTransactionData(data);
  }

  @Override
  public final void onReturnUpdateResult(boolean success, Hashtable<String, String> data) {
    this.display.handleUpdateResult(success, data);
  }

  @Override
  public final void onReturnDisplayResult(Hashtable<String, String> data) {

  }

  @Override
  public final void onReturnCardResult(EmvConstants.CardDetectResult result, String data) {
    // Its mapping is narrower than onReturnCheckCardResult's. KEY_ERROR, TAP_CARD_DETECTED and
    // USE_ICC_CARD are not listed, so here they reach the default and handleCardResult is not
    // called. The data is a String rather than a table.
    CardReaderBase.ResultCode code;
    switch (result) {
      case BAD_SWIPE:
        code = CardReaderBase.ResultCode.BAD_SWIPE;
        break;
      case ICC:
        code = CardReaderBase.ResultCode.ICC;
        break;
      case MAG_HEAD_FAIL:
        code = CardReaderBase.ResultCode.MAG_HEAD_FAIL;
        break;
      case MCR:
        code = CardReaderBase.ResultCode.MCR;
        break;
      case NOT_ICC:
        code = CardReaderBase.ResultCode.NOT_ICC;
        break;
      case NO_CARD:
        code = CardReaderBase.ResultCode.NONE;
        break;
      default:
        return;
    }
    this.display.handleCardResult(code, data);
  }

  @Override
  public final void onPinEntryResult(EmvConstants.ConnectionState state, String data) {
    // Five ConnectionState constants map to PinEntryResult values of the same name. Any other
    // state returns early, and the entered data is then discarded with it.
    CardReaderBase.PinEntryResult result;
    switch (state) {
      case BYPASS:
        result = CardReaderBase.PinEntryResult.BYPASS;
        break;
      case CANCEL:
        result = CardReaderBase.PinEntryResult.CANCEL;
        break;
      case ENTERED:
        result = CardReaderBase.PinEntryResult.ENTERED;
        break;
      case TIMEOUT:
        result = CardReaderBase.PinEntryResult.TIMEOUT;
        break;
      case WRONG_LENGTH:
        result = CardReaderBase.PinEntryResult.WRONG_LENGTH;
        break;
      default:
        return;
    }
    this.display.handlePinEntryResult(result, data);
  }

  @Override
  public final void onReturnPinResult(EmvConstants.TransactionStep step, Hashtable<String, String> data) {
    // Seven TransactionStep constants map to PinResult values of the same name. Other steps,
    // including those used elsewhere for transaction flow, return without a call.
    CardReaderBase.PinResult result;
    switch (step) {
      case BYPASS:
        result = CardReaderBase.PinResult.BYPASS;
        break;
      case CANCEL:
        result = CardReaderBase.PinResult.CANCEL;
        break;
      case ENTERED:
        result = CardReaderBase.PinResult.ENTERED;
        break;
      case INCORRECT_PIN:
        result = CardReaderBase.PinResult.INCORRECT_PIN;
        break;
      case KEY_ERROR:
        result = CardReaderBase.PinResult.KEY_ERROR;
        break;
      case TIMEOUT:
        result = CardReaderBase.PinResult.TIMEOUT;
        break;
      case WRONG_PIN_LENGTH:
        result = CardReaderBase.PinResult.WRONG_PIN_LENGTH;
        break;
      default:
        return;
    }
    this.display.handlePinResult(result, data);
  }

  @Override
  public final void onReturnInjectResult(boolean success) {


  }

  @Override
  public final void onBatteryTestFinished(boolean batteryTest, Hashtable<String, String> data) {

  }

  @Override
  public final void onReturnPrintResult(EmvConstants.ReaderNotice notice) {
    // Five printer notices map to PrinterStatus values of the same name. Any other notice leaves
    // the switch with no call, so display gets no print outcome for it.
    switch (notice) {
      case NO_PAPER:
        this.display.handlePrintResult(CardReaderBase.PrinterStatus.NO_PAPER);
        break;
      case OVERHEAT:
        this.display.handlePrintResult(CardReaderBase.PrinterStatus.OVERHEAT);
        break;
      case PRINTER_ERROR:
        this.display.handlePrintResult(CardReaderBase.PrinterStatus.PRINTER_ERROR);
        break;
      case SUCCESS:
        this.display.handlePrintResult(CardReaderBase.PrinterStatus.SUCCESS);
        break;
      case WRONG_CMD:
        this.display.handlePrintResult(CardReaderBase.PrinterStatus.WRONG_CMD);
        break;
    }

  }

  @Override
  public final void onReturnStatus(EmvConstants.StatusCode status, String message) {
    // The status is converted by Crypto.mapStatus before forwarding, and the message text is
    // unchanged. onStatusChanged uses the same conversion, so both callbacks deliver status values
    // of one type.
    this.display.handleStatus(Crypto.mapStatus(status), message);
  }

  @Override
  public final void onReturnAccountData(String data) {
    this.display.handleAccountData(data);
  }

  @Override
  public final void onReturnTransactionResult(EmvConstants.TransactionResult result) {
    // Each listed result maps to the EmvOutcome of the same name, except NOT_ACCEPTED. Any
    // constant not listed returns before display is called.
    CardReaderBase.EmvOutcome outcome;
    switch (result) {
      case APPROVED:
        outcome = CardReaderBase.EmvOutcome.APPROVED;
        break;
      case APPLICATION_BLOCKED:
        outcome = CardReaderBase.EmvOutcome.APPLICATION_BLOCKED;
        break;
      case CANCEL:
        outcome = CardReaderBase.EmvOutcome.CANCEL;
        break;
      case CAPK_FAIL:
        outcome = CardReaderBase.EmvOutcome.CAPK_FAIL;
        break;
      case CARD_BLOCKED:
        outcome = CardReaderBase.EmvOutcome.CARD_BLOCKED;
        break;
      case CARD_NOT_SUPPORTED:
        outcome = CardReaderBase.EmvOutcome.CARD_NOT_SUPPORTED;
        break;
      case CONDITION_NOT_SATISFIED:
        outcome = CardReaderBase.EmvOutcome.CONDITION_NOT_SATISFIED;
        break;
      case DECLINED:
        outcome = CardReaderBase.EmvOutcome.DECLINED;
        break;
      case DEVICE_ERROR:
        outcome = CardReaderBase.EmvOutcome.DEVICE_ERROR;
        break;
      case ICC_CARD_REMOVED:
        outcome = CardReaderBase.EmvOutcome.ICC_CARD_REMOVED;
        break;
      case INVALID_ICC_DATA:
        outcome = CardReaderBase.EmvOutcome.INVALID_ICC_DATA;
        break;
      case MISSING_MANDATORY_DATA:
        outcome = CardReaderBase.EmvOutcome.MISSING_MANDATORY_DATA;
        break;
      // NOT_ACCEPTED reaches handleTransactionResult as DECLINED.
      case NOT_ACCEPTED:
        outcome= CardReaderBase.EmvOutcome.DECLINED;
        break;
      case NOT_ICC:
        outcome = CardReaderBase.EmvOutcome.NOT_ICC;
        break;
      case NO_EMV_APPS:
        outcome = CardReaderBase.EmvOutcome.NO_EMV_APPS;
        break;
      case TERMINATED:
        outcome = CardReaderBase.EmvOutcome.TERMINATED;
        break;
      default:
        return;
    }
    // This callback carries no data, so handleTransactionResult receives an empty table. A new one
    // is built on each call, so whatever the receiver stores in it is not seen by the next result.
    Hashtable<String, String> tbl = new Hashtable<String, String>();
    this.display.handleTransactionResult(outcome, tbl);
  }

  @Override
  public final void onReturnSetupResult(boolean success) {
  }

  @Override
  public final void onStatusChanged(EmvConstants.StatusCode status) {
    // Converts the status with the same Crypto.mapStatus call that onReturnStatus uses.
    this.display.handleStatusChanged(Crypto.mapStatus(status));
  }

  @Override
  public final void onReturnIndexedValues(Hashtable<Integer, String> values) {
    // The Integer-keyed table is passed through as the same reference. Keys keep whatever meaning
    // the reader gave them.
    this.display.handleIndexedValues(values);
  }

  @Override
  public final void onReturnDeviceMessage(String message) {
    // The device message string is forwarded unchanged.
    this.display.handleDeviceMessage(message);
  }

  @Override
  public final void onReturnKeyResult(boolean success, String data) {

  }

  @Override
  public final void onAudioError(EmvConstants.AudioError error) {

  }

  @Override
  public final void onAudioLevel(double level) {

  }

  @Override
  public final void onSessionStarted() {
    // Session start and end are each forwarded as one call without arguments, so display can
    // bracket a session between them.
    this.display.handleSessionStarted();

  }

  @Override
  public final void onSessionEnded() {
    this.display.handleSessionEnded();

  }

  @Override
  public final void onBatteryLow(EmvConstants.BatteryLevel level) {
    // Only CRITICALLY_LOW and LOW are forwarded. The default case drops every other level, so
    // display hears nothing when the level is not low.
    switch(level) {
      case CRITICALLY_LOW:
        this.display.handleBatteryLow(CardReaderBase.BatteryLevel.CRITICALLY_LOW);
        break;
      case LOW :
        this.display.handleBatteryLow(CardReaderBase.BatteryLevel.LOW);
        break;
      default:
        break;
    }
  }

  @Override
  public final void onUsbAttached() {

  }

  @Override
  public final void onReturnDisplayPromptResult(boolean success) {

  }

  @Override
  public final void onUsbDetached() {

  }

  @Override
  public final void onSerialAttached() {

  }

  @Override
  public final void onError(EmvConstants.CommandError error, String message) {
      // Some reader errors collapse onto one ErrorCode. CMD_NOT_SUPPORT reports as
      // CMD_NOT_AVAILABLE, WAITING_FOR_DEVICE as DEVICE_BUSY, and ILLEGAL_STATE as
      // FAIL_TO_START_BTV2, so handleError cannot tell the members of each pair apart. The message
      // text is always passed along unchanged.
      switch(error) {
        case UNKNOWN:
          this.display.handleError(CardReaderBase.ErrorCode.UNKNOWN, message);
          break;
        case CMD_NOT_AVAILABLE:
          this.display.handleError(CardReaderBase.ErrorCode.CMD_NOT_AVAILABLE, message);
          break;
        case CMD_NOT_SUPPORT:
          this.display.handleError(CardReaderBase.ErrorCode.CMD_NOT_AVAILABLE, message);
          break;
        case COMM_ERROR:
          this.display.handleError(CardReaderBase.ErrorCode.COMM_ERROR, message);
          break;
        case CRC_ERROR:
          this.display.handleError(CardReaderBase.ErrorCode.CRC_ERROR, message);
          break;
        case DEVICE_BUSY:
          this.display.handleError(CardReaderBase.ErrorCode.DEVICE_BUSY, message);
          break;
        case WAITING_FOR_DEVICE:
          this.display.handleError(CardReaderBase.ErrorCode.DEVICE_BUSY, message);
          break;
        case TIMEOUT:
          this.display.handleError(CardReaderBase.ErrorCode.TIMEOUT, message);
          break;
        case INVALID_FUNCTION_IN_CURRENT_MODE:
          this.display.handleError(CardReaderBase.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, message);
          break;
        case ILLEGAL_STATE:
          this.display.handleError(CardReaderBase.ErrorCode.FAIL_TO_START_BTV2, message);
          break;
        case FAIL_TO_START_BTV2:
          this.display.handleError(CardReaderBase.ErrorCode.FAIL_TO_START_BTV2, message);
          break;
        case FAIL_TO_START_SERIAL:
          this.display.handleError(CardReaderBase.ErrorCode.FAIL_TO_START_SERIAL, message);
          break;
        case INPUT_INVALID:
          this.display.handleError(CardReaderBase.ErrorCode.INPUT_INVALID, message);
          break;
        case COMM_LINK_UNINITIALIZED:
          this.display.handleError(CardReaderBase.ErrorCode.COMM_LINK_UNINITIALIZED, message);
          break;
        // These eight errors, and any constant reaching default, produce no handleError call, so
        // the receiver is never told of them.
        case BTV4_NOT_SUPPORTED:
        case FAIL_TO_START_AUDIO:
        case FAIL_TO_START_BTV4:
        case FIRMWARE_NOT_SUPPORTED:
        case USB_DEVICE_NOT_FOUND:
        case USB_DEVICE_PERMISSION_DENIED:
        case USB_NOT_SUPPORTED:
        case VOLUME_WARNING_NOT_ACCEPTED:
          break;
          default:
            break;
      }
  }

  @Override
  public final void onReturnFirmwareData(String data) {

  }

  @Override
  public final void onSerialDetached() {

  }

  @Override
  public final void onScanStopped() {

  }

  @Override
  public final void onScanTimedOut() {

  }

  @Override
  public final void onReturnReadResult(boolean success, Hashtable<String, String> data) {
    // Read, write and encrypt results are forwarded with their success flags and any data table
    // unchanged.
    this.display.handleReadResult(success, data);
  }

  @Override
  public final void onReturnWriteResult(boolean success) {
    this.display.handleWriteResult(success);
  }

  @Override
  public final void onReturnEncryptResult(boolean success, Hashtable<String, String> data) {
    this.display.handleEncryptResult(success, data);
  }
}
