/*
 * Adapts callbacks from the listener interface into calls on one DeviceController, which is
 * supplied at construction. Each callback either forwards its arguments as received or first
 * translates a listener enum into a matching enum of this package or the comm package. That
 * translation is done by an inline switch or by EnumMapper. A null enum becomes null, and a
 * constant without a case also leaves null, so the controller must accept null values. Several
 * listener constants collapse onto one target constant. Only onConnected skips the stored
 * controller and goes through DeviceController.activeDevice.
 */
package com.bbpos.device;

import com.bbpos.bluetooth.BatteryLevel;
import com.bbpos.bluetooth.CardEntryMode;
import com.bbpos.bluetooth.CardReadStatus;
import com.bbpos.bluetooth.CommandError;
import com.bbpos.bluetooth.ControllerListener;
import com.bbpos.bluetooth.DisplayMessage;
import com.bbpos.bluetooth.InputEvent;
import com.bbpos.bluetooth.PinEntryResult;
import com.bbpos.bluetooth.PinEntryStatus;
import com.bbpos.bluetooth.PrinterStatus;
import com.bbpos.bluetooth.ReturnCode;
import com.bbpos.bluetooth.TransactionOutcome;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Forwards listener callbacks to the device controller, converting the
 * listener's enum values into this package's types.
 */
final class DeviceListenerBridge implements ControllerListener {
	/**
	 * Target for every forwarded call except onConnected; assigned only in the constructor.
	 */
	private DeviceController terminal;
	
	/**
	 * Stores the controller without checking it, so a null controller fails with
	 * NullPointerException on the first forwarded callback.
	 */
	protected DeviceListenerBridge(DeviceController terminal) {
		super();
		this.terminal = terminal;
	}
	
	@Override
	public final void onCardEntryMode(CardEntryMode cardEntryMode) {
		// Translates by identical constant name into this package's CardEntryMode; null in gives
		// null out.
		com.bbpos.device.CardEntryMode z_cardEntryMode = null;
		if (cardEntryMode == null) {
			z_cardEntryMode = null;
		}
		else {
			// A constant without a case here leaves the value null instead of throwing.
			switch (cardEntryMode) {
				case SWIPE_OR_INSERT:
					z_cardEntryMode = com.bbpos.device.CardEntryMode.SWIPE_OR_INSERT;
					break;
				case SWIPE:
					z_cardEntryMode = com.bbpos.device.CardEntryMode.SWIPE;
					break;
				case INSERT:
					z_cardEntryMode = com.bbpos.device.CardEntryMode.INSERT;
					break;
				case TAP:
					z_cardEntryMode = com.bbpos.device.CardEntryMode.TAP;
					break;
			}
		}
		// The controller is called every time, even when the mode is null.
		terminal.notifyCardMode(z_cardEntryMode);
	}

	@Override
	public final void onDisconnected() {
		terminal.notifyDisconnected();
	}

	@Override
	public final void onSerialReset() {
		// Routed to resetSerialState rather than to a notify method.
		terminal.resetSerialState();
	}

	@Override
	public final void onCardRead(CardReadStatus cardReadStatus, Hashtable hashtable) {
		// Status conversion is left to EnumMapper.toCardResult, and the same table reference goes
		// to notifyTypeTable.
		com.bbpos.device.CardResult z_cardResult = EnumMapper.toCardResult(cardReadStatus);
		terminal.notifyTypeTable(z_cardResult, hashtable);
	}
	
	@Override
	public final void onEnabled(boolean bTimeout) {
		terminal.notifyEnabled(bTimeout);
	}

	@Override
	public final void onDataTable(Hashtable decodeData){
		terminal.notifyDataTable(decodeData);
	}

