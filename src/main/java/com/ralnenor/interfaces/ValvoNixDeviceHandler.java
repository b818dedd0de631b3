/*
 * Defines the callbacks a card reader sends to the host. Following the file's own comments, they
 * fall into swipe events for non-EMV readers, transaction, prompt and card events for EMV readers,
 * and connection and battery events for both.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;
import java.util.HashMap;

public interface ValvoNixDeviceHandler {

    //Methods for non-EMV Devices

    void readerSwipeDetected();
    void readerSwipeDidCancel();
    @Deprecated
    void deviceBeginSwipe();

    /* used for fail from to reader */
    @Deprecated
    void readerFail(String responseCode, int readerId);


    /**
     * Passes both a Card and a ValvoNixError in one callback, so an implementation must check
     * which of them describes the outcome.
     */
    void readerCardResponse(Card card, ValvoNixError error);


    //Methods for EMV Devices

    void emvTransactionResult(Charge charge, boolean success, CFEMVMessage message);

    /**
     * Offers the host a list of strings to choose from when the reader asks for an application to
     * be selected.
     */
    void emvRequestApplicationSelection(ArrayList<String> cardCompanies);

    void emvMessage(CFEMVMessage message);

    /**
     * This deprecated single name/value form sits beside the map-based overload below, which
     * carries the response fields in one HashMap.
     */
    @Deprecated
    void emvCardResponse(String fieldName, String fieldValue);

    void emvCardResponse(HashMap<String, Object> response);

    void emvErrorResponse(ValvoNixError error);

    void emvAmountRequested();

    void emvCardDipped();
    void emvCardRemoved();

    //Methods for both EMV and non-EMV devices

    void readerNotDetected();
    void readerIsAttached();
    /**
     * Reports the connection together with whether the firmware is current and an error that may
     * accompany the connection.
     */
    void readerIsConnected(boolean firmwareIsCurrent, ValvoNixError error);

    void readerIsConnecting();
    void readerIsDisconnected();
    void readerBatteryLow();

}
