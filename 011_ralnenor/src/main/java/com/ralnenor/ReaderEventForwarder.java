/*
 * Receives callbacks from a card reader through the ReaderListener interface and passes them on to
 * a single PaymentController. Most callbacks forward directly, but enum values from
 * ReaderController are first translated into the matching ReaderTypes enums, and card records and
 * messages go through DataConverter before the controller sees them. Several callbacks have empty
 * bodies and drop their event entirely. State is shared with PaymentController through its static
 * fields aborting, activeTransaction and progress. The instance field finished marks that the
 * reader signalled the end of its work.
 */
package com.ralnenor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.ralnenor.ReaderController.AudioError;
import com.ralnenor.ReaderController.BatteryLevel;
import com.ralnenor.ReaderController.CardDetectResult;
import com.ralnenor.ReaderController.CommandError;
import com.ralnenor.ReaderController.ConnectionState;
import com.ralnenor.ReaderController.ReaderListener;
import com.ralnenor.ReaderController.ReaderMessage;
import com.ralnenor.ReaderController.ReaderNotice;
import com.ralnenor.ReaderController.ReaderPrompt;
import com.ralnenor.ReaderController.ReaderSignal;
import com.ralnenor.ReaderController.StatusCode;
import com.ralnenor.ReaderController.TransactionResult;
import com.ralnenor.ReaderController.TransactionStep;
import com.ralnenor.ReaderTypes.CardDetectType;
import com.ralnenor.ReaderTypes.DisplayText;
import com.ralnenor.ReaderTypes.Error;
import com.ralnenor.ReaderTypes.TransactionStatus;
import com.ralnenor.ReaderTypes.audio;
import com.ralnenor.ReaderTypes.battery;

/**
 * Each instance is tied to one controller for its whole life, and every callback is final, so the
 * translations below cannot be changed by subclassing.
 */
final class ReaderEventForwarder implements ReaderListener {
    /**
     * Set to true by onFinish, onStopped and onTerminated, and never set back to false anywhere in
     * this class, so once any of those arrives it stays true for this instance.
     */
    protected boolean finished = false;
    private PaymentController controller;

    static {
        ReaderListener.class.getName();
    }
    
    /**
     * The controller is stored without a null check; a null controller makes the first forwarding
     * callback throw NullPointerException rather than failing here.
     */
    protected ReaderEventForwarder(PaymentController controller) {
        super();
        this.controller = controller;
    }
    
    
    @Override
    public final void onIdle() {

    }

    
    @Override
    public final void onOpen() {

    }

    
    @Override
    public final void onClose() {

    }

    
    @Override
    public final void onPoll() {

    }

    
    @Override
    public final void onDetach() {

    }

    
    @Override
    public final void onAttach() {

    }

    
    @Override
    public final void onStandby() {

    }

    
    @Override
    public final void onFinish() {
        finished = true;
    }

    
    @Override
    public final void onDisconnect() {
        // Teardown order: clear the static abort flag and active transaction, reset the session,
        // then close the reader. The USB failure cases in onCommandError repeat this same
        // sequence.
        PaymentController.aborting = false;
        PaymentController.activeTransaction = null;
        controller.resetSession();
        controller.closeReader();
    }

    
    @Override
    public final void onMessage(ReaderMessage readerMessage) {
        // The reader's message type is converted to the controller's form first, so the controller
        // never handles ReaderMessage directly.
        controller.handleMessage(DataConverter.convert(readerMessage));
    }

    
    @Override
    public final void onPrepare() {

    }

    
    @Override
    public final void onStart() {
        controller.startTransaction();
    }

    
    @Override
    public final void onEnd() {
        controller.endTransaction();
    }

    
    @Override
    public final void onCardRemoved() {
        controller.cardRemoved();
    }

    
    @Override
    public final void onRetry() {
        controller.retry();
    }

    
    /**
     * The integer progress count is discarded; progress reaches the controller only through
     * onDouble.
     */
    @Override
    public final void onProgress(int n) {

    }


