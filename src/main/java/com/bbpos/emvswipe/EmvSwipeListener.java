package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Callbacks of {@link EmvSwipeController} (obfuscated {@code com.bbpos.emvswipe.i}). Each method is
 * named by the event it reports, as its implementor WalkerReader's log names it; the few that
 * nothing names keep their obfuscated names. All calls arrive on the thread that created the
 * controller.
 */
public interface EmvSwipeListener {
    void onWaitingForCard(CardCheckMode checkCardMode);

    void onReturnCheckCardResult(SwipeStatus swipeStatus, Hashtable decodeData);

    void a();

    void b();

    void c();

    void onReturnEncryptPinResult(boolean isSuccess);

    void onReturnEncryptPinResult(Hashtable hashtable);

    void onReturnEncryptDataResult(boolean isSuccess, Hashtable hashtable);

    void a(ResultCode result, String value);

    void onReturnDeviceInfo(Hashtable info);

    void onReturnCAPKList(List capkList);

    void onReturnCAPKDetail(AidInfo capk);

    void onReturnCAPKDetail(String value);

    void onReturnUpdateCAPKResult(boolean isSuccess);

    void onReturnEmvReportList(Hashtable reportList);

    void onReturnEmvReport(String emvReport);

    void onReturnTransactionResult(EmvStatus status, Hashtable decodeData);

    void onReturnReadTerminalSettingResult(TlvResult settingStatus, String value);

    void onReturnEmvCardNumber(String cardNumber);

    void onReturnReversalData(String reversalData);

    void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

    void onReturnPowerOffIccResult(boolean isSuccess);

    void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

    void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

    void onReturnViposExchangeApduResult(String result);

    void onReturnViposBatchExchangeApduResult(Hashtable result);

    void onReturnEmvCardBalance(boolean isSuccess, String balance);

    void onReturnEmvCardDataResult(boolean isSuccess, String data);

    void onReturnEmvLoadLog(String[] loadLog);

    void onReturnEmvTransactionLog(String[] transactionLog);

    void onReturnNfcDataResult(ResponseStatus nfcDataExchangeStatus, String responseHexString, int responseLength);

    void onReturnPowerOffNfcResult(boolean isSuccess);

    void onReturnPowerOnNfcResult(boolean isSuccess, String data, int length);

    void onReturnKsn(Hashtable info);

    void onReturnUpdateTerminalSettingResult(TlvResult settingStatus);

    void onRequestSetAmount();

    void e();

    void onRequestVerifyID(String value);

    void onRequestTerminalTime();

    void onRequestDisplayText(DisplayMessage displayText);

    void onRequestClearDisplay();

    void onRequestSelectApplication(ArrayList applications);

    void onRequestFinalConfirm();

    /** With the transaction's TLV. */
    void onRequestOnlineProcess(String tlv);

    void onRequestCheckServerConnectivity();

    void onReturnBatchData(String batchData);

    void onReturnTransactionLog(String transactionLog);

    void j(String value);

    void k(String value);

    /** The progress in percent. */
    void onAutoConfigProgressUpdate(double progressValue);

    void onAutoConfigCompleted(boolean isDefaultSettings, String value);

    void onAutoConfigError(Event event);

    void onBatteryLow(BatteryLevel batteryStatus);

    void onDeviceHere(boolean isHere);

    void onError(ErrorCode errorState, String errorMessage);

    void onPowerDown();

    void onNoDeviceDetected();

    void onDevicePlugged();

    void onDeviceUnplugged();
}
