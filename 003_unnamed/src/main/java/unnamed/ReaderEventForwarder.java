/*
 * Adapts a card reader's listener callbacks onto a CipherModeParts handler. Each callback either
 * does nothing, forwards its arguments unchanged, or converts reader-side enums and hashtables
 * into the handler's own types first. Enum translation takes two steps: a lazily filled static int
 * table turns the reader enum's ordinal into a case number, and a switch turns that number into
 * the handler's constant. A constant with no table entry reads as 0, matches no case, and its
 * event is dropped. Progress updates and audio-start failures also write static fields on
 * CipherModeParts that other code reads.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class ReaderEventForwarder implements ReaderListener {
   /**
    * Target of every forwarding callback, set once by the constructor and never replaced; if it is
    * null, each callback that forwards throws NullPointerException.
    */
   private CipherModeParts handler;
   /**
    * Set to true by onRelease and onRelease2 and never cleared here; the class is final, so
    * protected access only widens it to the package.
    */
   protected boolean closed = false;
   // Lazily built tables that map enum ordinals to switch case numbers
   private static int[] messageOrdinalMap;
   /**
    * Cache for cardReadOrdinals, holding one slot per CardReadResult constant; a 0 slot means no
    * case in onCardReadResult.
    */
   private static int[] sourceOrdinalMap;
   /**
    * Cache for resultOrdinals, one slot per EmvResult constant, read by onEmvResult.
    */
   private static int[] resultOrdinalMap;
   /**
    * Cache for phoneStatusOrdinals, one slot per NoticeData constant, read by onNotice.
    */
   private static int[] phoneStatusOrdinalMap;
   /**
    * Cache for lowLevelOrdinals, one slot per BatteryLevel2 constant, read by onBatteryLevel.
    */
   private static int[] lowLevelOrdinalMap;
   /**
    * Cache for commandErrorOrdinals, one slot per CommandError constant, read by onCommandError.
    */
   private static int[] commandErrorOrdinalMap;

   protected ReaderEventForwarder(CipherModeParts handler) {
      // The handler is stored without a null check, so a null only fails at the first forwarded
      // callback.
      this.handler = handler;
   }

   @Override
   public final void onEvent() {
   }

   @Override
   public final void onStart() {
   }

   @Override
   public final void onStop() {
   }

   @Override
   public final void onConnect() {
   }

   @Override
   public final void onDisconnect() {
   }

   @Override
   public final void onCardEntryMode(CardEntryMode mode) {
      // The reader's entry mode is converted by EnumConverter first, so the handler only ever sees
      // the converted entry-mode type, never CardEntryMode.
      this.handler.handleEntryMode(EnumConverter.convertToPosEntryMode(mode));
   }

   @Override
   public final void onReset() {
   }

   @Override
   public final void onReady() {
      this.handler.handleReady();
   }

   @Override
   public final void onFinish() {
      this.handler.handleFinish();
   }

   @Override
   public final void onError() {
      this.handler.handleError();
   }

   @Override
   public final void onDetach() {
      this.handler.handleDetach();
   }

   @Override
   public final void onIntEvent(int value) {
   }

   @Override
   public final void onDisplayMessage(MessageId message) {
      // The table gives the case number for the message's ordinal. For example,
      // APPROVED_PLEASE_SIGN is stored as 31, so case 31 sends PromptEvent.APPROVED_PLEASE_SIGN. A
      // MessageId constant with no entry reads 0, matches no case, and sends no prompt.
      switch(messageOrdinals()[message.ordinal()]) {
      case 1:
         this.handler.handlePrompt(PromptEvent.AMOUNT);
         break;
      case 2:
         this.handler.handlePrompt(PromptEvent.AMOUNT_OK_OR_NOT);
         break;
      case 3:
         this.handler.handlePrompt(PromptEvent.APPROVED);
         break;
      case 4:
         this.handler.handlePrompt(PromptEvent.CALL_YOUR_BANK);
         break;
      case 5:
         this.handler.handlePrompt(PromptEvent.CANCEL_OR_ENTER);
         break;
      case 6:
         this.handler.handlePrompt(PromptEvent.CARD_ERROR);
         break;
      case 7:
         this.handler.handlePrompt(PromptEvent.DECLINED);
         break;
      case 8:
         this.handler.handlePrompt(PromptEvent.ENTER_AMOUNT);
         break;
      case 9:
         this.handler.handlePrompt(PromptEvent.ENTER_PIN);
         break;
      case 10:
         this.handler.handlePrompt(PromptEvent.INCORRECT_PIN);
         break;
      case 11:
         this.handler.handlePrompt(PromptEvent.INSERT_CARD);
         break;
      case 12:
         this.handler.handlePrompt(PromptEvent.NOT_ACCEPTED);
         break;
      case 13:
         this.handler.handlePrompt(PromptEvent.PIN_OK);
         break;
      case 14:
         this.handler.handlePrompt(PromptEvent.PLEASE_WAIT);
         break;
      case 15:
         this.handler.handlePrompt(PromptEvent.PROCESSING_ERROR);
         break;
      case 16:
         this.handler.handlePrompt(PromptEvent.REMOVE_CARD);
         break;
      case 17:
         this.handler.handlePrompt(PromptEvent.USE_CHIP_READER);
         break;
      case 18:
         this.handler.handlePrompt(PromptEvent.USE_MAG_STRIPE);
         break;
      case 19:
         this.handler.handlePrompt(PromptEvent.TRY_AGAIN);
         break;
      case 20:
         this.handler.handlePrompt(PromptEvent.REFER_TO_YOUR_PAYMENT_DEVICE);
         break;
      case 21:
         this.handler.handlePrompt(PromptEvent.TRANSACTION_TERMINATED);
         break;
      case 22:
         this.handler.handlePrompt(PromptEvent.TRY_ANOTHER_INTERFACE);
         break;
      case 23:
         this.handler.handlePrompt(PromptEvent.ONLINE_REQUIRED);
         break;
      case 24:
         this.handler.handlePrompt(PromptEvent.PROCESSING);
         break;
      case 25:
         this.handler.handlePrompt(PromptEvent.WELCOME);
         break;
      case 26:
         this.handler.handlePrompt(PromptEvent.PRESENT_ONLY_ONE_CARD);
         break;
      case 27:
         this.handler.handlePrompt(PromptEvent.CAPK_LOADING_FAILED);
         break;
      case 28:
         this.handler.handlePrompt(PromptEvent.LAST_PIN_TRY);
         break;
      case 29:
         this.handler.handlePrompt(PromptEvent.INSERT_OR_TAP_CARD);
         break;
      case 30:
         this.handler.handlePrompt(PromptEvent.SELECT_ACCOUNT);
         break;
      case 31:
         this.handler.handlePrompt(PromptEvent.APPROVED_PLEASE_SIGN);
         break;
      case 32:
         this.handler.handlePrompt(PromptEvent.TAP_CARD_AGAIN);
         break;
      case 33:
         this.handler.handlePrompt(PromptEvent.AUTHORISING);
         break;
      case 34:
         this.handler.handlePrompt(PromptEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
         break;
      case 35:
         this.handler.handlePrompt(PromptEvent.INSERT_OR_SWIPE_CARD);
         break;
      case 36:
         // Last case; it falls out of the switch, so each message yields at most one handlePrompt
         // call.
         this.handler.handlePrompt(PromptEvent.MULTIPLE_CARDS_DETECTED);
      }

   }

   @Override
   public final void onRefresh() {
      this.handler.handleRefresh();
   }

   @Override
   public final void onTextEvent(String text) {
      // The text is passed through unchanged, including null.
      this.handler.handleText(text);
   }

   @Override
   public final void onKeypadTarget(KeypadTarget target) {
      // The KeypadTarget argument is not passed on; the handler only learns that a keypad event
      // happened, not which target.
      this.handler.handleKeypad();
   }

   @Override
   public final void onIntFlagEvent(int value, boolean flag) {
   }

   @Override
   public final void onListEvent(List list) {
      // Raw cast: a List that is not an ArrayList throws ClassCastException here before the
      // handler is called.
      this.handler.handleList((ArrayList)list);
   }

   @Override
   public final void onPause() {
      this.handler.handlePause();
   }

   @Override
   public final void onResume() {
      this.handler.handleResume();
   }

   @Override
   public final void onTextStart(String text) {
      this.handler.handleTextStart(text);
   }

   @Override
   public final void onTableEvent(Hashtable data) {
   }

   @Override
   public final void onFlagEvent(boolean flag) {
   }

   @Override
   public final void onApduResult(boolean success, Hashtable data) {
      // Reads the "apdu" and "apduLength" entries. The length arrives as a decimal string, so "12"
      // becomes 12. A missing "apduLength" gives parseInt(null), which throws
      // NumberFormatException, and a null table throws NullPointerException, in both cases before
      // the handler is called.
      this.handler.handleApdu(success, (String)data.get("apdu"), Integer.parseInt((String)data.get("apduLength")));
   }

   @Override
   public final void onTextStop(String text) {
      this.handler.handleTextStop(text);
   }

   @Override
   public final void onFlagResult(boolean flag) {
      this.handler.handleFlagResult(flag);
   }

   @Override
   public final void onEventData(EventData data) {
      // The event data is run through EnumConverter.copySettings, and the handler receives that
      // result instead of the reader's object.
      this.handler.handleEventData(EnumConverter.copySettings(data));
   }

   @Override
   public final void onEventDataList(List items) {
      // Builds a new list rather than editing the caller's list. An empty input forwards an empty
      // list.
      List converted = new ArrayList();

      for(int index = 0; index < items.size(); ++index) {
         // Keeps input order. Each element must be an EventData or the cast throws
         // ClassCastException partway through, and the handler gets nothing.
         converted.add(EnumConverter.copySettings((EventData)items.get(index)));
      }

      this.handler.handleEventDataList(converted);
   }

   @Override
   public final void onTextConnect(String text) {
      this.handler.handleTextConnect(text);
   }

   @Override
   public final void onCardReadResult(CardReadResult result, Hashtable data) {
      CardEvent cardEvent;
      // For example, NO_CARD is stored as 1 and becomes CardEvent.NONE, and ICC is 2 and becomes
      // CardEvent.ICC. KEY_ERROR is stored as 9, which has no case, so it joins the default
      // branch.
      switch(cardReadOrdinals()[result.ordinal()]) {
      case 1:
         cardEvent = CardEvent.NONE;
         break;
      case 2:
         cardEvent = CardEvent.ICC;
         break;
      case 3:
         cardEvent = CardEvent.NOT_ICC;
         break;
      case 4:
         cardEvent = CardEvent.BAD_SWIPE;
         break;
      case 5:
         cardEvent = CardEvent.MCR;
         break;
      case 6:
         cardEvent = CardEvent.MAG_HEAD_FAIL;
         break;
      case 7:
         cardEvent = CardEvent.TAP_CARD_DETECTED;
         break;
      case 8:
      // USE_ICC_CARD (stored as 8), KEY_ERROR (9) and any constant with no table entry (0) return
      // here, so the handler gets no card event for them.
      default:
         return;
      }

      // The reader's hashtable is handed over as is, alongside the translated card event.
      this.handler.handleCardEvent(cardEvent, data);
   }

   @Override
   public final void onTableResult(Hashtable data) {
      // The table result is passed through unchanged.
      this.handler.handleTableResult(data);
   }

   @Override
   public final void onFlagChanged(boolean flag) {
   }

   @Override
   public final void onTextResult(boolean success, String text) {
      this.handler.handleTextResult(success, text);
   }

   @Override
   public final void onTextStatus(boolean success, String text) {
      this.handler.handleTextStatus(success, text);
   }

   @Override
   public final void onTextDisconnect(String text) {
      this.handler.handleTextDisconnect(text);
   }

   @Override
   public final void onArrayEvent(String[] values) {
      this.handler.handleArray(values);
   }

   @Override
   public final void onTextReset(String text) {
      this.handler.handleTextReset(text);
   }

   @Override
   public final void onTableStatus(Hashtable data) {
      this.handler.handleTableStatus(data);
   }

   @Override
   public final void onArrayResult(String[] values) {
      this.handler.handleArrayResult(values);
   }

   @Override
   public final void onCardReadMessage(CardReadResult result, String text) {
   }

   @Override
   public final void onFlagStatus(boolean flag) {
   }

   @Override
   public final void onTableFlagResult(boolean success, Hashtable data) {
      this.handler.handleTableFlagResult(success, data);
   }

   @Override
   public final void onTableUpdate(Hashtable data) {
      this.handler.handleTableUpdate(data);
   }

   @Override
   public final void onTableReady(Hashtable data) {
      this.handler.handleTableReady(data);
   }

   @Override
   public final void onPinEntryStatus(PinEntryStatus status, String text) {
   }

   @Override
   public final void onPinResult(PinResult result, Hashtable data) {
   }

   @Override
   public final void onFlagUpdate(boolean flag) {
      this.handler.handleFlagUpdate(flag);
   }

   @Override
   public final void onAtrResult(boolean success, Hashtable data) {
      // Reads the "atr", "atrLength" and "ksn" entries. A missing "atr" or "ksn" just passes null
      // on, but a missing "atrLength" makes parseInt throw NumberFormatException before the
      // handler is called.
      String atr = (String)data.get("atr");
      int atrLength = Integer.parseInt((String)data.get("atrLength"));
      String ksn = (String)data.get("ksn");
      // Argument order differs from extraction order: handleAtr takes the ksn before the atr and
      // its length.
      this.handler.handleAtr(success, ksn, atr, atrLength);
   }

   @Override
   public final void onPrinterStatus(PrinterStatus status) {
   }

   @Override
   public final void onTextReady(String text) {
      this.handler.handleTextReady(text);
   }

   @Override
   public final void onEmvResult(EmvResult result) {
      TransactionEvent transactionEvent;
      // For example, APPROVED is stored as 1 and becomes TransactionEvent.APPROVED. NOT_ACCEPTED
      // (16), SELECT_APP_FAIL (17) and any constant with no entry (0) all return without calling
      // the handler.
      switch(resultOrdinals()[result.ordinal()]) {
      case 1:
         transactionEvent = TransactionEvent.APPROVED;
         break;
      case 2:
         transactionEvent = TransactionEvent.TERMINATED;
         break;
      case 3:
         transactionEvent = TransactionEvent.DECLINED;
         break;
      case 4:
         transactionEvent = TransactionEvent.CANCEL;
         break;
      case 5:
         transactionEvent = TransactionEvent.CAPK_FAIL;
         break;
      case 6:
         transactionEvent = TransactionEvent.NOT_ICC;
         break;
      case 7:
         transactionEvent = TransactionEvent.CARD_BLOCKED;
         break;
      case 8:
         transactionEvent = TransactionEvent.DEVICE_ERROR;
         break;
      case 9:
         transactionEvent = TransactionEvent.CARD_NOT_SUPPORTED;
         break;
      case 10:
         transactionEvent = TransactionEvent.MISSING_MANDATORY_DATA;
         break;
      case 11:
         transactionEvent = TransactionEvent.NO_EMV_APPS;
         break;
      case 12:
         transactionEvent = TransactionEvent.INVALID_ICC_DATA;
         break;
      case 13:
         transactionEvent = TransactionEvent.CONDITION_NOT_SATISFIED;
         break;
      case 14:
         transactionEvent = TransactionEvent.APPLICATION_BLOCKED;
         break;
      case 15:
         transactionEvent = TransactionEvent.ICC_CARD_REMOVED;
         break;
      case 16:
         TransactionEvent unusedEvent = TransactionEvent.DECLINED;
         return;
      default:
         return;
      }

      // A new empty Hashtable is created on each call, so the handler never gets extra transaction
      // data from this path and may keep the table without sharing it.
      this.handler.handleTransactionEvent(transactionEvent, new Hashtable());
   }

   @Override
   public final void onFlagReady(boolean flag) {
      this.handler.handleFlagReady(flag);
   }

   @Override
   public final void onTableFinish(Hashtable data) {
      // The finishing table is passed through unchanged.
      this.handler.handleTableFinish(data);
   }

   @Override
   public final void onTextFinish(String text) {
      this.handler.handleTextFinish(text);
   }

   @Override
   public final void onStatusMessage(boolean success, String text) {
      // Failures are reported to ErrorReporter before the handler runs, so a report is made even
      // if the handler throws. Successes skip the report but are still forwarded with the same
      // text.
      if (!success) {
         ErrorReporter.report(text);
      }

      this.handler.handleStatusMessage(success, text);
   }

   @Override
   public final void onNotice(NoticeData notice) {
      // PHONE_NOT_SUPPORTED is stored as 1 and INTERRUPTED as 2. Any other NoticeData constant
      // reads 0 and sends no phone event.
      switch(phoneStatusOrdinals()[notice.ordinal()]) {
      case 1:
         this.handler.handlePhoneEvent(PhoneEvent.PHONE_NOT_SUPPORTED);
         break;
      case 2:
         this.handler.handlePhoneEvent(PhoneEvent.INTERRUPTED);
      }

   }

   @Override
   public final void onLevelEvent(double value) {
      // A value below the last shown one only nudges the shown value up, keeping it under 100
      if (value < CipherModeParts.progress) {
         // CipherModeParts.progress is a shared static. For example, with progress 40 and value 30
         // arriving, progress becomes 41 and 41 is sent. With progress 99 and a lower value, it
         // becomes 100, is pulled back to 99, and 99 is sent again.
         ++CipherModeParts.progress;
         if (CipherModeParts.progress >= 100.0D) {
            --CipherModeParts.progress;
         }

         this.handler.handleProgress(CipherModeParts.progress);
      } else {
         // This branch sends the value but leaves CipherModeParts.progress unchanged, so the next
         // comparison uses whatever value was last stored there, here or elsewhere.
         this.handler.handleProgress(value);
      }

   }

   @Override
   public final void onRetry() {
   }

   @Override
   public final void onUpdate() {
   }

   @Override
   public final void onBatteryLevel(BatteryLevel2 level) {
      // LOW is stored as 1 and CRITICALLY_LOW as 2. Any other BatteryLevel2 constant reads 0 and
      // sends no battery event.
      switch(lowLevelOrdinals()[level.ordinal()]) {
      case 1:
         this.handler.handleBatteryEvent(BatteryEvent.LOW);
         break;
      case 2:
         this.handler.handleBatteryEvent(BatteryEvent.CRITICALLY_LOW);
      }

   }

   @Override
   public final void onClose() {
      this.handler.handleClose();
   }

   @Override
   public final void onFlagFinish(boolean flag) {
      this.handler.handleFlagFinish(flag);
   }

   @Override
   public final void onRelease() {
      // Only records the release; nothing is forwarded and the handler reference is kept.
      this.closed = true;
   }

   @Override
   public final void onRelease2() {
      this.closed = true;
   }

   @Override
   public final void onCommandError(CommandError error, String text) {
      // Some reader errors collapse onto one handler error: CMD_NOT_AVAILABLE (1) and
      // CMD_NOT_SUPPORT (2) both become CMD_NOT_AVAILABLE, and DEVICE_BUSY (6) and
      // WAITING_FOR_DEVICE (12) both become DEVICE_BUSY.
      switch(commandErrorOrdinals()[error.ordinal()]) {
      case 1:
         this.handler.handleCommandError(CommandError2.CMD_NOT_AVAILABLE, text);
         break;
      case 2:
         this.handler.handleCommandError(CommandError2.CMD_NOT_AVAILABLE, text);
         break;
      case 3:
         this.handler.handleCommandError(CommandError2.COMM_ERROR, text);
         break;
      case 4:
      // COMM_LINK_UNINITIALIZED (4), FIRMWARE_NOT_SUPPORTED (7), INVALID_FUNCTION_IN_CURRENT_MODE
      // (13), BTV4_NOT_SUPPORTED (18) and FAIL_TO_START_SERIAL (19) return with no handler call.
      case 7:
      case 13:
      case 18:
      case 19:
         return;
      case 5:
         this.handler.handleCommandError(CommandError2.CRC_ERROR, text);
         break;
      case 6:
         this.handler.handleCommandError(CommandError2.DEVICE_BUSY, text);
         break;
      case 8:
         this.handler.handleCommandError(CommandError2.INPUT_INVALID, text);
         break;
      case 9:
         this.handler.handleCommandError(CommandError2.TIMEOUT, text);
         break;
      case 10:
         this.handler.handleCommandError(CommandError2.UNKNOWN, text);
         break;
      case 11:
         this.handler.handleCommandError(CommandError2.VOLUME_WARNING_NOT_ACCEPTED, text);
         break;
      case 12:
         this.handler.handleCommandError(CommandError2.DEVICE_BUSY, text);
         break;
      // ILLEGAL_STATE (14), FAIL_TO_START_BTV2 (15), FAIL_TO_START_BTV4 (16) and unmapped
      // constants (0) break out, which likewise calls nothing.
      case 14:
      case 15:
      case 16:
      default:
         break;
      case 17:
         // The shared flag is cleared before the handler is notified, so the handler already sees
         // audio as unavailable. Nothing in this class sets it back to true.
         CipherModeParts.audioAvailable = false;
         this.handler.handleCommandError(CommandError2.FAIL_TO_START_AUDIO, text);
      }

   }

   @Override
   public final void onTextError(String text) {
   }

   /**
    * Returns the cached table when present; otherwise builds it once and stores it. The method is
    * not synchronized, so threads making the first call at the same time may each build a table,
    * and the last store is kept.
    */
   private static int[] messageOrdinals() {
      int[] cached = messageOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         // Sized from values().length, so every runtime ordinal is a valid index. Slots not
         // assigned below stay 0, which no case in onDisplayMessage matches.
         int[] table = new int[MessageId.values().length];

         try {
            // Each store has its own try because referencing a constant missing from the MessageId
            // class loaded at run time throws NoSuchFieldError. Catching it skips just that slot
            // and lets the rest of the table fill.
            table[MessageId.AMOUNT.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.AMOUNT_OK_OR_NOT.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.APPROVED.ordinal()] = 3;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // Case numbers do not follow this listing or the ordinal order: APPROVED_PLEASE_SIGN
            // gets 31 although it is fourth here. The number only has to match its case label in
            // onDisplayMessage.
            table[MessageId.APPROVED_PLEASE_SIGN.ordinal()] = 31;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.AUTHORISING.ordinal()] = 33;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.CALL_YOUR_BANK.ordinal()] = 4;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.CANCEL_OR_ENTER.ordinal()] = 5;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.CAPK_LOADING_FAILED.ordinal()] = 27;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.CARD_ERROR.ordinal()] = 6;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.DECLINED.ordinal()] = 7;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.ENTER_AMOUNT.ordinal()] = 8;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.ENTER_PIN.ordinal()] = 9;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.INCORRECT_PIN.ordinal()] = 10;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.INSERT_CARD.ordinal()] = 11;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // INSERT_OR_SWIPE_CARD gets 35 and the longer INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD
            // gets 34, matching cases 35 and 34 in onDisplayMessage.
            table[MessageId.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.INSERT_OR_TAP_CARD.ordinal()] = 29;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.LAST_PIN_TRY.ordinal()] = 28;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.NOT_ACCEPTED.ordinal()] = 12;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.ONLINE_REQUIRED.ordinal()] = 23;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.PIN_OK.ordinal()] = 13;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.PLEASE_WAIT.ordinal()] = 14;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.PRESENT_ONLY_ONE_CARD.ordinal()] = 26;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.PROCESSING.ordinal()] = 24;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.PROCESSING_ERROR.ordinal()] = 15;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 20;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.REMOVE_CARD.ordinal()] = 16;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.SELECT_ACCOUNT.ordinal()] = 30;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.TAP_CARD_AGAIN.ordinal()] = 32;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.TRANSACTION_TERMINATED.ordinal()] = 21;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.TRY_AGAIN.ordinal()] = 19;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.TRY_ANOTHER_INTERFACE.ordinal()] = 22;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.USE_CHIP_READER.ordinal()] = 17;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.USE_MAG_STRIPE.ordinal()] = 18;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[MessageId.WELCOME.ordinal()] = 25;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         // Published only after every slot is filled, so later calls return this same array
         // without rebuilding it.
         messageOrdinalMap = table;
         return table;
      }
   }

   /**
    * Same lazy build as messageOrdinals, but for CardReadResult, cached in sourceOrdinalMap.
    */
   private static int[] cardReadOrdinals() {
      int[] cached = sourceOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         int[] table = new int[CardReadResult.values().length];

         try {
            table[CardReadResult.BAD_SWIPE.ordinal()] = 4;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.ICC.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // KEY_ERROR gets 9, a number with no case label in onCardReadResult, so it ends in the
            // default branch there.
            table[CardReadResult.KEY_ERROR.ordinal()] = 9;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.MAG_HEAD_FAIL.ordinal()] = 6;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.MCR.ordinal()] = 5;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.NOT_ICC.ordinal()] = 3;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.NO_CARD.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CardReadResult.TAP_CARD_DETECTED.ordinal()] = 7;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // USE_ICC_CARD gets 8, which onCardReadResult groups with default to return without
            // forwarding.
            table[CardReadResult.USE_ICC_CARD.ordinal()] = 8;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         // Stored for reuse, so later card reads skip the build.
         sourceOrdinalMap = table;
         return table;
      }
   }

   /**
    * Same lazy build for EmvResult, cached in resultOrdinalMap.
    */
   private static int[] resultOrdinals() {
      int[] cached = resultOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         int[] table = new int[EmvResult.values().length];

         try {
            table[EmvResult.APPLICATION_BLOCKED.ordinal()] = 14;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.APPROVED.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.CANCEL.ordinal()] = 4;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.CAPK_FAIL.ordinal()] = 5;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.CARD_BLOCKED.ordinal()] = 7;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.CARD_NOT_SUPPORTED.ordinal()] = 9;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.CONDITION_NOT_SATISFIED.ordinal()] = 13;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.DECLINED.ordinal()] = 3;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.DEVICE_ERROR.ordinal()] = 8;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.ICC_CARD_REMOVED.ordinal()] = 15;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.INVALID_ICC_DATA.ordinal()] = 12;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.MISSING_MANDATORY_DATA.ordinal()] = 10;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // NOT_ACCEPTED gets 16; in onEmvResult that case returns without calling the handler.
            table[EmvResult.NOT_ACCEPTED.ordinal()] = 16;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.NOT_ICC.ordinal()] = 6;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.NO_EMV_APPS.ordinal()] = 11;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // SELECT_APP_FAIL gets 17, which has no case label in onEmvResult and falls to
            // default.
            table[EmvResult.SELECT_APP_FAIL.ordinal()] = 17;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[EmvResult.TERMINATED.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         // Cached so later EMV results reuse this array.
         resultOrdinalMap = table;
         return table;
      }
   }

   /**
    * Same lazy build for NoticeData, with two mapped constants and every other slot left 0.
    */
   private static int[] phoneStatusOrdinals() {
      int[] cached = phoneStatusOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         int[] table = new int[NoticeData.values().length];

         try {
            // Listed first but numbered 2, matching the INTERRUPTED case in onNotice.
            table[NoticeData.INTERRUPTED.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[NoticeData.PHONE_NOT_SUPPORTED.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         phoneStatusOrdinalMap = table;
         return table;
      }
   }

   /**
    * Same lazy build for BatteryLevel2; only LOW and CRITICALLY_LOW get case numbers.
    */
   private static int[] lowLevelOrdinals() {
      int[] cached = lowLevelOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         int[] table = new int[BatteryLevel2.values().length];

         try {
            // CRITICALLY_LOW gets 2, so onBatteryLevel reports BatteryEvent.CRITICALLY_LOW for it.
            table[BatteryLevel2.CRITICALLY_LOW.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[BatteryLevel2.LOW.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         lowLevelOrdinalMap = table;
         return table;
      }
   }

   /**
    * Same lazy build for CommandError, cached in commandErrorOrdinalMap. Every listed constant
    * gets a distinct number from 1 to 19.
    */
   private static int[] commandErrorOrdinals() {
      int[] cached = commandErrorOrdinalMap;
      if (cached != null) {
         return cached;
      } else {
         int[] table = new int[CommandError.values().length];

         try {
            // BTV4_NOT_SUPPORTED is listed first but numbered 18, which onCommandError groups with
            // the cases that return silently.
            table[CommandError.BTV4_NOT_SUPPORTED.ordinal()] = 18;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.CMD_NOT_AVAILABLE.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // CMD_NOT_SUPPORT gets its own number, 2, yet onCommandError sends it as
            // CMD_NOT_AVAILABLE, the same as number 1.
            table[CommandError.CMD_NOT_SUPPORT.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.COMM_ERROR.ordinal()] = 3;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.CRC_ERROR.ordinal()] = 5;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.DEVICE_BUSY.ordinal()] = 6;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // FAIL_TO_START_AUDIO gets 17, the only case in onCommandError that also clears
            // CipherModeParts.audioAvailable.
            table[CommandError.FAIL_TO_START_AUDIO.ordinal()] = 17;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.FAIL_TO_START_BTV2.ordinal()] = 15;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.FAIL_TO_START_BTV4.ordinal()] = 16;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.FAIL_TO_START_SERIAL.ordinal()] = 19;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // ILLEGAL_STATE gets 14, which onCommandError groups with default, so no handler call
            // results.
            table[CommandError.ILLEGAL_STATE.ordinal()] = 14;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.INPUT_INVALID.ordinal()] = 8;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 13;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.TIMEOUT.ordinal()] = 9;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.UNKNOWN.ordinal()] = 10;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            table[CommandError.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 11;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         try {
            // WAITING_FOR_DEVICE gets 12, which onCommandError reports as DEVICE_BUSY.
            table[CommandError.WAITING_FOR_DEVICE.ordinal()] = 12;
         } catch (NoSuchFieldError ignored) {
            ;
         }

         // Stored so later command errors skip the rebuild; numbers must stay in step with the
         // case labels in onCommandError.
         commandErrorOrdinalMap = table;
         return table;
      }
   }
}
