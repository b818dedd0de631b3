/*
 * Converts callbacks from the core device controller into calls on one DeviceHandler. Each core
 * enum is turned into this package's own enum, and events the handler does not take are dropped.
 * Every callback does one of three things: it forwards its arguments, maps a value and then
 * forwards, or does nothing. Some callbacks map several core values onto one target value, and
 * others skip values, so the handler sees fewer kinds of event than the core reports. Static
 * helpers at the end parse a hex string of BER-TLV data into nodes, and then into a table keyed by
 * tag and by a descriptive alias.
 */
package com.bbpos.bluetooth;

import com.bbpos.core.AudioDeviceModel;
import com.bbpos.core.ErrorCode;
import com.bbpos.core.PinEntrySource;
import com.bbpos.core.PinEntryStatus;
import com.bbpos.core.PinVerifyStatus;
import com.bbpos.core.PrintStatus;
import com.bbpos.core.TransactionStatus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state besides the handler and adds no ordering rules of its own, so the handler sees
 * calls in the order the controller delivers them.
 */
class DeviceCallbackAdapter implements com.bbpos.core.ControllerListener {

	/**
	 * Assigned only by the constructor. Every forwarding callback uses it without a null check, so
	 * a null handler makes the first forwarded event throw.
	 */
	private DeviceHandler handler;

