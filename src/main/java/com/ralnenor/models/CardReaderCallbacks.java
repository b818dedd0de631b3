/*
 * Declares the callbacks a card-reader client implements to receive discovery results, card data,
 * transaction outcomes, status and progress updates, errors and EMV events; it holds no logic of
 * its own.
 */
package com.ralnenor.models;

import java.util.ArrayList;
import java.util.List;

public interface CardReaderCallbacks {

    void onDevicesFound(ArrayList readers);

    void onCardRead(Card card);

    void onTransactionApproved();

    void onTransactionDeclined();

    void onError(ValvoNixError error);

    void onMessage(String message);

    void onReaderReady();

    void onProcessing();

    void onReaderAttached();

    void onReaderConnected();

    void onCardInserted();

    void onCardRemoved();

    void onSignatureRequired();

    void onStatusMessage(String title, String message);

    void onProgress(int progress);

    void onPinRequested();

    void onDeviceNotSupported();

    void onTransactionsLoaded(List transactions);

    void onReconnecting();

    /**
     * Unlike every other callback here it returns a value, which the implementer supplies as the
     * cancelled state.
     */
    boolean isCancelled();

    // EMV callbacks
    void onEmvStateChanged(CFEMVTransactionState state);

    void onEmvTransaction(EmvTransaction transaction);

    void onEmvMessage(CFEMVMessage cfemvMessage);

    /**
     * success is a boxed Boolean, so it may be null as well as true or false.
     */
    void onEmvOnlineResult(CFEMVMessage message, Charge charge, Boolean success);

    void onSwipeTimeout();
}
