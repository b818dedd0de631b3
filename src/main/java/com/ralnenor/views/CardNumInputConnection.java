/*
 * Wraps the keyboard connection of the card number field so that backspace and enter are handled
 * before the text changes. A backspace just after a group space only moves the cursor back over
 * that space, and enter or the IME next action calls onCardFull on the field's handler. Other
 * events go to the wrapped connection. Single-character deletes from soft keyboards are turned
 * into DEL key events, so they take the same path.
 */
package com.ralnenor.views;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Handles backspace on a gap in the card number, and the enter key and next
 * action on a completed card number
 */
class CardNumInputConnection extends InputConnectionWrapper {

    final CardNumEditText editText;

    public CardNumInputConnection(CardNumEditText target, InputConnection connection, boolean mutable) {
        super(connection, mutable);
        this.editText = target;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {

        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                handled = handleBackspace();
                break;
            case KeyEvent.KEYCODE_ENTER:
                handled = handleEnter();
                break;
            default:
                break;
            }
        }

        // A handled press is consumed and never reaches the wrapped connection; key-up events and
        // other keys always pass through.
        return handled ? true : super.sendKeyEvent(event);
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        boolean handled = false;
        switch (actionCode){
        case EditorInfo.IME_ACTION_NEXT:
            handled = handleEnter();
            break;
        }
        return handled ? true : super.performEditorAction(actionCode);
    }

    /**
     * Always returns true, so enter and next never reach the wrapped connection or the default
     * editor action.
     */
    private boolean handleEnter() {
        editText.viewHandler.onCardFull();
        return true;
    }

    private boolean handleBackspace() {
        final int start = editText.getSelectionEnd();

        // With a max length of 19 (4-4-4-4), spaces sit at indices 4, 9 and 14; with 17 (4-6-5),
        // at 4 and 11. Cursor 10 in "1234 5678 9" moves to 9, so the space stays and the next
        // backspace deletes the digit.
        if (editText.getMaxLength() == 19 &&
        (start == 5 || start == 10 || start == 15)) {
            editText.setSelection(start - 1);
            return true;
        } else if (editText.getMaxLength() == 17 &&
                (start == 5 || start == 12)){
            editText.setSelection(start - 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Route a single character delete through sendKeyEvent as a backspace press
        if (beforeLength == 1 && afterLength == 0) {
            // The key-up event is sent only if the key-down returned true, and the result is true
            // only when both are.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