	@Override
	public final void onTransactionOutcome(TransactionOutcome transactionOutcome){
		// The sixteen listed outcomes map one-to-one by name onto the comm package's
		// TransactionResult. A null outcome, or one with no case, reaches notifyOption as null.
		com.bbpos.comm.TransactionResult result = null;
		if (transactionOutcome == null) {
			result = null;
		} else {
			switch (transactionOutcome) {
				case APPROVED:
					result = com.bbpos.comm.TransactionResult.APPROVED;
					break;
				case TERMINATED:
					result = com.bbpos.comm.TransactionResult.TERMINATED;
					break;
				case DECLINED:
					result = com.bbpos.comm.TransactionResult.DECLINED;
					break;
				case CANCEL:
					result = com.bbpos.comm.TransactionResult.CANCEL;
					break;
				case CAPK_FAIL:
					result = com.bbpos.comm.TransactionResult.CAPK_FAIL;
					break;
				case NOT_ICC:
					result = com.bbpos.comm.TransactionResult.NOT_ICC;
					break;
				case SELECT_APP_FAIL:
					result = com.bbpos.comm.TransactionResult.SELECT_APP_FAIL;
					break;
				case DEVICE_ERROR:
					result = com.bbpos.comm.TransactionResult.DEVICE_ERROR;
					break;
				case APPLICATION_BLOCKED:
					result = com.bbpos.comm.TransactionResult.APPLICATION_BLOCKED;
					break;
				case ICC_CARD_REMOVED:
					result = com.bbpos.comm.TransactionResult.ICC_CARD_REMOVED;
					break;
				case CARD_BLOCKED:
					result = com.bbpos.comm.TransactionResult.CARD_BLOCKED;
					break;
				case CARD_NOT_SUPPORTED:
					result = com.bbpos.comm.TransactionResult.CARD_NOT_SUPPORTED;
					break;
				case CONDITION_NOT_SATISFIED:
					result = com.bbpos.comm.TransactionResult.CONDITION_NOT_SATISFIED;
					break;
				case INVALID_ICC_DATA:
					result = com.bbpos.comm.TransactionResult.INVALID_ICC_DATA;
					break;
				case MISSING_MANDATORY_DATA:
					result = com.bbpos.comm.TransactionResult.MISSING_MANDATORY_DATA;
					break;
				case NO_EMV_APPS:
					result = com.bbpos.comm.TransactionResult.NO_EMV_APPS;
					break;
			}
		}
		terminal.notifyOption(result);
	}

	@Override
	public final void onText(String result){
		terminal.notifyText(result);
	}

	@Override
	public final void onOutput(String result){
		terminal.notifyOutput(result);
	}

	@Override
	public final void onFlag(boolean result){
		terminal.notifyFlag(result);
	}

	@Override
	public final void onPinEntryResult(PinEntryResult pinEntryResult, Hashtable pinData) {
		// PIN results keep their names, except that BYPASS_2 folds into BYPASS. pinData is passed
		// beside the result to notifyKindMap.
		com.bbpos.device.PinEntryResult result = null;
		if (pinEntryResult == null) {
			result = null;
		} else {
			switch (pinEntryResult) {
				case ENTERED:
					result = com.bbpos.device.PinEntryResult.ENTERED;
					break;
				case BYPASS:
					result = com.bbpos.device.PinEntryResult.BYPASS;
					break;
				case CANCEL:
					result = com.bbpos.device.PinEntryResult.CANCEL;
					break;
				case TIMEOUT:
					result = com.bbpos.device.PinEntryResult.TIMEOUT;
					break;
				case KEY_ERROR:
					result = com.bbpos.device.PinEntryResult.KEY_ERROR;
					break;
				// For example, BYPASS_2 arrives at notifyKindMap as BYPASS, so the controller
				// cannot tell the two bypass constants apart from the result.
				case BYPASS_2:
					result = com.bbpos.device.PinEntryResult.BYPASS;
					break;
				case WRONG_PIN_LENGTH:
					result = com.bbpos.device.PinEntryResult.WRONG_PIN_LENGTH;
					break;
				case INCORRECT_PIN:
					result = com.bbpos.device.PinEntryResult.INCORRECT_PIN;
					break;
			}
		}
		terminal.notifyKindMap(result, pinData);
	}