    @Override
    public final void onDisplayText(ReaderPrompt readerPrompt) {
        // Each prompt maps to the DisplayText constant of the same name. A null prompt throws
        // NullPointerException at the switch, and any prompt not listed falls to default and shows
        // nothing.
        switch (readerPrompt) {
            case AMOUNT:
                controller.showDisplayText(DisplayText.AMOUNT);
                return;
            case AMOUNT_OK_OR_NOT:
                controller.showDisplayText(DisplayText.AMOUNT_OK_OR_NOT);
                return;
            case APPROVED:
                controller.showDisplayText(DisplayText.APPROVED);
                return;
            case CALL_YOUR_BANK:
                controller.showDisplayText(DisplayText.CALL_YOUR_BANK);
                return;
            case CANCEL_OR_ENTER:
                controller.showDisplayText(DisplayText.CANCEL_OR_ENTER);
                return;
            case CARD_ERROR:
                controller.showDisplayText(DisplayText.CARD_ERROR);
                return;
            case DECLINED:
                controller.showDisplayText(DisplayText.DECLINED);
                return;
            case ENTER_AMOUNT:
                controller.showDisplayText(DisplayText.ENTER_AMOUNT);
                return;
            case ENTER_PIN:
                controller.showDisplayText(DisplayText.ENTER_PIN);
                return;
            case INCORRECT_PIN:
                controller.showDisplayText(DisplayText.INCORRECT_PIN);
                return;
            case INSERT_CARD:
                controller.showDisplayText(DisplayText.INSERT_CARD);
                return;
            case NOT_ACCEPTED:
                controller.showDisplayText(DisplayText.NOT_ACCEPTED);
                return;
            case PIN_OK:
                controller.showDisplayText(DisplayText.PIN_OK);
                return;
            case PLEASE_WAIT:
                controller.showDisplayText(DisplayText.PLEASE_WAIT);
                return;
            case PROCESSING_ERROR:
                controller.showDisplayText(DisplayText.PROCESSING_ERROR);
                return;
            case REMOVE_CARD:
                controller.showDisplayText(DisplayText.REMOVE_CARD);
                return;
            case USE_CHIP_READER:
                controller.showDisplayText(DisplayText.USE_CHIP_READER);
                return;
            case USE_MAG_STRIPE:
                controller.showDisplayText(DisplayText.USE_MAG_STRIPE);
                return;
            case TRY_AGAIN:
                controller.showDisplayText(DisplayText.TRY_AGAIN);
                return;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                controller.showDisplayText(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
                return;
            case TRANSACTION_TERMINATED:
                controller.showDisplayText(DisplayText.TRANSACTION_TERMINATED);
                return;
            case TRY_ANOTHER_INTERFACE:
                controller.showDisplayText(DisplayText.TRY_ANOTHER_INTERFACE);
                return;
            case ONLINE_REQUIRED:
                controller.showDisplayText(DisplayText.ONLINE_REQUIRED);
                return;
            case PROCESSING:
                controller.showDisplayText(DisplayText.PROCESSING);
                return;
            case WELCOME:
                controller.showDisplayText(DisplayText.WELCOME);
                return;
            case PRESENT_ONLY_ONE_CARD:
                controller.showDisplayText(DisplayText.PRESENT_ONLY_ONE_CARD);
                return;
            case CAPK_LOADING_FAILED:
                controller.showDisplayText(DisplayText.CAPK_LOADING_FAILED);
                return;
            case LAST_PIN_TRY:
                controller.showDisplayText(DisplayText.LAST_PIN_TRY);
                return;
            case INSERT_OR_TAP_CARD:
                controller.showDisplayText(DisplayText.INSERT_OR_TAP_CARD);
                return;
            case SELECT_ACCOUNT:
                controller.showDisplayText(DisplayText.SELECT_ACCOUNT);
                return;
            case APPROVED_PLEASE_SIGN:
                controller.showDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
                return;
            case TAP_CARD_AGAIN:
                controller.showDisplayText(DisplayText.TAP_CARD_AGAIN);
                return;
            case AUTHORISING:
                controller.showDisplayText(DisplayText.AUTHORISING);
                return;
            case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
                controller.showDisplayText(DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                return;
            case INSERT_OR_SWIPE_CARD:
                controller.showDisplayText(DisplayText.INSERT_OR_SWIPE_CARD);
                return;
            case MULTIPLE_CARDS_DETECTED:
                controller.showDisplayText(DisplayText.MULTIPLE_CARDS_DETECTED);
                // Uses break instead of return, but the switch ends the method either way, so the
                // effect matches the other cases.
                break;
            default:
                break;
        }
    }

    
    @Override
    public final void onSignal(ReaderSignal readerSignal) {
        // The signal value is ignored; every signal triggers the same controller call.
        controller.signal();
    }

    
    @Override
    public final void onPinRequest() {
        controller.requestPin();
    }

    
    @Override
    public final void onMessageText(String s) {
        controller.showMessage(s);
    }

    
    @Override
    public final void onFlag(int n, boolean b) {

    }

    
    @Override
    public final void onOptions(List<String> list) {
        // The cast requires the reader to supply an ArrayList; any other List implementation
        // throws ClassCastException here before the controller is called.
        controller.showOptions((ArrayList<String>)list);
    }

    
    @Override
    public final void onClear() {
        controller.clearScreen();
    }

    
    @Override
    public final void onSoftReset() {
        controller.softReset();
    }

    
    @Override
    public final void onText(String s) {
        controller.text(s);
    }

    
    @Override
    public final void onTags(Hashtable<String, String> hashtable) {

    }

    
    @Override
    public final void onEnabled(boolean b) {

    }

    
    @Override
    public final void onApdu(boolean b, Hashtable<String, String> hashtable) {
        // Reads the "apdu" and "apduLength" entries. If "apduLength" is missing, Hashtable.get
        // returns null and Integer.parseInt throws NumberFormatException; a value such as "12" is
        // passed on as the int 12.
        controller.handleApdu(b, hashtable.get("apdu"), Integer.parseInt(hashtable.get("apduLength")));
    }

    
    @Override
    public final void onStatusText(String s) {
        controller.setStatusText(s);
    }

    
    @Override
    public final void onPower(boolean b) {
        controller.setPower(b);
    }

    
    @Override
    public final void onCard(CardRecord cardRecord) {
        controller.handleCard(DataConverter.convert(cardRecord));
    }

    
    @Override
    public final void onCards(List<CardRecord> list) {
        // Builds a new list with one converted record per input record, in the same order. An
        // empty input list forwards an empty list, so handleCards is called even when no cards
        // were reported.
        List list2 = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            list2.add(DataConverter.convert(list.get(i)));
        }
        controller.handleCards(list2);
    }

    
    @Override
    public final void onStatus(String s) {
        controller.postStatus(s);
    }

    
    @Override
    public final void onDetect(CardDetectResult cardDetectResult, Hashtable<String, String> hashtable) {
        CardDetectType type;
        // Translates the detection result into CardDetectType; NO_CARD is the only value whose
        // name changes, becoming NONE.
        switch (cardDetectResult) {
            case NO_CARD: {
                type = CardDetectType.NONE;
                break;
            }
            case ICC: {
                type = CardDetectType.ICC;
                break;
            }
            case NOT_ICC: {
                type = CardDetectType.NOT_ICC;
                break;
            }
            case BAD_SWIPE: {
                type = CardDetectType.BAD_SWIPE;
                break;
            }
            case MCR: {
                type = CardDetectType.MCR;
                break;
            }
            case MAG_HEAD_FAIL: {
                type = CardDetectType.MAG_HEAD_FAIL;
                break;
            }
            case TAP_CARD_DETECTED: {
                type = CardDetectType.TAP_CARD_DETECTED;
                break;
            }
            default: {
                // Unlisted detection results return early, so handleDetect is never called with an
                // unassigned type.
                return;
            }
        }
        controller.handleDetect(type, hashtable);
    }

    
    @Override
    public final void onData(Hashtable<String, String> hashtable) {
        controller.handleData(hashtable);
    }

    
    @Override
    public final void onBool(boolean b) {

    }

    
    @Override
    public final void onSwipe(boolean b, String s) {
        controller.handleSwipe(b, s);
    }

    
    @Override
    public final void onSwipeEnd(boolean b, String s) {
        controller.handleSwipeEnd(b, s);
    }

    
    @Override
    public final void onDisplayMessage(String s) {
        controller.displayMessage(s);
    }

    
    @Override
    public final void onLines(String[] array) {
        controller.showLines(array);
    }

    
    @Override
    public final void onEvent(String s) {
        controller.postEvent(s);
    }

    
    @Override
    public final void onState(Hashtable<String, String> hashtable) {
        controller.handleState(hashtable);
    }

    
    @Override
    public final void onArray(String[] array) {
        controller.showArray(array);
    }
    
    
    /**
     * The text form of a detection result is dropped; only onDetect forwards detections.
     */
    @Override
    public final void onDetectText(CardDetectResult cardDetectResult, String s) {

    }


	@Override
	public final void onDeviceReset() {
		
	}


	@Override
	public final void onDeviceMode(boolean b) {
		
	}


	@Override
	public final void onCheck(boolean b, Hashtable<String, String> hashtable) {
		controller.handleCheck(b, hashtable);
	}


	@Override
	public final void onInfo(Hashtable<String, String> hashtable) {
		controller.handleInfo(hashtable);
	}


	@Override
	public final void onReady(boolean b, Hashtable<String, String> hashtable) {
		// Both the flag and the table are ignored; the controller is only told the reader is
		// ready.
		controller.displayReady();
	}


	@Override
	public final void onDone(boolean b, Hashtable<String, String> hashtable) {
		// As with onReady, the arguments are not passed on; any completion triggers finish.
		controller.finish();
	}


	@Override
	public final void onTable(Hashtable<String, String> hashtable) {
        controller.handleTable(hashtable);
	}


	/**
	 * Connection state changes are ignored here; disconnection is handled through onDisconnect.
	 */
	@Override
	public final void onConnectionState(ConnectionState connectionState, String s) {
		
	}


	@Override
	public final void onTransactionStep(TransactionStep transactionStep, Hashtable<String, String> hashtable) {
		
	}


	@Override
	public final void onEnabledChange(boolean param) {
        // Forwarded separately from onEnabled, which has an empty body and drops its value.
        controller.setEnabled(param);
	}


	@Override
	public final void onAtrKsn(boolean b, Hashtable<String, String> hashtable) {
		// The keys "atr", "atrLength" and "ksn" are read from the table. A missing or non-numeric
		// "atrLength" makes parseInt throw before handleAtr is reached, while missing "atr" or
		// "ksn" entries are passed on as null.
		String atr = hashtable.get("atr");
		int atrLen = Integer.parseInt(hashtable.get("atrLength"));
		String ksn = hashtable.get("ksn");
		// The argument order differs from the extraction order: ksn comes before atr in the call.
		controller.handleAtr(b, ksn, atr, atrLen);
	}


	@Override
	public final void onNotice(ReaderNotice readerNotice) {
	}


	@Override
	public final void onStatusCode(StatusCode statusCode, String s) {
		
	}


	@Override
	public final void onUpdate(String s) {
		controller.update(s);
		
	}


	@Override
	public final void onResult(TransactionResult transactionResult) {
		TransactionStatus result;
		// Every listed result maps to the TransactionStatus of the same name except NOT_ACCEPTED,
		// and a null result throws NullPointerException at the switch.
		switch(transactionResult) {
		case APPROVED:
			result = TransactionStatus.APPROVED;
			break;
		case TERMINATED:
			result = TransactionStatus.TERMINATED;
			break;
		case DECLINED:
			result = TransactionStatus.DECLINED;
			break;
		case CANCEL:
			result = TransactionStatus.CANCEL;
			break;
		case CAPK_FAIL:
			result = TransactionStatus.CAPK_FAIL;
			break;
		case NOT_ICC:
			result = TransactionStatus.NOT_ICC;
			break;
		case CARD_BLOCKED:
			result = TransactionStatus.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			result = TransactionStatus.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			result = TransactionStatus.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			result = TransactionStatus.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			result = TransactionStatus.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			result = TransactionStatus.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			result = TransactionStatus.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			result = TransactionStatus.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			result = TransactionStatus.ICC_CARD_REMOVED;
			break;
		// NOT_ACCEPTED is reported to the controller as DECLINED.
		case NOT_ACCEPTED: {
			result = TransactionStatus.DECLINED;
			break;
		}
		default:
			// Results not listed here are dropped, with no call to the controller.
			return; // Exit without calling method if value is not a match.
		}
		
		// A fresh, empty table is passed on every call, so the controller never receives extra
		// data with a result from this path.
		controller.handleResult(result, new Hashtable<String, String>());
		
	}


	@Override
	public final void onBatteryFlag(boolean assembled) {
		// The reader's flag is passed to setActive unchanged.
		controller.setActive(assembled);
	}


	@Override
	public final void onStatusCodeOnly(StatusCode statusCode) {
		
	}


	@Override
	public final void onMap(Hashtable<Integer, String> hashtable) {
		controller.handleMap(hashtable);
		
	}


	@Override
	public final void onLog(String s) {
		controller.logLine(s);	
	}


	@Override
	public final void onError(boolean b, String s) {
		// Only a false flag writes the message to Log; the controller receives every error
		// regardless of the flag.
		if(!b) {
			Log.write(s);
		}
		controller.handleError(b, s);
		
	}


	@Override
	public final void onAudio(AudioError error) {
		// The switch has no default, so any audio error other than these two is silently ignored.
		switch(error) {
			case PHONE_NOT_SUPPORTED:
				controller.setAudio(audio.PHONE_NOT_SUPPORTED);
				break;
			case INTERRUPTED:
				controller.setAudio(audio.INTERRUPTED);
				break;
		}
		
	}


	@Override
	public final void onDouble(double value) {
		// A lower reported value nudges the stored progress forward instead, staying below 100.
		if(value < PaymentController.progress) {
			// Example: stored progress 40 and reported value 30 make progress 41, and 41 is sent.
			// With stored progress 99 and any lower value, the increment reaches 100 and is
			// undone, so 99 is sent again.
			PaymentController.progress++;
			if(PaymentController.progress >= 100) {
				PaymentController.progress--;
			}
			controller.setProgress(PaymentController.progress);
		} else {
			// A value at or above the stored progress is sent as reported, but
			// PaymentController.progress is not updated here, so later comparisons still use the
			// older stored value.
			controller.setProgress(value);
		}
		
	}

	
	@Override
	public final void onSleep() {
		
	}


	@Override
	public final void onWakeUp() {
		
	}


	@Override
	public final void onBattery(BatteryLevel batteryLevel) {
		// Only LOW and CRITICALLY_LOW are forwarded; any other level, and the absence of a
		// default, means no controller call.
		switch(batteryLevel) {
			case LOW:
				controller.setBattery(battery.LOW);
				break;
			case CRITICALLY_LOW:
				controller.setBattery(battery.CRITICALLY_LOW);
				break;
		}
		
	}


	@Override
	public final void onReaderReady() {
		controller.readerReady();
		
	}


	@Override
	public final void onReadyChange(boolean connected) {
		// The flag is forwarded as is; it does not touch the static session fields that
		// onDisconnect clears.
		controller.setReady(connected);
		
	}


	@Override
	public final void onStopped() {
		// Marks completion the same way as onFinish and onTerminated, without notifying the
		// controller.
		finished = true;
		
	}
	
	
	@Override
	public final void onTerminated() {
		finished = true;
		
	}
	
	
	@Override
	public final void onCommandError(CommandError error, String s) {
		// Most command errors map to the Error constant of the same name, with these exceptions:
		// CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE, WAITING_FOR_DEVICE as DEVICE_BUSY, and
		// FIRMWARE_NOT_SUPPORTED reports nothing. Values not listed fall through the switch with
		// no call.
		switch(error) {
			case CMD_NOT_AVAILABLE:
				controller.reportError(Error.CMD_NOT_AVAILABLE, s);
				break;
			case CMD_NOT_SUPPORT:
				controller.reportError(Error.CMD_NOT_AVAILABLE, s);
				break;
			case COMM_ERROR:
				controller.reportError(Error.COMM_ERROR, s);
				break;
			case COMM_LINK_UNINITIALIZED:
				controller.reportError(Error.COMM_LINK_UNINITIALIZED, s);
				break;
			case CRC_ERROR:
				controller.reportError(Error.CRC_ERROR, s);
				break;
			case DEVICE_BUSY:
				controller.reportError(Error.DEVICE_BUSY, s);
				break;
			case FIRMWARE_NOT_SUPPORTED:
				break;
			case INPUT_INVALID:
				controller.reportError(Error.INPUT_INVALID, s);
				break;
			case TIMEOUT:
				controller.reportError(Error.TIMEOUT, s);
				break;
			case UNKNOWN:
				controller.reportError(Error.UNKNOWN, s);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				controller.reportError(Error.VOLUME_WARNING_NOT_ACCEPTED, s);
				break;
			case WAITING_FOR_DEVICE:
				controller.reportError(Error.DEVICE_BUSY, s);
				break;
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				controller.reportError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, s);
				break;
			case FAIL_TO_START_AUDIO:
				// Audio start failure clears the abort flag and resets the session but keeps
				// activeTransaction and leaves the reader open, unlike the USB cases below.
				PaymentController.aborting = false;
				controller.resetSession();
				controller.reportError(Error.FAIL_TO_START_AUDIO, s);
				break;
			case USB_DEVICE_NOT_FOUND:
				// The USB failures run the same teardown as onDisconnect, so reportError is called
				// only after the session is reset and the reader closed.
				PaymentController.aborting = false;
				PaymentController.activeTransaction = null;
				controller.resetSession();
				controller.closeReader();
				controller.reportError(Error.USB_DEVICE_NOT_FOUND, s);
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				PaymentController.aborting = false;
				PaymentController.activeTransaction = null;
				controller.resetSession();
				controller.closeReader();
				controller.reportError(Error.USB_DEVICE_PERMISSION_DENIED, s);
				break;
			case USB_NOT_SUPPORTED:
				PaymentController.aborting = false;
				PaymentController.activeTransaction = null;
				controller.resetSession();
				controller.closeReader();
				controller.reportError(Error.USB_NOT_SUPPORTED, s);
				break;
		}
	}


	@Override
	public final void onLogEvent(String s) {
		// Every log event is recorded and then shuts PaymentController down, so this callback ends
		// the controller's work whatever the message says.
		Diagnostics.record(s);
		PaymentController.shutdown();
	}


	/**
	 * The session lifecycle callbacks here have empty bodies; session resets come only from
	 * onDisconnect and the command errors in onCommandError.
	 */
	@Override
	public final void onSessionStart() {
	}


	@Override
	public final void onSessionEnd() {
	}


	@Override
	public final void onSessionAbort() {
	}


	@Override
	public final void onSessionFlag(boolean b) {
	}


	@Override
	public final void onSessionData(boolean b, Hashtable<String, String> hashtable) {
	}
}
