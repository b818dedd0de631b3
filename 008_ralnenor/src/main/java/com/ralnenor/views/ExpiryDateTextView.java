/*
 * Gated text field for the card expiry date, set to date-style input. Every constructor registers
 * this view with the CustomView singleton. generateCard splits this text on "/" into month and
 * year, and a newer instance replaces the registered one.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class ExpiryDateTextView extends GatedEditText {
    public ExpiryDateTextView(Context context) {
        super(context);
        setupExpiryDateView();
    }

    public ExpiryDateTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupExpiryDateView();
    }

    public ExpiryDateTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupExpiryDateView();
    }

    private void setupExpiryDateView(){
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        CustomView customView = CustomView.getInstance();
        customView.setExpiryDateView(ExpiryDateTextView.this);
    }
}