	@Override
	public final void onPrinterStatus(PrinterStatus status) {
		// The five printer statuses map one-to-one onto the comm package's PrinterResult and are
		// delivered through notifyEvent.
		com.bbpos.comm.PrinterResult result = null;
		if (status == null) {
			result = null;
		} else {
			switch (status){
				case SUCCESS:
					result = com.bbpos.comm.PrinterResult.SUCCESS;
					break;
				case NO_PAPER:
					result = com.bbpos.comm.PrinterResult.NO_PAPER;
					break;
				case WRONG_CMD:
					result = com.bbpos.comm.PrinterResult.WRONG_CMD;
					break;
				case OVERHEAT:
					result = com.bbpos.comm.PrinterResult.OVERHEAT;
					break;
				case PRINTER_ERROR:
					result = com.bbpos.comm.PrinterResult.PRINTER_ERROR;
					break;
			}
		}
		terminal.notifyEvent(result);
	}

	@Override
	public final void onTable(Hashtable decodeData){
		terminal.notifyTable(decodeData);
	}

	@Override
	public final void onReturnCode(ReturnCode returnCode){
		// Both onReturnCode overloads convert through EnumMapper.toStatusCode, whose result type
		// is the listener package's ReturnCode. This one-argument form goes to notifyCode.
		com.bbpos.bluetooth.ReturnCode result = EnumMapper.toStatusCode(returnCode);
		terminal.notifyCode(result);
	}

	@Override
	public final void onReturnCode(ReturnCode returnCode, String errorMessage){
		// Same conversion as the overload above; the message is added through notifyCodeText.
		com.bbpos.bluetooth.ReturnCode result = EnumMapper.toStatusCode(returnCode);
		terminal.notifyCodeText(result, errorMessage);
	}

	@Override
	public final void onMode(boolean result){
		terminal.notifyMode(result);
	}
	
	@Override
	public final void onState(boolean result){
		terminal.notifyState(result);
	}
	
	@Override
	public final void onPinEntryStatus(PinEntryStatus status, String output){
		// PIN entry status becomes the comm package's AmountEntryResult, not a PIN type. Its five
		// constants keep their names, and output is forwarded beside it to notifyKindText.
		com.bbpos.comm.AmountEntryResult result = null;
		if (status == null) {
			result = null;
		} else {
			switch (status) {
				case ENTERED:
					result = com.bbpos.comm.AmountEntryResult.ENTERED;
					break;
				case TIMEOUT:
					result = com.bbpos.comm.AmountEntryResult.TIMEOUT;
					break;
				case CANCEL:
					result = com.bbpos.comm.AmountEntryResult.CANCEL;
					break;
				case WRONG_LENGTH:
					result = com.bbpos.comm.AmountEntryResult.WRONG_LENGTH;
					break;
				case BYPASS:
					result = com.bbpos.comm.AmountEntryResult.BYPASS;
					break;
			}
		}
		terminal.notifyKindText(result, output);
	}
	
	@Override
	public final void onFlagText(boolean bool1, String value){
		terminal.notifyFlagText(bool1, value);
	}
	
	@Override
	public final void onFlagMessage(boolean bool1, String name){
		terminal.notifyFlagMessage(bool1, name);
	}

	@Override
	public final void onError(String error){
		terminal.notifyError(error);
	}

	@Override
	public final void onCardRead(CardReadStatus cardReadStatus, String maskedCardNumber){
		// Same status conversion as the table overload, but the masked number string goes to
		// notifyTypeText instead.
		com.bbpos.device.CardResult z_cardResult = EnumMapper.toCardResult(cardReadStatus);
		terminal.notifyTypeText(z_cardResult, maskedCardNumber);
	}
	
