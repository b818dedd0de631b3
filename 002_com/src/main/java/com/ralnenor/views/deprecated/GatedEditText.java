/*
 * Defines an EditText that hides its content. getText returns an empty Editable unless a flag is
 * set, and only subclasses can set that flag. Every constructor attaches the same selection
 * action-mode callback.
 */
package com.ralnenor.views.deprecated;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.EditText;

public class GatedEditText extends EditText {

    /**
     * Starts false, so getText hides the content right after construction.
     */
    private boolean textEnabled = false;

    public GatedEditText(Context context) {
        super(context);
        // Repeated in all three constructors so every creation path gets the callback.
        this.setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
    }

    public GatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
    }

    public GatedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
    }

    // Hides the real content behind an empty text unless access has been enabled.
    @Override
    public Editable getText() {
        if (textEnabled) {
            return super.getText();
        } else {
            // A fresh empty builder on each call, so edits to it never reach the field's real
            // content.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");
            return spannableStringBuilder;
        }
    }

    /**
     * Protected and final, so code outside this package and its subclasses cannot toggle it, and
     * subclasses cannot override it.
     */
    protected final void setTextEnabled(boolean textEnabled) {
        this.textEnabled = textEnabled;
    }

}
