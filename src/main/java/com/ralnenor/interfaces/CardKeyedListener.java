package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Set on a PaymentView to receive the card that was keyed in.
 */
public interface CardKeyedListener {

    void onCardKeyed(Card card);
}
