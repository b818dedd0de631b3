/*
 * Numeric gated text field for the card verification code. Every constructor runs the shared
 * setup, which sets number input and registers this view with the CustomView singleton as its CVV
 * source. A later instance replaces the earlier one.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class CvvNumberTextView extends GatedEditText {
    public CvvNumberTextView(Context context) {
        super(context);
        setupCvvView();
    }

    public CvvNumberTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupCvvView();
    }

    public CvvNumberTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupCvvView();
    }

    private void setupCvvView(){
        setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomView customView = CustomView.getInstance();
        customView.setCvvView(CvvNumberTextView.this);
    }
}
