/*
 * Listener for reader events; the task classes in this package call its methods through the static
 * DeviceHandler.callback, one method for each kind of event.
 */
package com.bbpos.bluetooth;

import com.bbpos.emvswipe.DisplayMessage;

import java.util.ArrayList;
import java.util.Hashtable;

public interface DeviceCallback {
   void onCancelled();

   void onCardDataReceived(boolean success, Hashtable data);

   void onCardReadFailure(CardDetectionResult result, String message);

   /**
    * Called by DelayedCardStatusTask, 100 ms late for ICC and MCR results.
    */
   void onCardReadResult(CardDetectionResult result, Hashtable data);

   void onCardRemoved();

   void onCommandStatus(DisplayMessage event);

   void onDataReceived(Hashtable data);

   void onDisplayMessage(String message);

   void onEmvDataReceived(Hashtable data);

   void onInputDeviceSelected(InputSource source);

   void onNotification(String message);

   /**
    * Called by BooleanTask with the flag it was built with.
    */
   void onOnlineStateChanged(boolean online);

   void onPinResult(PinVerifyResult result, Hashtable data);

   void onPowerStateChanged(boolean poweredOn);

   void onPrinterResult(Payload result);

   void onPrompt(String message);

   void onSelectionChanged(boolean selected);

   @Deprecated
   void onStopped();

   void onTextResponse(String text);

   void onTransactionResult(TransactionResult result);

   void onVerifyComplete(boolean success, String message);

   void onVerifyResult(boolean success, String message);

   void onWaitingForCard(CardInputMode mode);

   void onPinEntry(PinEntryEvent event, String data);

   void onRecordResult(RecordItem result);

   void onRecordResult(RecordItem result, String data);

   void onConnectionStateChanged(boolean connected);

   void onListReceived(ArrayList items);

   void onStarted();

   void onFinished();

   void onDataSent(String data);

   /**
    * Receives IntBooleanTask's stored volume and muted flag.
    */
   void onVolumeChanged(int volume, boolean muted);

   void onIdle();

   void onSleep();

   void onDevicePlugged();

   void onDeviceUnplugged();

   void onBatteryLevel(BatteryLevel level);

   void onReady();

   /**
    * Called by StatusMessageTask with the error code and message it was built with.
    */
   void onError(CommandError error, String message);

   void onInfo(String message);
}