	/**
	 * Protected, so it can be created from this package or from subclasses; the handler passed in
	 * serves for the adapter's whole life.
	 */
	protected DeviceCallbackAdapter(DeviceHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public final void onDeviceConnected() {
		// The device passed on is read from the static BluetoothConnection.lastDevice when this
		// callback runs, so it is whatever that shared field holds at that moment.
		this.handler.handleDeviceConnected(BluetoothConnection.lastDevice);
	}

	@Override
	public final void onDeviceDisconnected() {
		this.handler.handleDeviceDisconnected();
	}

	@Override
	public final void onNoDeviceDetected() {
		this.handler.handleNoDeviceDetected();
	}

	@Override
	public final void onSessionStarted() {
		this.handler.handleSessionStarted();
	}

	@Override
	public final void onSessionEnded() {
		this.handler.handleSessionEnded();
	}

	@Override
	public final void onWaitingForCard(com.bbpos.core.CardMode cardDetected) {

		// A switch on a null enum throws NullPointerException. A card mode not listed here
		// produces no handler call.
		switch (cardDetected) {

		case SWIPE :
			this.handler.handleWaitingForCard(CardInputMode.SWIPE);
			break;
		case INSERT :
			this.handler.handleWaitingForCard(CardInputMode.INSERT);
			break;
		case TAP :
			this.handler.handleWaitingForCard(CardInputMode.TAP);
			break;
		case SWIPE_OR_INSERT :
			this.handler.handleWaitingForCard(CardInputMode.SWIPE_OR_INSERT);
			break;
		}

	}

	@Override
	public final void onCheckCardTimeout() {
		this.handler.handleCheckCardTimeout();
	}

	/**
	 * Amount, confirmation and clear-display requests have empty bodies, so nothing about them
	 * reaches the handler.
	 */
	@Override
	public final void onAmountRequested() {
	}

	@Override
	public final void onConfirmationRequested() {
	}

	@Override
	public final void onClearDisplayRequested() {
	}

	@Override
	public final void onFinalConfirmRequested() {
		this.handler.handleFinalConfirmRequested();
	}

	@Override
	public final void onCardSlotSelected(int cardSlot) {
		this.handler.handleCardSlotSelected(cardSlot);
	}

	@Override
	public final void onDisplayMessage(com.bbpos.core.DisplayMessage commandMessage) {

		switch (commandMessage) {

		// AMOUNT, and ENTER_AMOUNT below, are dropped without any handler call.
		case AMOUNT :
			break;
		case AMOUNT_OK_OR_NOT :
			this.handler.handleDisplayMessage(CommandEvent.AMOUNT_OK_OR_NOT);
			break;
		case APPROVED :
			this.handler.handleDisplayMessage(CommandEvent.APPROVED);
			break;
		case CALL_YOUR_BANK :
			this.handler.handleDisplayMessage(CommandEvent.CALL_YOUR_BANK);
			break;
		case CANCEL_OR_ENTER :
			this.handler.handleDisplayMessage(CommandEvent.CANCEL_OR_ENTER);
			break;
		case CARD_ERROR :
			this.handler.handleDisplayMessage(CommandEvent.CARD_ERROR);
			break;
		case DECLINED :
			this.handler.handleDisplayMessage(CommandEvent.DECLINED);
			break;
		case ENTER_AMOUNT :
			break;
		// ENTER_PIN is not passed on as a display message. It becomes a keypad PIN entry request,
		// the same call onPinEntryRequest makes for KEYPAD.
		case ENTER_PIN :
			this.handler.handlePinEntryRequest(InputSource.KEYPAD);
			break;
		case INCORRECT_PIN :
			this.handler.handleDisplayMessage(CommandEvent.INCORRECT_PIN);
			break;
		case INSERT_CARD :
			this.handler.handleDisplayMessage(CommandEvent.INSERT_CARD);
			break;
		case NOT_ACCEPTED :
			this.handler.handleDisplayMessage(CommandEvent.NOT_ACCEPTED);
			break;
		case PIN_OK :
			this.handler.handleDisplayMessage(CommandEvent.PIN_OK);
			break;
		case PLEASE_WAIT :
			this.handler.handleDisplayMessage(CommandEvent.PLEASE_WAIT);
			break;
		case PROCESSING_ERROR :
			this.handler.handleDisplayMessage(CommandEvent.PROCESSING_ERROR);
			break;
		case REMOVE_CARD :
			this.handler.handleDisplayMessage(CommandEvent.REMOVE_CARD);
			break;
		case USE_CHIP_READER :
			this.handler.handleDisplayMessage(CommandEvent.USE_CHIP_READER);
			break;
		case USE_MAG_STRIPE :
			this.handler.handleDisplayMessage(CommandEvent.USE_MAG_STRIPE);
			break;
		case TRY_AGAIN :
			this.handler.handleDisplayMessage(CommandEvent.TRY_AGAIN);
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE :
			this.handler.handleDisplayMessage(CommandEvent.REFER_TO_YOUR_PAYMENT_DEVICE);
			break;
		case TRANSACTION_TERMINATED :
			this.handler.handleDisplayMessage(CommandEvent.TRANSACTION_TERMINATED);
			break;
		case TRY_ANOTHER_INTERFACE :
			this.handler.handleDisplayMessage(CommandEvent.TRY_ANOTHER_INTERFACE);
			break;
		case ONLINE_REQUIRED :
			this.handler.handleDisplayMessage(CommandEvent.ONLINE_REQUIRED);
			break;
		case PROCESSING :
			this.handler.handleDisplayMessage(CommandEvent.PROCESSING);
			break;
		case WELCOME :
			this.handler.handleDisplayMessage(CommandEvent.WELCOME);
			break;
		case PRESENT_ONLY_ONE_CARD :
			this.handler.handleDisplayMessage(CommandEvent.PRESENT_ONLY_ONE_CARD);
			break;
		case CAPK_LOADING_FAILED :
			this.handler.handleDisplayMessage(CommandEvent.CAPK_LOADING_FAILED);
			break;
		case LAST_PIN_TRY :
			this.handler.handleDisplayMessage(CommandEvent.LAST_PIN_TRY);
			break;
		case INSERT_OR_TAP_CARD:
			this.handler.handleDisplayMessage(CommandEvent.INSERT_OR_TAP_CARD);
			break;
		case SELECT_ACCOUNT:
			this.handler.handleDisplayMessage(CommandEvent.SELECT_ACCOUNT);
			break;
		case APPROVED_PLEASE_SIGN:
			this.handler.handleDisplayMessage(CommandEvent.APPROVED_PLEASE_SIGN);
			break;
		case TAP_CARD_AGAIN:
			this.handler.handleDisplayMessage(CommandEvent.TAP_CARD_AGAIN);
			break;
		case AUTHORISING:
			this.handler.handleDisplayMessage(CommandEvent.AUTHORISING);
			break;
		case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
			this.handler.handleDisplayMessage(CommandEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
			break;
		case INSERT_OR_SWIPE_CARD:
			this.handler.handleDisplayMessage(CommandEvent.INSERT_OR_SWIPE_CARD);
			break;
		case MULTIPLE_CARDS_DETECTED:
			this.handler.handleDisplayMessage(CommandEvent.MULTIPLE_CARDS_DETECTED);
			break;
		}

	}

	@Override
	public final void onOnlineProcessRequested() {
		this.handler.handleOnlineProcessRequested();
	}

	@Override
	public final void onAtrReceived(String atr) {
		this.handler.handleAtrReceived(atr);
	}

	@Override
	public final void onPinEntryRequest(PinEntrySource phoneNumber) {

		// Each of the two sources maps to the InputSource of the same name; any other value
		// produces no call.
		switch (phoneNumber) {

		case PHONE : {
			this.handler.handlePinEntryRequest(InputSource.PHONE);
			break;
		}
		case KEYPAD : {
			this.handler.handlePinEntryRequest(InputSource.KEYPAD);
			break;
		}
		}

	}

	@Override
	public final void onIccDataLength(int numberOfBytes, boolean isEMV) {
		this.handler.handleIccDataLength(numberOfBytes, isEMV);
	}

	@Override
	public final void onSupportedPinResults(List supportedPinResults) {
		// The cast requires the controller to deliver an ArrayList. Any other List implementation
		// fails with ClassCastException before the handler is reached.
		this.handler.handleSupportedPinResults((ArrayList) supportedPinResults);
	}

	@Override
	public final void onBatchDataRequested() {
		this.handler.handleBatchDataRequested();
	}

	@Override
	public final void onReversalDataRequested() {
		this.handler.handleReversalDataRequested();
	}

	@Override
	public final void onIccPoweredOn(String atr) {
		this.handler.handleIccPoweredOn(atr);
	}

	@Override
	public final void onCardDataDecoded(Hashtable decodeData) {
		this.handler.handleCardDataDecoded(decodeData);
	}

	@Override
	public final void onDisplayCapability(boolean hasDisplay) {
		this.handler.handleDisplayCapability(hasDisplay);
	}

	/**
	 * This callback, and the other empty-bodied ones below it, discard their arguments; nothing
	 * reaches the handler.
	 */
	@Override
	public final void onDisplayCapabilityWithTags(boolean hasDisplay, Hashtable tags) {}

	@Override
	public final void onErrorMessage(String errorMessage) {
		this.handler.handleErrorMessage(errorMessage);
	}

	@Override
	public final void onSupportChecked(boolean isSupported) {
		this.handler.handleSupportChecked(isSupported);
	}

	@Override
	public final void onAudioDeviceModel(AudioDeviceModel audioDeviceModel) {}

	@Override
	public final void onStringListReceived(List items) {}

	@Override
	public final void onSdkVersion(String sdkVersion) {}

	@Override
	public final void onCheckCardResult(com.bbpos.core.CardCheckResult cardDetected, Hashtable decodeData) {

		// Starts as null and is passed on only after a case assigns it. The default case returns
		// first, so the handler never receives a null result.
		CardDetectionResult cardDetectionResult = null;

		// Nine results map by name, except NO_CARD, which becomes CardDetectionResult.NONE; ICC,
		// for example, becomes CardDetectionResult.ICC.
		switch (cardDetected) {

		case NO_CARD :
			cardDetectionResult = CardDetectionResult.NONE;
			break;
		case ICC :
			cardDetectionResult = CardDetectionResult.ICC;
			break;
		case NOT_ICC :
			cardDetectionResult = CardDetectionResult.NOT_ICC;
			break;
		case BAD_SWIPE :
			cardDetectionResult = CardDetectionResult.BAD_SWIPE;
			break;
		case MCR :
			cardDetectionResult = CardDetectionResult.MCR;
			break;
		case MAG_HEAD_FAIL :
			cardDetectionResult = CardDetectionResult.MAG_HEAD_FAIL;
			break;
		case TAP_CARD_DETECTED :
			cardDetectionResult = CardDetectionResult.TAP_CARD_DETECTED;
			break;
		case USE_ICC_CARD :
			cardDetectionResult = CardDetectionResult.USE_ICC_CARD;
			break;
		case KEY_ERROR :
			cardDetectionResult = CardDetectionResult.KEY_ERROR;
			break;
		default :
			return;
		}

		this.handler.handleCheckCardResult(cardDetectionResult, decodeData);

	}

	@Override
	public final void onBatchData(Hashtable decodeData) {
		this.handler.handleBatchData(decodeData);
	}

	@Override
	public final void onPinCanceled(boolean isPinCanceled) {
		this.handler.handlePinCanceled(isPinCanceled);
	}

	@Override
	public final void onKeyboardStatus(boolean isKeyboardConnected, String maskedPan) {
		this.handler.handleKeyboardStatus(isKeyboardConnected, maskedPan);
	}

	@Override
	public final void onCardTypeDetected(boolean isICC, String maskedPan) {
		this.handler.handleCardTypeDetected(isICC, maskedPan);
	}

	@Override
	public final void onRandomNumber(String randomNumber) {
		this.handler.handleRandomNumber(randomNumber);
	}

	@Override
	public final void onSelectApplication(String[] emvAppList) {
		this.handler.handleSelectApplication(emvAppList);
	}

	@Override
	public final void onVersionInfo(String sdkVersion) {}

	@Override
	public final void onReversalData(Hashtable decodeData) {}

	@Override
	public final void onVoiceCommands(String supportedVoiceCommands[]) {
		this.handler.handleVoiceCommands(supportedVoiceCommands);
	}

	@Override
	public final void onEncryptionStatus(boolean isDeviceEncrypted) {
		this.handler.handleEncryptionStatus(isDeviceEncrypted);
	}

	@Override
	public final void onPaddingResult(boolean isPaddingNeeded, Hashtable decodeData) {
		this.handler.handlePaddingResult(isPaddingNeeded, decodeData);
	}

	@Override
	public final void onDeviceInfo(Hashtable decodeData) {
		this.handler.handleDeviceInfo(decodeData);
	}

	@Override
	public final void onTerminalSettings(Hashtable decodeData) {}

	@Override
	public final void onCheckCardResultMessage(com.bbpos.core.CardCheckResult cardDetected, String sessionTimeout) {

		// Only six results are mapped here, fewer than in onCheckCardResult. TAP_CARD_DETECTED,
		// USE_ICC_CARD and KEY_ERROR fall to the default case and are dropped.
		CardDetectionResult cardDetectionResult = null;

		switch (cardDetected) {

		case NO_CARD :
			cardDetectionResult = CardDetectionResult.NONE;
			break;
		case ICC :
			cardDetectionResult = CardDetectionResult.ICC;
			break;
		case NOT_ICC :
			cardDetectionResult = CardDetectionResult.NOT_ICC;
			break;
		case BAD_SWIPE :
			cardDetectionResult = CardDetectionResult.BAD_SWIPE;
			break;
		case MCR :
			cardDetectionResult = CardDetectionResult.MCR;
			break;
		case MAG_HEAD_FAIL :
			cardDetectionResult = CardDetectionResult.MAG_HEAD_FAIL;
			break;
		default :
			return;
		}

		this.handler.handleCheckCardResultMessage(cardDetectionResult, sessionTimeout);

	}

	/**
	 * Return result of PIN entry.
	 *
	 * @param pinResult        PIN entry result
	 * @param data        data returned with the result
	 */
	@Override
	public final void onPinEntryResult(PinEntryStatus pinResult, String data) {

		// Unmapped statuses return early, so handlePinEntryResult is never called with a null
		// event.
		PinEntryEvent pinEntryEvent = null;

		switch (pinResult) {

		case ENTERED :
			pinEntryEvent = PinEntryEvent.ENTERED;
			break;
		case TIMEOUT :
			pinEntryEvent = PinEntryEvent.TIMEOUT;
			break;
		case CANCEL :
			pinEntryEvent = PinEntryEvent.CANCEL;
			break;
		case WRONG_LENGTH :
			pinEntryEvent = PinEntryEvent.WRONG_LENGTH;
			break;
		case BYPASS :
			pinEntryEvent = PinEntryEvent.BYPASS;
			break;
		default :
			return;
		}

		this.handler.handlePinEntryResult(pinEntryEvent, data);

	}

	@Override
	public final void onPinVerifyResult(PinVerifyStatus pinResult, Hashtable decodeData) {

		// Seven verify statuses map by name; any other status returns without telling the handler.
		PinVerifyResult pinVerifyResult = null;

		switch (pinResult) {

		case ENTERED :
			pinVerifyResult = PinVerifyResult.ENTERED;
			break;
		case BYPASS :
			pinVerifyResult = PinVerifyResult.BYPASS;
			break;
		case CANCEL :
			pinVerifyResult = PinVerifyResult.CANCEL;
			break;
		case TIMEOUT :
			pinVerifyResult = PinVerifyResult.TIMEOUT;
			break;
		case KEY_ERROR :
			pinVerifyResult = PinVerifyResult.KEY_ERROR;
			break;
		case WRONG_PIN_LENGTH :
			pinVerifyResult = PinVerifyResult.WRONG_PIN_LENGTH;
			break;
		case INCORRECT_PIN :
			pinVerifyResult = PinVerifyResult.INCORRECT_PIN;
			break;
		default :
			return;
		}

		this.handler.handlePinVerifyResult(pinVerifyResult, decodeData);

	}

	@Override
	public final void onOperationResult(boolean isSuccess) {}

	@Override
	public final void onGbkDecoding(boolean isGBKDecoding, Hashtable decodeData) {}

	@Override
	public final void onPrintResult(PrintStatus getPSResult) {

		// Print statuses map by name onto Payload values; an unlisted status produces no handler
		// call.
		switch (getPSResult) {

		case SUCCESS : {
			this.handler.handlePrintResult(Payload.SUCCESS);
			break;
		}
		case NO_PAPER : {
			this.handler.handlePrintResult(Payload.NO_PAPER);
			break;
		}
		case WRONG_CMD : {
			this.handler.handlePrintResult(Payload.WRONG_CMD);
			break;
		}
		case OVERHEAT : {
			this.handler.handlePrintResult(Payload.OVERHEAT);
			break;
		}
		case PRINTER_ERROR : {
			this.handler.handlePrintResult(Payload.PRINTER_ERROR);
			break;
		}
		}

	}

	@Override
	public final void onApduResponse(String atr) {
		this.handler.handleApduResponse(atr);
	}

	/**
	 * Card transaction result.
	 *
	 * @param transactionResult        transaction result
	 */
	@Override
	public final void onTransactionResult(TransactionStatus transactionResult) {

		// Assigned only by the cases below; the default case returns early, so the handler never
		// sees null.
		TransactionResult result = null;

		switch (transactionResult) {

		case APPROVED :
			result = TransactionResult.APPROVED;
			break;
		case TERMINATED :
			result = TransactionResult.TERMINATED;
			break;
		case DECLINED :
			result = TransactionResult.DECLINED;
			break;
		case CANCEL :
			result = TransactionResult.CANCEL;
			break;
		case CAPK_FAIL :
			result = TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC :
			result = TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED :
			result = TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR :
			result = TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED :
			result = TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA :
			result = TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS :
			result = TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA :
			result = TransactionResult.INVALID_ICC_DATA;
			break;
		// NOT_ACCEPTED is delivered to the handler as DECLINED.
		case NOT_ACCEPTED :
			result = TransactionResult.DECLINED;
			break;
		case CONDITION_NOT_SATISFIED :
			result = TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED :
			result = TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED :
			result = TransactionResult.ICC_CARD_REMOVED;
			break;
		default :
			return;
		}

		// The handler always receives a new, empty table here, because TransactionStatus carries
		// no tag data to fill it.
		this.handler.handleTransactionResult(result, new Hashtable<String, String>());

	}

	@Override
	public final void onConversionResult(boolean isConverted) {}

	@Override
	public final void onEmvCardData(Hashtable decodeData) {
		this.handler.handleEmvCardData(decodeData);
	}

	@Override
	public final void onBatteryLevel(String batteryLevel) {
		this.handler.handleBatteryLevel(batteryLevel);
	}

	@Override
	public final void onCardPresence(boolean isCardPresent, String data) {}

	@Override
	public final void onCommProtocol(com.bbpos.core.CommProtocol commProtocol) {}

	@Override
	public final void onUpdateProgress(double updateProgress) {}

	@Override
	public final void onAudioPlugged() {
		this.handler.handleAudioPlugged();
	}

	@Override
	public final void onAudioUnplugged() {
		this.handler.handleAudioUnplugged();
	}

	/**
	 * Battery level indication.
	 *
	 * @param batteryLevel	battery level
	 */
	@Override
	public final void onBatteryLow(com.bbpos.core.BatteryStatus batteryLevel) {

		// Only LOW and CRITICALLY_LOW produce a call; any other battery status is ignored.
		switch (batteryLevel) {

		case LOW :
			this.handler.handleBatteryLow(BatteryLevel.LOW);
			break;
		case CRITICALLY_LOW :
			this.handler.handleBatteryLow(BatteryLevel.CRITICALLY_LOW);
			break;
		}

	}

	@Override
	public final void onPowerDown() {}

	@Override
	public final void onDukptInitialized(boolean isDukptInitialized) {}

	@Override
	public final void onPowerButtonPressed() {}

	@Override
	public final void onDeviceReset() {}

	@Override
	public final void onError(ErrorCode error, String errorMessage) {

		// Most codes map by name, with these exceptions. CMD_NOT_SUPPORT becomes
		// CMD_NOT_AVAILABLE, WAITING_FOR_DEVICE becomes DEVICE_BUSY and ILLEGAL_STATE becomes
		// FAIL_TO_START_BTV2. FIRMWARE_NOT_SUPPORTED and VOLUME_WARNING_NOT_ACCEPTED produce no
		// call at all.
		switch (error) {

		case CMD_NOT_AVAILABLE :
			this.handler.handleError(CommandError.CMD_NOT_AVAILABLE, errorMessage);
			break;
		case CMD_NOT_SUPPORT :
			this.handler.handleError(CommandError.CMD_NOT_AVAILABLE, errorMessage);
			break;
		case COMM_ERROR :
			this.handler.handleError(CommandError.COMM_ERROR, errorMessage);
			break;
		case COMM_LINK_UNINITIALIZED :
			this.handler.handleError(CommandError.COMM_LINK_UNINITIALIZED, errorMessage);
			break;
		case CRC_ERROR :
			this.handler.handleError(CommandError.CRC_ERROR, errorMessage);
			break;
		case DEVICE_BUSY :
			this.handler.handleError(CommandError.DEVICE_BUSY, errorMessage);
			break;
		case FIRMWARE_NOT_SUPPORTED :
			break;
		case INPUT_INVALID :
			this.handler.handleError(CommandError.INPUT_INVALID, errorMessage);
			break;
		case TIMEOUT :
			this.handler.handleError(CommandError.TIMEOUT, errorMessage);
			break;
		case UNKNOWN :
			this.handler.handleError(CommandError.UNKNOWN, errorMessage);
			break;
		case VOLUME_WARNING_NOT_ACCEPTED :
			break;
		case WAITING_FOR_DEVICE :
			this.handler.handleError(CommandError.DEVICE_BUSY, errorMessage);
			break;
		case INVALID_FUNCTION_IN_CURRENT_MODE :
			this.handler.handleError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, errorMessage);
			break;
		case ILLEGAL_STATE :
			this.handler.handleError(CommandError.FAIL_TO_START_BTV2, errorMessage);
			break;
		case FAIL_TO_START_BTV2 :
			this.handler.handleError(CommandError.FAIL_TO_START_BTV2, errorMessage);
			break;
		case FAIL_TO_START_SERIAL :
			this.handler.handleError(CommandError.FAIL_TO_START_SERIAL, errorMessage);
			break;
		}

	}

	@Override
	public final void onDebugLog(String message) {
		// The message is logged before the handler is called, so it is logged even if the handler
		// throws.
		Logger.log(message);
		this.handler.handleDebugLog(message);
	}

	/**
	 * Returns an empty table, never null, when the hex cannot be converted. Only tags listed in
	 * the chain below get an alias key.
	 */
	protected static Hashtable<String, String> parseTagTable(String hexString) {
		Hashtable<String, String> tagTable = new Hashtable<String, String>();
		List<TlvNode> tlvNodes = null;
		// parseTlv returns null only when its conversion throws. An empty node list skips the loop
		// and also yields an empty table.
		if ((tlvNodes = parseTlv(hexString)) == null) {
			return tagTable;
		}

		// Only top-level nodes enter the table; children of constructed nodes can be reached only
		// through findTlvNode.
		for (int y = 0; y < tlvNodes.size(); y++) {
			TlvNode node = (TlvNode)tlvNodes.get(y);
			// Each node is stored twice, once with tag and value in upper case and once in lower
			// case, so "c4" and "C4" both work. Both entries hold the value as parsed, before any
			// trimming below.
			tagTable.put(node.tag.toUpperCase(Locale.ENGLISH), node.value.toUpperCase(Locale.ENGLISH));
			tagTable.put(node.tag.toLowerCase(Locale.ENGLISH), node.value.toLowerCase(Locale.ENGLISH));

			// Holds the alias key for a recognised tag. Unrecognised tags skip the alias through
			// continue, after their two tag-keyed entries are already stored.
			String value = "";
			if (node.tag.equalsIgnoreCase("C0")) {
				value = "onlineMessageKsn";
			} else if (node.tag.equalsIgnoreCase("C1")) {
				value = "onlinePinKsn";
			} else if (node.tag.equalsIgnoreCase("C2")) {
				value = "encOnlineMessage";
			} else if (node.tag.equalsIgnoreCase("C3")) {
				// C3 gets its alias from what else appears anywhere in the tree: batchKsn if C5
				// exists, otherwise reversalKsn if C6 exists, and no alias if neither does. C5 is
				// checked first, so it decides when both are present.
				if (findTlvNode(tlvNodes, "C5") != null) {
					value = "batchKsn";
				} else if (findTlvNode(tlvNodes, "C6") != null) {
					value = "reversalKsn";
				} else {
					continue;
				}
			} else if (node.tag.equalsIgnoreCase("C4") || node.tag.equalsIgnoreCase("DF03")) {
				value = "maskedPAN";
				// For example, 123456FFFF becomes 123456 before the alias entry is stored. The
				// node itself is changed, so the trimmed value stays in the list, but the
				// tag-keyed entries already hold the untrimmed text.
				while (node.value.endsWith("f") || node.value.endsWith("F")) { // remove all trailing f
					node.value = node.value.substring(0, node.value.length() - 1);
				}
			} else if (node.tag.equalsIgnoreCase("C5")) {
				value = "encBatchMessage";
			} else if (node.tag.equalsIgnoreCase("C6")) {
				value = "encReversalMessage";
			} else if (node.tag.equalsIgnoreCase("C7")) {
				value = "track2EqKsn";
			} else if (node.tag.equalsIgnoreCase("C8")) {
				value = "encTrack2Eq";
			} else if (node.tag.equalsIgnoreCase("C9")) {
				value = "encPAN";
			} else if (node.tag.equalsIgnoreCase("CA")) {
				value = "encTrack2EqRandomNumber";
			} else if (node.tag.equalsIgnoreCase("CB") || node.tag.equalsIgnoreCase("DF41")) {
				value = "finalMessage";
			} else if (node.tag.equalsIgnoreCase("CC")) {
				value = "serviceCode";
				// Only the alias entry gets the shortened value; for example, 2010 is stored under
				// serviceCode as 201.
				node.value = node.value.substring(0, 3); // keep only the first three characters
			} else if (node.tag.equalsIgnoreCase("CD") || node.tag.equalsIgnoreCase("DF0B")) {
				value = "mac";
			} else if (node.tag.equalsIgnoreCase("CE")) {
				value = "macKsn";
			} else if (node.tag.equalsIgnoreCase("DF8203")) {
				value = "encWorkingKey";
			} else if (node.tag.equalsIgnoreCase("DF8204")) {
				value = "accountSelected";
			} else {
				continue;
			}
			// Hashtable.put replaces any earlier value under the same alias, so for paired tags
			// such as CB and DF41 the last one parsed wins.
			tagTable.put(value, node.value);
		}
		return tagTable;
	}

	/**
	 * Returns null only if the hex conversion throws. parseTlvNodes catches its own exceptions, so
	 * malformed TLV alone gives a short list, not null.
	 */
	protected static List<TlvNode> parseTlv(String hexString) {
		try {
			return parseTlvNodes(HexCodec.toBytes(hexString));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads tag-length-value items until the data ends. Any exception, such as reading past the
	 * end of a truncated item, stops parsing and returns the nodes completed so far.
	 */
	private static List<TlvNode> parseTlvNodes(byte[] data) {
		List<TlvNode> nodes = new ArrayList<TlvNode>();
		try {
			int y = 0;
			while (y < data.length) {
				boolean constructed = false;
				byte[] bytes = null;
				byte[] lengthBytes = null;
				byte[] value = null;

				// Bit 0x20 of the first tag byte marks a constructed item, whose value is itself
				// TLV; 0x70 has this bit set, 0x5A does not.
				if ((data[y] & (byte)0x20) == (byte)0x20) {
					constructed = true;
				}

				// If the low five bits are all set, the tag continues into later bytes, and each
				// later byte with bit 0x80 set means another byte follows. For 9F 02, 0x9F & 0x1F
				// is 0x1F and 0x02 lacks 0x80, so count ends at 2 and the tag is "9F02".
				if ((data[y] & (byte)0x1F) == (byte)0x1F) {
					int count = 1;
					while ((data[y + count] & (byte)0x80) == (byte)0x80) {
						count++;
					}
					count++;
					bytes = new byte[count];
					System.arraycopy(data, y, bytes, 0, bytes.length);
					y += bytes.length;
				} else {
					bytes = new byte[1];
					bytes[0] = data[y];
					y++;
					// a zero tag byte ends parsing
					if (bytes[0] == 0) {
						break;
					}
				}

				if ((data[y] & (byte)0x80) == (byte)0x80) { // if the next byte starts with 1
					int numberOfLengthBytes = (data[y] & (byte)0x7F) + 1; // AND with 0x7F to get subsequent byte length
					// For 81 90, numberOfLengthBytes is 2: the 0x81 prefix plus one length byte,
					// and both are copied so decodeTlvLength can read the prefix.
					lengthBytes = new byte[numberOfLengthBytes];
					System.arraycopy(data, y, lengthBytes, 0, lengthBytes.length);
					y += lengthBytes.length;
				} else {
					lengthBytes = new byte[1];
					lengthBytes[0] = data[y];
					y++;
				}

				// If fewer bytes remain than the decoded length, arraycopy throws and the outer
				// catch ends parsing, leaving this item out.
				value = new byte[decodeTlvLength(lengthBytes)];
				System.arraycopy(data, y, value, 0, value.length);
				y += value.length;

				TlvNode node = new TlvNode();
				node.tag = HexCodec.toHex(bytes);
				HexCodec.toHex(lengthBytes);
				node.value = HexCodec.toHex(value);
				node.constructed = constructed;
				if (constructed) {
					// The value bytes are parsed again as TLV, so nesting can go as deep as the
					// data does. Primitive nodes never have children assigned here.
					node.children = parseTlvNodes(value);
				}
				nodes.add(node);
			}
		} catch (Exception e) {}
		return nodes;
	}

	private static int decodeTlvLength(byte[] data) {
		// Long form: the low seven bits give how many length bytes follow, read big-endian. 81 90
		// gives 0x90, which is 144, and 82 01 00 gives 256.
		if ((data[0] & (byte)0x80) == (byte)0x80) {
			int number = data[0] & (byte)0x7F;
			int y = 0;
			for (int x = 1; x < number + 1; x++) {
				y = (y << 8) | (data[x]&0xFF);
			}
			return y;
		}
		else {
			// Short form: a single byte gives lengths 0 to 127; for example, 06 gives 6.
			return data[0] & 0xFF;
		}
	}

	/**
	 * Searches depth-first in list order, matching tags case-insensitively and testing each node
	 * before its children. Returns the first match, or null if none matches.
	 */
	protected static TlvNode findTlvNode(List<TlvNode> tlvNodes, String tag) {
		for (int y = 0; y < tlvNodes.size(); y++) {
			TlvNode node = (TlvNode)tlvNodes.get(y);
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			} else if (node.constructed) {
				// Only constructed nodes are searched into, since parseTlvNodes assigns children
				// only to those.
				TlvNode searchNode = findTlvNode(node.children, tag);
				if (searchNode != null) {
					return searchNode;
				}
			}
		}
		return null;
	}

}
