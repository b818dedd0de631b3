/*
 * Callback interface for reader events. DeviceController's deviceDriver field holds an
 * implementation, and wrapper Runnables such as ClearRunnable or SendTableRunnable each call one
 * of its methods on it. The method names do not line up with the Runnable names: CloseRunnable
 * reaches onStart, StartRunnable onStop, StopRunnable onResume and ResumeRunnable onPause. Trace
 * each Runnable's body, not its name. The variants differ by argument shape (flag, text,
 * Hashtable, List, array) and by suffix.
 */
package unnamed;

import java.util.Hashtable;
import java.util.List;

public interface ReaderListener {
    void onEvent();

    void onStart();

    void onStop();

    void onConnect();

    void onDisconnect();

    void onEntryMode(CardEntryMode mode);

    void onReset();

    void onReady();

    void onFinish();

    void onError();

    void onDetach();

    void onIntEvent(int value);

    void onMessageId(MessageId messageId);

    void onAttach();

    void onTextEvent(String text);

    void onKeypadTarget(KeypadTarget target);

    /**
     * VolumeSetRunnable2 calls this with its stored int first and its boolean second.
     */
    void onIntBoolEvent(int value, boolean flag);

    /**
     * SendListRunnable calls this with its list only.
     */
    void onListEvent(List list);

    void onPause();

    void onResume();

    void onTextStart(String text);

    void onTableEvent(Hashtable table);

    void onFlagEvent(boolean flag);

    void onFlagTableEvent(boolean flag, Hashtable table);

    void onTextStop(String text);

    void onFlagStart(boolean flag);

    void onEventData(EventData data);

    void onListStart(List list);

    void onTextConnect(String text);

    void onCardTable(CardReadResult result, Hashtable table);

    void onTableStart(Hashtable table);

    void onFlagStop(boolean flag);

    void onFlagText(boolean flag, String text);

    void onFlagTextStart(boolean flag, String text);

    void onTextDisconnect(String text);

    void onArrayEvent(String[] array);

    void onTextReset(String string);

    void onTableStop(Hashtable table);

    void onArrayStart(String[] array);

    void onFlagConnect(boolean flag);

    void onFlagTableStart(boolean flag, Hashtable table);

    void onTableConnect(Hashtable table);

    void onTableDisconnect(Hashtable table);

    void onCardText(CardReadResult cardReadResult, String text);

    void onPinText(PinEntryStatus pinEntryStatus, String text);

    void onPinTable(PinResult pinResult, Hashtable hashtable);

    void onFlagDisconnect(boolean flag);

    void onFlagTableStop(boolean flag, Hashtable hashtable);

    void onPrinterStatus(PrinterStatus printerStatus);

    void onTextReady(String text);

    void onEmvResult(EmvResult emvResult);

    void onFlagReset(boolean flag);

    void onTableReset(Hashtable hashtable);

    void onTextFinish(String text);

    void onFlagTextStop(boolean flag, String text);

    void onNotice(NoticeData noticeData);

    /**
     * SetLevelRunnable passes its stored double here unchanged.
     */
    void onLevelEvent(double level);

    void onRefresh();

    void onUpdate();

    void onBatteryLevel(BatteryLevel2 batteryLevel2);

    void onRetry();

    void onFlagReady(boolean flag);

    void onClose();

    void onRelease();

    void onCommandText(CommandError commandError, String text);

    void onTextError(String text);
}
