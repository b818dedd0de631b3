/*
 * Numeric gated text field for the card number. Each constructor runs the same setup: it sets
 * number input and registers this view with the CustomView singleton, so generateCard can read it.
 * Building another instance replaces the one registered before.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class CardNumberTextView extends GatedEditText {
    public CardNumberTextView(Context context) {
        super(context);
        setupCardView();
    }

    public CardNumberTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupCardView();
    }

    public CardNumberTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupCardView();
    }

    private void setupCardView(){
        setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomView customView = CustomView.getInstance();
        customView.setCardNumberView(CardNumberTextView.this);
    }
}
