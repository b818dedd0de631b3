/*
 * Adapts CardReaderListener callbacks to the reader passed to the constructor. Each callback calls
 * one matching handle method on it, except onEnable, which goes to reader.sharedInstance. Enum
 * arguments are first converted through EnumMapper, and most conversions pass null through without
 * calling the mapper. Bluetooth devices are routed by their type.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;

final class ReaderEventBridge implements CardReaderListener {
    /**
     * Receiver of every callback except onEnable; set once in the constructor.
     */
    private reader controller;

    protected ReaderEventBridge(reader target) {
        this.controller = target;
    }

    @Override
    public final void onCardInputMode(CardInputMode value) {
        // A null mode reaches the controller as null rather than going through EnumMapper.
        this.controller.handleCardInputMode(value == null ? null : EnumMapper.toInputMethod(value));
    }

    @Override
    public final void onBluetoothDevice(BluetoothDevice value) {
        // LE devices take their own path; classic, dual-mode and unknown types share the other one.
        if (value.getType() == 1) {
            this.controller.handleClassicDevice(value);
        } else if (value.getType() == 2) {
            this.controller.handleLeDevice(value);
        } else if (value.getType() == 3) {
            this.controller.handleClassicDevice(value);
        } else if (value.getType() == 0) {
            this.controller.handleClassicDevice(value);
        }
    }

    @Override
    public final void onCommData(CommMode value, Hashtable<String, String> params) {
        // EnumMapper.toCardStatus receives the CommMode as is, even null, unlike the null-guarded
        // conversions in this class.
        this.controller.handleCommData(EnumMapper.toCardStatus(value), params);
    }

    @Override
    public final void onStatusFlag(boolean value) {
        this.controller.handleStatusFlag(value);
    }

    @Override
    public final void onParams(Hashtable<String, String> params) {
        this.controller.handleParams(params);
    }

    @Override
    public final void onTransactionResult(TransactionResult value) {
        this.controller.handleTransactionResult(value == null ? null : EnumMapper.toTransactionResult(value));
    }

    @Override
    public final void onDataString(String value) {
        this.controller.handleDataString(value);
    }

    @Override
    public final void onDisplayText(String value) {
        this.controller.handleDisplayText(value);
    }

    @Override
    public final void onEnabledFlag(boolean value) {
        this.controller.handleEnabledFlag(value);
    }

    @Override
    public final void onPinEntryResult(PinEntryResult value, Hashtable<String, String> params) {
        this.controller.handlePinEntryResult(value == null ? null : EnumMapper.toTransactionStep(value), params);
    }

    @Override
    public final void onPrinterStatus(PrinterStatus value) {
        this.controller.handlePrinterStatus(value == null ? null : EnumMapper.toReaderNotice(value));
    }

    @Override
    public final void onTableData(Hashtable<String, String> params) {
        this.controller.handleTableData(params);
    }

    @Override
    public final void onMessageType(MessageType value) {
        // No null guard here either: the MessageType goes straight to EnumMapper.toResultCode, as
        // it does in onMessageTypeWithText.
        this.controller.handleMessageType(EnumMapper.toResultCode(value));
    }

    @Override
    public final void onMessageTypeWithText(MessageType value, String text) {
        this.controller.handleMessageTypeWithText(EnumMapper.toResultCode(value), text);
    }

    @Override
    public final void onReadyFlag(boolean value) {
        this.controller.handleReadyFlag(value);
    }

    @Override
    public final void onActiveFlag(boolean value) {
        this.controller.handleActiveFlag(value);
    }

    @Override
    public final void onDataEntryResult(DataEntryResult value, String text) {
        // The text is forwarded unchanged whether or not value is null.
        this.controller.handleDataEntryResult(value == null ? null : EnumMapper.toConnectionState(value), text);
    }

    @Override
    public final void onFlagWithText(boolean value, String text) {
        this.controller.handleFlagWithText(value, text);
    }

    @Override
    public final void onTextFlag(boolean value, String text) {
        this.controller.handleTextFlag(value, text);
    }

    @Override
    public final void onText(String text) {
        this.controller.handleText(text);
    }

    @Override
    public final void onCommDataText(CommMode value, String text) {
        this.controller.handleCommDataText(EnumMapper.toCardStatus(value), text);
    }

    @Override
    public final void onFlagWithParams(boolean value, Hashtable<String, String> params) {
        this.controller.handleFlagWithParams(value, params);
    }

    @Override
    public final void onList(ArrayList<String> list) {
        // The list is always forwarded with false as the second argument.
        this.controller.handleList(list, false);
    }

    @Override
    public final void onReset() {
        this.controller.handleReset();
    }

    @Override
    public final void onInputDevice(InputDevice value) {
        this.controller.handleInputDevice(value == null ? null : EnumMapper.toReaderSignal(value));
    }

    @Override
    public final void onEnable() {
        // Goes to the shared reader instance rather than controller, so if the two differ,
        // controller never sees this event.
        reader.sharedInstance.setEnabled(true);
    }

    @Override
    public final void onRawText(String text) {
        this.controller.handleRawText(text);
    }

    @Override
    public final void onPause() {
        this.controller.handlePause();
    }

    @Override
    public final void onDisplayMessage(DisplayMessage message) {
        // A null message is forwarded as null; otherwise it is mapped to a display status.
        this.controller.handleDisplayMessage(message == null ? null : EnumMapper.toDisplayStatus(message));
    }

    @Override
    public final void onStop() {
        this.controller.handleStop();
    }

    @Override
    public final void onResume() {
        this.controller.handleResume();
    }

    @Override
    public final void onSendText(String data) {
        this.controller.handleSendText(data);
    }

    @Override
    public final void onIntFlag(int value, boolean flag) {
        this.controller.handleIntFlag(value, flag);
    }

    @Override
    public final void onFinish() {
        this.controller.handleFinish();
    }

    @Override
    public final void onAbort() {
        this.controller.handleAbort();
    }

    @Override
    public final void onBatteryLevel(BatteryLevel level) {
        // A null level is forwarded as null without calling EnumMapper.
        this.controller.handleBatteryLevel(level == null ? null : EnumMapper.toPowerWarning(level));
    }

    @Override
    public final void onRelease() {
        this.controller.handleRelease();
    }

    @Override
    public final void onCommandError(CommandError commandError, String debugMessage) {
        // The debug message is forwarded unchanged, even when commandError is null.
        this.controller.handleCommandError(commandError == null ? null : EnumMapper.toErrorType(commandError), debugMessage);
    }
}
