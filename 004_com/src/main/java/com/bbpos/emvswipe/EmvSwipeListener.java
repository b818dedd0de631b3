package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Callbacks of {@link EmvSwipeController} (obfuscated {@code com.bbpos.emvswipe.i}). The method
 * names are the ones its implementor WalkerReader overrides; each comment gives the event, as the
 * implementor's log names it. All calls arrive on the thread that created the controller.
 */
public interface EmvSwipeListener {
    /** onWaitingForCard */
    void a(CardCheckMode checkCardMode);

    /** onReturnCheckCardResult */
    void a(SwipeStatus swipeStatus, Hashtable decodeData);

    void a();

    void b();

    void c();

    /** onReturnEncryptPinResult */
    void a(boolean isSuccess);

    void a(Hashtable hashtable);

    /** onReturnEncryptDataResult */
    void a(boolean isSuccess, Hashtable hashtable);

    void a(ResultCode result, String value);

    /** onReturnDeviceInfo */
    void b(Hashtable info);

    /** onReturnCAPKList */
    void a(List capkList);

    /** onReturnCAPKDetail */
    void a(AidInfo capk);

    void a(String value);

    /** onReturnUpdateCAPKResult */
    void b(boolean isSuccess);

    /** onReturnEmvReportList */
    void c(Hashtable reportList);

    /** onReturnEmvReport */
    void b(String emvReport);

    /** onReturnTransactionResult */
    void a(EmvStatus status, Hashtable decodeData);

    /** onReturnReadTerminalSettingResult */
    void a(TlvResult settingStatus, String value);

    /** onReturnEmvCardNumber */
    void g(String cardNumber);

    /** onReturnReversalData */
    void e(String reversalData);

    /** onReturnPowerOnIccResult */
    void a(boolean isSuccess, String ksn, String atr, int atrLength);

    /** onReturnPowerOffIccResult */
    void c(boolean isSuccess);

    /** onReturnApduResult */
    void a(boolean isSuccess, String apdu, int apduLength);

    /** onReturnApduResultWithPkcs7Padding */
    void a(boolean isSuccess, String apdu);

    /** onReturnViposExchangeApduResult */
    void f(String result);

    /** onReturnViposBatchExchangeApduResult */
    void d(Hashtable result);

    /** onReturnEmvCardBalance */
    void b(boolean isSuccess, String balance);

    /** onReturnEmvCardDataResult */
    void c(boolean isSuccess, String data);

    /** onReturnEmvLoadLog */
    void a(String[] loadLog);

    /** onReturnEmvTransactionLog */
    void b(String[] transactionLog);

    /** onReturnNfcDataResult */
    void a(ResponseStatus nfcDataExchangeStatus, String responseHexString, int responseLength);

    /** onReturnPowerOffNfcResult */
    void d(boolean isSuccess);

    /** onReturnPowerOnNfcResult */
    void b(boolean isSuccess, String data, int length);

    /** onReturnKsn */
    void e(Hashtable info);

    /** onReturnUpdateTerminalSettingResult */
    void a(TlvResult settingStatus);

    /** onRequestSetAmount */
    void d();

    void e();

    /** onRequestVerifyID */
    void h(String value);

    /** onRequestTerminalTime */
    void g();

    /** onRequestDisplayText */
    void a(DisplayMessage displayText);

    /** onRequestClearDisplay */
    void h();

    /** onRequestSelectApplication */
    void a(ArrayList applications);

    /** onRequestFinalConfirm */
    void i();

    /** onRequestOnlineProcess, with the transaction's TLV */
    void i(String tlv);

    /** onRequestCheckServerConnectivity */
    void f();

    /** onReturnBatchData */
    void c(String batchData);

    /** onReturnTransactionLog */
    void d(String transactionLog);

    void j(String value);

    void k(String value);

    /** onAutoConfigProgressUpdate, in percent */
    void a(double progressValue);

    /** onAutoConfigCompleted */
    void d(boolean isDefaultSettings, String value);

    /** onAutoConfigError */
    void a(Event event);

    /** onBatteryLow */
    void a(BatteryLevel batteryStatus);

    /** onDeviceHere */
    void e(boolean isHere);

    /** onError */
    void a(ErrorCode errorState, String errorMessage);

    /** onPowerDown */
    void m();

    /** onNoDeviceDetected */
    void j();

    /** onDevicePlugged */
    void k();

    /** onDeviceUnplugged */
    void l();
}
