/*
 * Postal-code field that sets up plain text input with suggestions turned off, registers its own
 * watcher, focus listener and editor-action listener when built, and wraps its input connection in
 * a ZipInputConnection. The CardFormCallbacks it holds is set through setCallback and read back by
 * the helper classes through the static getCallback.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnenor.interfaces.CardFormCallbacks;

public class ZipCodeEditText extends EditText {

    private final static String TAG = CVVEditText.class.getSimpleName();

    /**
     * Package-private and null until setCallback is called.
     */
    CardFormCallbacks viewHandler;

    /**
     * Like the other listener fields, this one is built during field initialization, so all three
     * exist before setupInput registers them.
     */
    private TextView.OnEditorActionListener editorActionListener = new ZipEditorActionListener(this);

    private OnFocusChangeListener focusListener = new ZipFocusListener(this);
    private TextWatcher textWatcher = new ZipWatcher(this);

    public ZipCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupInput();
    }

    public ZipCodeEditText(Context context) {
        super(context);
        setupInput();
    }

    private void setupInput() {

        //Configure Input
        setRawInputType(InputType.TYPE_CLASS_TEXT);
        // setInputType runs after setRawInputType and replaces the raw type, so it carries
        // the text class together with the no-suggestions flag.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        //Add listeners
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(focusListener);
        // Handles IME actions sent from the soft keyboard for this field.
        setOnEditorActionListener(editorActionListener);

    }

    /**
     * Static accessor so the helper listener and connection classes can reach the callback.
     */
    public static CardFormCallbacks getCallback(ZipCodeEditText input) {
        return input.viewHandler;
    }


    /**
     * Set callback
     * @param callback
     */
    public final void setCallback(CardFormCallbacks callback) {
        this.viewHandler = callback;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new ZipInputConnection(this, super.onCreateInputConnection(outAttrs), true);
    }

}
