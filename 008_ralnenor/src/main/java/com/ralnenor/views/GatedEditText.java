/*
 * EditText whose getText returns the real editable only while textReadable is set, and an empty
 * new builder otherwise. Each constructor attaches a focus listener that sets the flag from focus,
 * plus a selection action-mode callback given this view. CustomView also sets the flag around card
 * generation.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.EditText;

public class GatedEditText extends EditText {
    // The text is only handed out while the field has focus or while a card is being generated
    boolean textReadable = false;

    public GatedEditText(Context context) {
        super(context);
        setupListeners();

    }

    public GatedEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        setupListeners();

    }

    public GatedEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupListeners();

    }

    @Override
    public Editable getText() {
        if (textReadable) {
            return super.getText();
        } else {
            // A fresh empty buffer is returned on every call, so changes made to it never reach
            // the field's real content.
            return new SpannableStringBuilder("");
        }
    }

    protected final void setTextReadable(boolean readable) {
        textReadable = readable;
    }

    private void setupListeners(){
        this.setOnFocusChangeListener(new FocusStateListener(this));
        this.setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
    }
}