	@Override
	public final void onFlagMap(boolean bool1, Hashtable table1){
		terminal.notifyFlagMap(bool1, table1);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public final void onList(ArrayList list){
		// The list is forwarded with a fixed false flag, so this path never reports true to
		// notifyListFlag.
		terminal.notifyListFlag(list, false);
	}

	@Override
	public final void onCleared(){
		terminal.notifyCleared();
	}

	@Override
	public final void onInputEvent(InputEvent inputEvent){
		// Only PHONE and KEYPAD are mapped; null or any other constant reaches notifyResult as
		// null.
		com.bbpos.comm.InputMethod result = null;
		if (inputEvent == null) {
			result = null;
		} else {
			switch (inputEvent) {
				case PHONE:
					result = com.bbpos.comm.InputMethod.PHONE;
					break;
				case KEYPAD:
					result = com.bbpos.comm.InputMethod.KEYPAD;
					break;
			}
		}
		terminal.notifyResult(result);
	}

	@Override
	public final void onConnected(){
		// Goes through the static DeviceController.activeDevice instead of terminal. The notice,
		// always with true, reaches whichever controller that field holds when the callback runs.
		DeviceController.activeDevice.notifyConnected(true);
	}

	@Override
	public final void onStringValue(String info){
		terminal.notifyStringValue(info);
	}

	@Override
	public final void onFinished(){
		terminal.notifyFinished();
	}
	
	@Override
	public final void onDisplayMessage(DisplayMessage displayMessage) {
		// Display messages map by identical name onto this package's AuthenticationInfo across 35
		// cases with no renames. A null message, or a constant without a case, reaches notifyInfo
		// as null.
		com.bbpos.device.AuthenticationInfo result = null;
		if (displayMessage == null) {
			result = null;
		} else {
			switch (displayMessage) {
				case AMOUNT_OK_OR_NOT:
					result = com.bbpos.device.AuthenticationInfo.AMOUNT_OK_OR_NOT;
					break;
				case APPROVED:
					result = com.bbpos.device.AuthenticationInfo.APPROVED;
					break;
				case CALL_YOUR_BANK:
					result = com.bbpos.device.AuthenticationInfo.CALL_YOUR_BANK;
					break;
				case CANCEL_OR_ENTER:
					result = com.bbpos.device.AuthenticationInfo.CANCEL_OR_ENTER;
					break;
				case CARD_ERROR:
					result = com.bbpos.device.AuthenticationInfo.CARD_ERROR;
					break;
				case DECLINED:
					result = com.bbpos.device.AuthenticationInfo.DECLINED;
					break;
				case ENTER_PIN:
					result = com.bbpos.device.AuthenticationInfo.ENTER_PIN;
					break;
				case INCORRECT_PIN:
					result = com.bbpos.device.AuthenticationInfo.INCORRECT_PIN;
					break;
				case INSERT_CARD:
					result = com.bbpos.device.AuthenticationInfo.INSERT_CARD;
					break;
				case NOT_ACCEPTED:
					result = com.bbpos.device.AuthenticationInfo.NOT_ACCEPTED;
					break;
				case PIN_OK:
					result = com.bbpos.device.AuthenticationInfo.PIN_OK;
					break;
				case PLEASE_WAIT:
					result = com.bbpos.device.AuthenticationInfo.PLEASE_WAIT;
					break;
				case PROCESSING_ERROR:
					result = com.bbpos.device.AuthenticationInfo.PROCESSING_ERROR;
					break;
				case REMOVE_CARD:
					result = com.bbpos.device.AuthenticationInfo.REMOVE_CARD;
					break;
				case USE_CHIP_READER:
					result = com.bbpos.device.AuthenticationInfo.USE_CHIP_READER;
					break;
				case USE_MAG_STRIPE:
					result = com.bbpos.device.AuthenticationInfo.USE_MAG_STRIPE;
					break;
				case TRY_AGAIN:
					result = com.bbpos.device.AuthenticationInfo.TRY_AGAIN;
					break;
				case REFER_TO_YOUR_PAYMENT_DEVICE:
					result = com.bbpos.device.AuthenticationInfo.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case TRANSACTION_TERMINATED:
					result = com.bbpos.device.AuthenticationInfo.TRANSACTION_TERMINATED;
					break;
				case TRY_ANOTHER_INTERFACE:
					result = com.bbpos.device.AuthenticationInfo.TRY_ANOTHER_INTERFACE;
					break;
				case ONLINE_REQUIRED:
					result = com.bbpos.device.AuthenticationInfo.ONLINE_REQUIRED;
					break;
				case PROCESSING:
					result = com.bbpos.device.AuthenticationInfo.PROCESSING;
					break;
				case WELCOME:
					result = com.bbpos.device.AuthenticationInfo.WELCOME;
					break;
				case PRESENT_ONLY_ONE_CARD:
					result = com.bbpos.device.AuthenticationInfo.PRESENT_ONLY_ONE_CARD;
					break;
				case CAPK_LOADING_FAILED:
					result = com.bbpos.device.AuthenticationInfo.CAPK_LOADING_FAILED;
					break;
				case LAST_PIN_TRY:
					result = com.bbpos.device.AuthenticationInfo.LAST_PIN_TRY;
					break;
				case SELECT_ACCOUNT:
					result = com.bbpos.device.AuthenticationInfo.SELECT_ACCOUNT;
					break;
				case ENTER_AMOUNT:
					result = com.bbpos.device.AuthenticationInfo.ENTER_AMOUNT;
					break;
				case INSERT_OR_TAP_CARD:
					result = com.bbpos.device.AuthenticationInfo.INSERT_OR_TAP_CARD;
					break;
				case APPROVED_PLEASE_SIGN:
					result = com.bbpos.device.AuthenticationInfo.APPROVED_PLEASE_SIGN;
					break;
				case TAP_CARD_AGAIN:
					result = com.bbpos.device.AuthenticationInfo.TAP_CARD_AGAIN;
					break;
				case AUTHORISING:
					result = com.bbpos.device.AuthenticationInfo.AUTHORISING;
					break;
				case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
					result = com.bbpos.device.AuthenticationInfo.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
					break;
				case INSERT_OR_SWIPE_CARD:
					result = com.bbpos.device.AuthenticationInfo.INSERT_OR_SWIPE_CARD;
					break;
				case MULTIPLE_CARDS_DETECTED:
					result = com.bbpos.device.AuthenticationInfo.MULTIPLE_CARDS_DETECTED;
					break;
			}
		}
		// Called once per message, including the null case.
		terminal.notifyInfo(result);
	}
	
	@Override
	public final void onPaused(){
		terminal.notifyPaused();
	}
	
	@Override
	public final void onComplete() {
		terminal.notifyComplete();
	}
	
	@Override
	public final void onMessage(String hint) {
		terminal.notifyMessage(hint);
	}
	
	@Override
	public final void onIntBool(int signatureType, boolean signatureRequired){
		// Both values pass through in the same order, with no range check on the integer.
		terminal.notifyIntBool(signatureType, signatureRequired);
	}
	
	@Override
	public final void onStopped() {
		terminal.notifyStopped();
	}
	
	@Override
	public final void onAborted() {
		terminal.notifyAborted();
	}
	
	@Override
	public final void onBatteryLevel(BatteryLevel batteryLevel) {
		// Only LOW and CRITICALLY_LOW are mapped, so any other level reaches notifyData as null,
		// as null input does.
		com.bbpos.device.BatteryLevel result = null;
		if (batteryLevel == null) {
			result = null;
		} else {
			switch (batteryLevel) {
				case LOW:
					result = com.bbpos.device.BatteryLevel.LOW;
					break;
				case CRITICALLY_LOW:
					result = com.bbpos.device.BatteryLevel.CRITICALLY_LOW;
					break;
			}
		}
		terminal.notifyData(result);
	}
	
	@Override
	public final void onFinishedAll() {
		terminal.notifyFinishedAll();
	}
	
	@Override
	public final void onCommandError(CommandError errorType, String errorMessage) {
		// Command errors collapse onto fewer targets. INPUT_INVALID_2 through INPUT_INVALID_5
		// become INPUT_INVALID, and ILLEGAL_STATE_2 becomes ILLEGAL_STATE. All other listed
		// constants keep their names.
		com.bbpos.device.CommandErrorResult result = null;
		if (errorType == null) {
			result = null;
		} else {
			switch (errorType) {
				case UNKNOWN:
					result = com.bbpos.device.CommandErrorResult.UNKNOWN;
					break;
				case CMD_NOT_AVAILABLE:
					result = com.bbpos.device.CommandErrorResult.CMD_NOT_AVAILABLE;
					break;
				case TIMEOUT:
					result = com.bbpos.device.CommandErrorResult.TIMEOUT;
					break;
				case DEVICE_BUSY:
					result = com.bbpos.device.CommandErrorResult.DEVICE_BUSY;
					break;
				case INPUT_INVALID:
					result = com.bbpos.device.CommandErrorResult.INPUT_INVALID;
					break;
				// For example, INPUT_INVALID_3 reaches notifyErrorCode as INPUT_INVALID, with
				// errorMessage forwarded unchanged beside it.
				case INPUT_INVALID_2:
					result = com.bbpos.device.CommandErrorResult.INPUT_INVALID;
					break;
				case INPUT_INVALID_3:
					result = com.bbpos.device.CommandErrorResult.INPUT_INVALID;
					break;
				case INPUT_INVALID_4:
					result = com.bbpos.device.CommandErrorResult.INPUT_INVALID;
					break;
				case INPUT_INVALID_5:
					result = com.bbpos.device.CommandErrorResult.INPUT_INVALID;
					break;
				case CRC_ERROR:
					result = com.bbpos.device.CommandErrorResult.CRC_ERROR;
					break;
				case COMM_ERROR:
					result = com.bbpos.device.CommandErrorResult.COMM_ERROR;
					break;
				case FAIL_TO_START_BTV2:
					result = com.bbpos.device.CommandErrorResult.FAIL_TO_START_BTV2;
					break;
				case FAIL_TO_START_BTV4:
					result = com.bbpos.device.CommandErrorResult.FAIL_TO_START_BTV4;
					break;
				case FAIL_TO_START_AUDIO:
					result = com.bbpos.device.CommandErrorResult.FAIL_TO_START_AUDIO;
					break;
				case INVALID_FUNCTION_IN_CURRENT_MODE:
					result = com.bbpos.device.CommandErrorResult.INVALID_FUNCTION_IN_CURRENT_MODE;
					break;
				case COMM_LINK_UNINITIALIZED:
					result = com.bbpos.device.CommandErrorResult.COMM_LINK_UNINITIALIZED;
					break;
				case ILLEGAL_STATE:
					result = com.bbpos.device.CommandErrorResult.ILLEGAL_STATE;
					break;
				// The second illegal-state constant shares the target ILLEGAL_STATE.
				case ILLEGAL_STATE_2:
					result = com.bbpos.device.CommandErrorResult.ILLEGAL_STATE;
					break;
				case BTV4_NOT_SUPPORTED:
					result = com.bbpos.device.CommandErrorResult.BTV4_NOT_SUPPORTED;
					break;
				case FAIL_TO_START_SERIAL:
					result = com.bbpos.device.CommandErrorResult.FAIL_TO_START_SERIAL;
					break;
			}
		}
		// The message is forwarded even when result is null, so unmapped or null error types still
		// deliver their text.
		terminal.notifyErrorCode(result, errorMessage);
	}

	@Override
	public final void onHint(String deviceInfo){
		// Forwards to notifyHint, the same method name BluetoothReceiver calls on its scanner's
		// controller with each found device's name.
		terminal.notifyHint(deviceInfo);
	}
}
