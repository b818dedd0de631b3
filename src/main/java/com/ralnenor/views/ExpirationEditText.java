package com.ralnenor.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralnenor.interfaces.CardFormCallbacks;

import unnamed.ShakeAnimations;

/**
 * EditText for the expiration date as "MM/YY".
 */
public class ExpirationEditText extends InterceptEditText {

    CardFormCallbacks viewHandler;
    final TextWatcher watcher = new ExpirationWatcher(this);
    int previousLength;
    boolean inserting;
    private ObjectAnimator animator;

    public ExpirationEditText(Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public ExpirationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
    }

    public final void setCallback(CardFormCallbacks callback) {
        this.viewHandler = callback;
    }

    /**
     * @return the month: the text before the slash, at most two digits
     */
    public String getMonth() {
        String text = getText().toString();
        int slash = text.indexOf('/');
        String month = slash == -1 ? text : text.substring(0, slash);
        return month.length() > 2 ? month.substring(0, 2) : month;
    }

    /**
     * @return the two digit year: the text after the slash
     */
    public String getYearAbv() {
        String text = getText().toString();
        int slash = text.indexOf('/');
        if (slash != -1) return text.substring(slash + 1);
        return text.length() > 2 ? text.substring(2) : "";
    }

    /**
     * Refuse the digit just typed: shake the field and drop the last digit of the value
     */
    CharSequence formatDigit(CharSequence value) {
        if (animator != null)
            animator.end();
        animator = ShakeAnimations.shake(this, true);
        animator.start();
        return value.length() == 0 ? value : value.subSequence(0, value.length() - 1);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new ExpirationInputConnection(this, super.onCreateInputConnection(outAttrs), true);
    }
}
