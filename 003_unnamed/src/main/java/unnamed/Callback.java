/*
 * Listener interface for card reader events; CardReaderController.listener holds the instance.
 * Most of the small Runnable event classes in this package each call one of these methods with the
 * values they stored at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public interface Callback {
	void notifyStatusType(CardInputMode cardInputMode);
	void notifyConnected();

	/**
	 * Marked deprecated; no event class in this package calls it.
	 */
	@Deprecated
	void notifyLegacy();

	/**
	 * ResultDataEvent calls this, waiting 100 ms first when the CardDetail is ICC or MCR.
	 */
	void	notifyResultWithData(CardDetail details, Hashtable result);
	void	notifyEntryStatus(boolean isEntryDone);
	void	notifyTable(Hashtable details);
	void	notifyEmvDetail(EmvDetail details);
	void	notifyBatchData(String batchData);
	void	notifyReversalData(String reversalData);
	void	notifyFlag(boolean success);
	void	notifyEvent(EventType eventType, Hashtable details);
	void	notifyDeviceInfo(DeviceInfoType deviceInfoType);
	void	notifyTableAlt(Hashtable details);
	void	notifyError(ErrorType errorType);
	void	notifyErrorText(ErrorType errorType, String message);
	/**
	 * DisplayEvent delivers its flag here, not to notifyDisplay.
	 */
	void	notifyFlagTwo(boolean success);
	/**
	 * PinPromptEvent delivers its flag here.
	 */
	void	notifyDisplay(boolean flag);
	void	notifyReadResult(Command s, String resultStrValue);
	void	notifyMessage(boolean success, String cipherResp);
	void	notifySecureMessage(boolean success, String cipherResp);
	void	notifyText(String message);
	void	notifyResultText(CardDetail cardDetail, String result);
	void	notifyBoolTable(boolean success, Hashtable response);
	void	notifyList(ArrayList response);
	/**
	 * RequestDataEvent calls this, and it takes no arguments.
	 */
	void	clearTransaction();
	void	notifyDisplayType(DisplayType displayType);
	void	notifyDone();
	/**
	 * OnlineProcessEvent delivers its message here.
	 */
	void	notifyMessageText(String message);
	void	notifyDisconnect();
	void	notifyKey(DisplayMessage displayMessage);
	void	notifyReady();
	void	notifyOnline();
	void	notifyOnlineRequest(String message);
	void	notifyIntBool(int resultVal, boolean success);
	void	notifyStop();
	void	notifyNext();
	void	notifyBatteryLevel(BatteryLevel batteryLevel);
	void	notifyAudioUnavailable();
	/**
	 * ErrorEvent delivers its code and message here.
	 */
	void	notifyErrorCode(ErrorCode errorCode, String message);
	void	notifyInfo(String emvDetail);
}
