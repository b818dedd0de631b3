package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the app that uses EmvSwipe hears from the reader. The controller's parts
 * (the Notify*Task and *Runnable files) call these on the thread of {@code DeviceController.handler}.
 */
public interface EmvSwipeControllerListener {
    void onConnected();

    void onDeviceDisconnected();

    void onReady();

    void onReset();

    void onPause();

    void onResume();

    void onStopped();

    void onFinished();

    void onPowerOn();

    void onPowerOff();

    void onSessionStart();

    void onSessionEnd();

    void onAmount(double amount);

    void onBooleanResult(boolean flag);

    void onEnabled(boolean enabled);

    void onSetEnabled(boolean enabled);

    void onChanged(boolean enabled);

    void onToggle(boolean enabled);

    void onDisplayText(String text);

    void onDebug(String text);

    void onInfo(String text);

    void onLog(String text);

    void onMessage(String text);

    void onNotice(String text);

    void onShowError(String text);

    void onKeyReceived(String key);

    void onNameReceived(String name);

    void onValueReceived(String value);

    void onStringArray(String[] values);

    void onList(String[] values);

    void onDeviceInfo(DisplayMessage info);

    void onBatteryLow(BatteryLevel level);

    void onEvent(Event event);

    void onEntryMode(CardCheckMode mode);

    void onCardDetected(SwipeStatus status, Hashtable tags);

    void onDeviceState(EmvStatus status, Hashtable tags);

    void onError(ErrorCode error, String message);

    void onTableReceived(Hashtable tags);

    void onParams(Hashtable tags);

    void onConfigUpdate(Hashtable tags);

    void onResult(Hashtable tags);

    void onRecord(Hashtable tags);

    void onTagsReceived(List list);

    void onListReceived(ArrayList items);

    void onStatus(boolean enabled, String text);

    void onWarning(boolean enabled, String text);

    void onLogAndNotify(boolean enabled, String text);

    void onEnabledChanged(boolean enabled, String name);

    void onApduCommand(boolean enabled, Hashtable tags);

    void onTextCode(boolean enabled, String text, int code);

    void onFlagText(boolean enabled, String text, int code);

    void onPrompt(boolean enabled, String label, String value, int code);
}
