package com.ralnenor.views;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ralnenor.util.ViewUtil;

/**
 * A {@link InputConnectionWrapper} that handles backspace around the `/`
 */
class ExpirationInputConnection extends InputConnectionWrapper {

    final ExpirationEditText editText;

    public ExpirationInputConnection(ExpirationEditText target, InputConnection connection,
                                     boolean mutable) {
        super(connection, mutable);
        this.editText = target;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DEL){
            // Runs before the key reaches the wrapped connection, so the text seen here is still
            // the text before the deletion.
            handleDeleteSlash();
        }
        return super.sendKeyEvent(event);
    }

    /**
     * Flips to the front of the card on a backspace at the start of the field, and rewrites
     * the text around the slash on a backspace just after it
     */
    private void handleDeleteSlash() {
        int selStart = editText.getSelectionEnd();
        int length = editText.length();

        // A backspace at the start of the field flips back to the card front; the slash handling
        // below still runs.
        if (selStart == 0) {
            editText.viewHandler.flipToFront();
        }

        int slashLoc = editText.getText().toString().indexOf("/");

        if (slashLoc == -1) return;
        else if (selStart == slashLoc + 1 && length == slashLoc + 1){
            editText.removeTextChangedListener(editText.watcher);
            ViewUtil.replaceText(editText.getText(),
                    editText.getText().toString().substring(0,length - 1));
            editText.addTextChangedListener(editText.watcher);
        } else if (selStart - 1 == slashLoc + 1 && length - 1 == slashLoc + 1){
            editText.removeTextChangedListener(editText.watcher);
            ViewUtil.replaceText(editText.getText(),
                    editText.getText().toString().substring(0,length - 1) + "/");
            editText.addTextChangedListener(editText.watcher);
        }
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
