/*
 * EditText for a card security code that registers its own text watcher and focus listener when
 * built and wraps its input connection in a CVVInputConnection. The expected length is kept
 * together with a length filter, and shake replays a shake animation. The static getters let the
 * helper listener classes read the callback and the expected length.
 */
package com.ralnenor.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.ralnenor.interfaces.CardFormCallbacks;

import unnamed.CVVFocusListener;
import unnamed.CVVInputConnection;
import unnamed.CVVTextWatcher;
import unnamed.ShakeAnimations;

public class CVVEditText extends EditText {

    /**
     * Defaults to 3 digits. Change it only through setCVVMaxLength so the input filter stays in step.
     */
    private int cvvLength = 3;

    private ObjectAnimator animator;

    private CardFormCallbacks callback;

    private final static String TAG = CVVEditText.class.getSimpleName();

    /**
     * Field initializers run before either constructor body, so both listeners already exist when
     * setupListeners registers them.
     */
    private OnFocusChangeListener focusListener = new CVVFocusListener(this);
    private TextWatcher textWatcher = new CVVTextWatcher(this);

    public CVVEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public CVVEditText(Context context) {
        super(context);
        setupListeners();
    }

    private void setupListeners() {
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(focusListener);
    }

    /**
     * Check that inputted cvv is the correct length.
     * @return boolean
     */
    public final boolean isCvvLengthValid() {
        // Validity means exact equality: with a length of 4, "123" fails and "1234" passes. Until
        // setCVVMaxLength is called, no length filter is installed.
        return (cvvLength == getText().toString().length());
    }

    /**
     * Set callback
     * @param callback
     */
    public final void setCallback(CardFormCallbacks callback) {
        // Stays null until this is called.
        this.callback = callback;
    }

    public static CardFormCallbacks getCallback(CVVEditText input) {
        return input.callback;
    }

    /**
     * Set cvv length
     * @param length
     */
    public final void setCVVMaxLength(int length) {

        this.cvvLength = length;
        // setFilters replaces every filter the field had with this single length filter.
        this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });

    }

    public static int getCvvLength(CVVEditText input) {
        return input.cvvLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new CVVInputConnection(this, super.onCreateInputConnection(outAttrs));
    }

    public final void shake() {

        // Ending the previous animator first keeps two shakes from running on the same view at
        // once.
        if (animator != null)
            animator.end();

        animator = ShakeAnimations.shake(this, true);
        animator.start();

    }

}
