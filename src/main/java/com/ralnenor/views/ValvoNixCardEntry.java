package com.ralnenor.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.FrameLayout;

/**
 * The card number part of the PaymentView, which slides aside once the number is complete.
 */
public class ValvoNixCardEntry extends FrameLayout {

    private final CardNumEditText cardField;
    private final ColorStateList textColors;

    public ValvoNixCardEntry(Context context) {
        super(context);
        cardField = new CardNumEditText(context);
        textColors = cardField.getTextColors();
        addView(cardField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public CardNumEditText getCardField() {
        return cardField;
    }

    /**
     * Show the card number in its normal colour again after it was refused
     */
    public void clearError() {
        cardField.setTextColor(textColors);
    }

    /**
     * Width of the card number in front of its last four digits
     */
    public float getLeftOffset() {
        CharSequence text = cardField.getText();
        return cardField.getPaint().measureText(text, 0, Math.max(0, text.length() - 4));
    }
}
