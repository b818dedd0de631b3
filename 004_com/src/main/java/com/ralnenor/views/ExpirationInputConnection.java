/*
 * Wraps the keyboard's input connection for the expiration field so that each backspace, whether
 * it arrives as a DEL key-down or as a one-character deleteSurroundingText, first runs the field's
 * slash and card-flip handling. The edit is then passed on to the wrapped connection.
 */
package com.ralnenor.views;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ralnenor.util.ResourceIds;

/**
 * Input Connection to handle back spaces from the keyboard.
 */
class ExpirationInputConnection extends InputConnectionWrapper {
    /**
     * Field whose text, selection, listener and text watcher the backspace handling reads and
     * edits.
     */
    final ExpirationEditText expirationField;

    public ExpirationInputConnection(ExpirationEditText expirationField,
                                     InputConnection target, boolean mutable) {
        super(target, mutable);
        this.expirationField = expirationField;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only key-down events trigger the handling, so one press and release runs it once; every
        // event, DEL included, still reaches the wrapped connection afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    handleBackspace();
                    break;
            }
        }
        return super.sendKeyEvent(event);
    }

    private void handleBackspace() {
        int selStart = expirationField.getSelectionEnd();
        int length = expirationField.length();
        // the cursor is at the beginning, flip the card to the front
        if (selStart == 0) {
            // A backspace at position zero asks the listener to show the card front, and the key
            // is still forwarded.
            expirationField.cardEntryListener.onCardFrontShown();
        }
        int slashLoc = expirationField.getText().toString().indexOf("/");
        if (slashLoc != -1) {
            // we're directly to the right of slash and at the end, so delete slash
            if (selStart == slashLoc + 1 && length == slashLoc + 1) {
                // The watcher is detached during the rewrite so its afterTextChanged does not
                // reset or reformat on this internal edit, then reattached.
                expirationField.removeTextChangedListener(expirationField.textWatcher);
                ResourceIds.setText(expirationField.getText(), expirationField.getText().toString().substring(0, length - 1));
                expirationField.addTextChangedListener(expirationField.textWatcher);
            }
            else if (selStart - 1 == slashLoc + 1 && length - 1 == slashLoc + 1) {
                expirationField.removeTextChangedListener(expirationField.textWatcher);
                String currentText = expirationField.getText().toString();
                String newText = currentText.substring(0, length - 1) + "/";
                ResourceIds.setText(expirationField.getText(), newText);
                expirationField.addTextChangedListener(expirationField.textWatcher);
            }
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // deleteSurroundingText(1, 0) is handled as a backspace key press
        if (beforeLength == 1 && afterLength == 0) {
            // Converted into a DEL press and release so the handling in sendKeyEvent applies;
            // returns true only if both are accepted, and the up event is skipped if the down
            // event returns false.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_DEL));
        }
        // Any other deletion passes through unchanged, with no slash handling.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

}
