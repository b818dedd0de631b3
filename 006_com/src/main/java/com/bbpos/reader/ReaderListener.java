/*
 * Callback interface through which the reader reports events to the app. Several Runnable tasks in
 * this package each deliver one call: FinishTask calls onFinish, StopTask onStop, RetryTask
 * onRetry, SendTextTask onIdentify, SetEnabledTask onEnable, SetLevelTask onBattery and
 * ShowErrorTask onFailure. Task names do not always match the method they call, so check the task
 * before relying on a pairing. Hashtable and List parameters are raw types, so implementers get no
 * element typing.
 */
package com.bbpos.reader;

import java.util.Hashtable;
import java.util.List;

public abstract interface ReaderListener
{
	public abstract void onConnect();

	/**
	 * CancelTask calls this method, not onCancel.
	 */
	public abstract void onDisconnect();

	public abstract void onDetect();

	public abstract void onComplete();

	public abstract void onAbort();

	public abstract void onInputModeSet(InputMode paramInputMode);

	public abstract void onFinish();

	public abstract void onStop();

	/**
	 * PauseTask does not call this; it calls onSleep.
	 */
	public abstract void onPause();

	/**
	 * ResumeTask does not call this; it calls onWake.
	 */
	public abstract void onResume();

	public abstract void onWait();

	public abstract void onProgress(int paramInt);

	public abstract void onDevice(DeviceInfo paramDeviceInfo);

	public abstract void onCancel();

	public abstract void onDebug(String paramString);

	public abstract void onPinEntryDevice(PinEntryDevice paramPinEntryDevice);

	public abstract void onScan(int paramInt, boolean paramBoolean);

	public abstract void onList(List paramList);

	public abstract void onTimeout();

	public abstract void onReset();

	public abstract void onError(String paramString);

	public abstract void onAttributes(Hashtable paramHashtable);

	public abstract void onActive(boolean paramBoolean);

	public abstract void onCheck(boolean paramBoolean, Hashtable paramHashtable);

	public abstract void onInfo(String paramString);

	public abstract void onFlag(boolean paramBoolean);

	public abstract void onEvent(ReaderEvent paramReaderEvent);

	public abstract void onListReceived(List paramList);

	public abstract void onLog(String paramString);

	public abstract void onCardResult(CardReadResult paramCardReadResult, Hashtable paramHashtable);

	public abstract void onDict(Hashtable paramHashtable);

	public abstract void onToggle(boolean paramBoolean);

	public abstract void onAlert(boolean paramBoolean, String paramString);

	public abstract void onNotice(boolean paramBoolean, String paramString);

	public abstract void onMessage(String paramString);

	public abstract void onArray(String[] paramArrayOfString);

	public abstract void onUpdate(String paramString);

	public abstract void onData(Hashtable paramHashtable);

	public abstract void onStrings(String[] paramArrayOfString);

	public abstract void onVisible(boolean paramBoolean);

	public abstract void onResult(boolean paramBoolean, Hashtable paramHashtable);

	public abstract void onMap(Hashtable paramHashtable);

	public abstract void onTable(Hashtable paramHashtable);

	public abstract void onCardMessage(CardReadResult paramCardReadResult, String paramString);

	public abstract void onPinStatus(PinEntryResult paramPinEntryResult, String paramString);

	public abstract void onPinData(PinEntryStatus paramPinEntryStatus, Hashtable paramHashtable);

	public abstract void onSwitch(boolean paramBoolean);

	public abstract void onStateData(boolean paramBoolean, Hashtable paramHashtable);

	public abstract void onPrintResult(PrintResult paramPrintResult);

	public abstract void onWarning(String paramString);

	public abstract void onEmvResult(EmvResult paramEmvResult);

	public abstract void onReady(boolean paramBoolean);

	public abstract void onOptions(Hashtable paramHashtable);

	public abstract void onNotify(String paramString);

	public abstract void onStatus(boolean paramBoolean, String paramString);

	public abstract void onErrorType(ConnectionError paramConnectionError);

	public abstract void onAmount(double paramDouble);

	public abstract void onSuspend();

	public abstract void onStart();

	/**
	 * SetLevelTask passes LOW or CRITICALLY_LOW here.
	 */
	public abstract void onBattery(BatteryLevel paramBatteryLevel);

	/**
	 * Called by PauseTask.
	 */
	public abstract void onSleep();

	public abstract void onEnable(boolean paramBoolean);

	/**
	 * Called by ResumeTask.
	 */
	public abstract void onWake();

	public abstract void onRetry();

	/**
	 * ShowErrorTask passes its ErrorCode and message here unchanged.
	 */
	public abstract void onFailure(ErrorCode paramErrorCode, String paramString);

	public abstract void onIdentify(String paramString);
}
