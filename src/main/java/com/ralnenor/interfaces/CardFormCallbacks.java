package com.ralnenor.interfaces;

/**
 * Callbacks from the fields of the PaymentView (card number, expiration, CVV, zip code) to
 * the view that hosts them.
 */
public interface CardFormCallbacks {

    void onCardFull();

    void onCardTypeChanged();

    void flipToFront();

    void flipToBack();

    void onDone();

    void focusExpiration();

    void focusZipCode();

    void onFieldsReset(boolean focusCardNumber);

    void notifyCardKeyed();

    void focusCvv();
}
