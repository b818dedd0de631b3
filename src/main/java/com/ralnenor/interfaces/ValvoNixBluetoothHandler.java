package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Callbacks of a BluetoothReader, implemented by the app. They run on the thread that created the
 * reader.
 */
public interface ValvoNixBluetoothHandler {

    void readerIsConnecting();
    void readerIsConnected();
    void readerIsDisconnected();
    void readerConnectionError();
    /**
     * The reader was reset to its default settings.
     */
    void readerReset();
    void readerTimeout();

    void readerCardResponse(Card card);
    void deviceSwipeFailed();
    void deviceSwipeTimeout();
    void deviceNotSupported();
    void deviceNotFound();
}
