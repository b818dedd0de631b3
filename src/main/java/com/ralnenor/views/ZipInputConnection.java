package com.ralnenor.views;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * A {@link InputConnectionWrapper} that moves focus back to the CVV field on a
 * backspace press at the start of the zip code
 */
class ZipInputConnection extends InputConnectionWrapper {

    final ZipCodeEditText editText;

    public ZipInputConnection(ZipCodeEditText target, InputConnection connection, boolean mutable) {
        super(connection, mutable);
        this.editText = target;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {

        // A backspace at the start of the zip code moves focus to the CVV field instead of
        // deleting.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
                editText.getSelectionStart() == 0){
            editText.viewHandler.focusCvv();
            // Returning false means no key reaches the wrapped connection, so the key-up in
            // deleteSurroundingText is never sent.
            return false;
        }

        return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Route a single character delete through sendKeyEvent as a backspace press
        if (beforeLength == 1 && afterLength == 0) {
            // The key-up is sent only if the key-down returned true.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
