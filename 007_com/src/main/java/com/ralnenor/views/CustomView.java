package com.ralnenor.views;

import com.ralnenor.models.Card;

public class CustomView {

    ///
    /// ATTRIBUTES
    ///
    private CardNumberTextView cardNumberTextView = null;
    private ExpiryDateTextView expiryDateTextView = null;
    private CvvNumberTextView cvvNumberTextView = null;

    private static CustomView instance = null;


    ///
    /// CONSTRUCTOR
    ///
    private CustomView() {
    }

    /**
     * Lazily created and not synchronized; callers must stay on one thread, such as the UI thread.
     */
    public static CustomView getInstance() {
        if (instance == null) {
            instance = new CustomView();
        }
        return instance;
    }


    ///
    /// PUBLIC METHODS
    ///
    public Card generateCard() {
        try {
            // Text views return empty text unless flagged focused, so the flag is raised before
            // reading and set back to each view's focus in finally, even if Card construction
            // throws.
            setAllTextViewsFocus(true);
            // All three text views must be set before this call; a null view throws here.
            // getText() never returns null from these views, so this branch always builds a Card.
            if (cardNumberTextView.getText() != null && expiryDateTextView.getText() != null) {
                // The expiry reads month/year, for example "04/27".
                String[] date = expiryDateTextView.getText().toString().split("/");
                return new Card(cardNumberTextView.getText().toString(), Integer.parseInt(date[0]), Integer.parseInt(date[1]), cvvNumberTextView.getText().toString());
            } else {
                return null;
            }
        } finally {
            setAllTextViewsFocus(false);
        }

    }


    ///
    /// PROTECTED METHODS
    ///
    protected void setCardNumberTextView(CardNumberTextView cardNumberTextView) {
        this.cardNumberTextView = cardNumberTextView;
    }

    protected void setExpiryDateTextView(ExpiryDateTextView expiryDateTextView) {
        this.expiryDateTextView = expiryDateTextView;
    }

    protected void setCvvNumberTextView(CvvNumberTextView cvvNumberTextView) {
        this.cvvNumberTextView = cvvNumberTextView;
    }


    ///
    /// PRIVATE METHODS
    ///
    private void setAllTextViewsFocus(boolean hasFocus) {
        cardNumberTextView.setHasFocus(hasFocus || cardNumberTextView.isFocused());
        expiryDateTextView.setHasFocus(hasFocus || expiryDateTextView.isFocused());
        cvvNumberTextView.setHasFocus(hasFocus || cvvNumberTextView.isFocused());
    }
}
