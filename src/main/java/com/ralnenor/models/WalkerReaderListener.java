/*
 * Declares callbacks for linking, card reads, EMV steps and errors. isLinked is the only member
 * that returns a value; all the others are void.
 */
package com.ralnenor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives reader and EMV transaction events
 */
public interface WalkerReaderListener
{

    boolean isLinked();

    void onConnecting();

    void onPaired();

    void onCardRead(Card card);

    void onEmvData(EmvTransaction data);

    void onEmvComplete(CFEMVMessage result, Charge charge, Boolean isBatchedLocally);

    void onEmvMessage(CFEMVMessage mode);

    void onEmvTransition(CFEMVTransactionState state);

    void onReaderReset();

    void onReaderReady();

    void onSearchStart();

    void onSearchEnd();

    /**
     * Both device-list callbacks take raw collections, so implementers must cast the elements they
     * read.
     */
    void onListUpdate(List devices);

    void onPromptClose();

    void onDisconnected();

    void onBatchDone();

    void onDevicesFound(ArrayList devices);

    void onRetry();

    void onNotSupported();

    void onSwipeTimeout();

    void onSwipeFailed();

    void onStatus(String message);

    void onError(ValvoNixError error);

    void onMessagePair(String longMessage, String shortMessage);

    void onProgress(int batteryLevel);
}
