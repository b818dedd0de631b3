/*
 * Process-wide singleton that holds the most recently built card number, expiry and CVV fields and
 * turns their contents into a Card. Each field subclass registers itself from its constructor
 * through the protected setters. generateCard then unlocks all three views, reads their text, and
 * relocks them in finally, so only a focused field stays readable afterwards.
 */
package com.ralnenor.views;

import com.ralnenor.models.Card;

public class CustomView {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CustomView instance = null;

    private CardNumberTextView cardNumberView = null;
    private ExpiryDateTextView expiryDateView = null;
    private CvvNumberTextView cvvView = null;

    private CustomView() {}

    public static CustomView getInstance() {
        if (instance == null) {
            instance = new CustomView();
        }
        return instance;
    }

    /**
     * Fields are readable during this call, and after it only while focused. All three views
     * must be registered first, or setAllReadable dereferences null.
     */
    public Card generateCard() {
        Card card;
        try {
            setAllReadable(true);
            if (cardNumberView.getText() != null && expiryDateView.getText() != null) {
                // The expiry text must be in month/year form. For example, "12/27" splits into
                // month 12 and year 27. Text with no slash or with non-digits throws here, and
                // finally still relocks the fields.
                String[] date = expiryDateView.getText().toString().split("/");

                Integer month = Integer.parseInt(date[0]);
                Integer year = Integer.parseInt(date[1]);
                return new Card(cardNumberView.getText().toString(), month, year, cvvView.getText().toString());
            }
            return null;
        } finally {
            setAllReadable(false);
        }
    }

    protected final void setCardNumberView(CardNumberTextView view) {
        cardNumberView = view;
    }

    protected final void setExpiryDateView(ExpiryDateTextView view) {
        expiryDateView = view;
    }

    protected final void setCvvView(CvvNumberTextView view) {
        cvvView = view;
    }

    private void setAllReadable(boolean readable) {
        // Passing false still leaves a focused field readable, which matches the state
        // FocusStateListener keeps for it.
        cardNumberView.setTextReadable(readable || cardNumberView.isFocused());
        expiryDateView.setTextReadable(readable || expiryDateView.isFocused());
        cvvView.setTextReadable(readable || cvvView.isFocused());
    }
}
