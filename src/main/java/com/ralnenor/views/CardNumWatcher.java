package com.ralnenor.views;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that resets the form when the card number is deleted, moves the
 * cursor over the gaps in the card number and notifies when the card type changes or the
 * card number is complete
 */
class CardNumWatcher implements TextWatcher {

    final CardNumEditText editText;
    private boolean inserting;
    private int previousLength;

    CardNumWatcher(CardNumEditText editText) {
        this.editText = editText;
        this.inserting = true;
        this.previousLength = 0;
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Detached while this method edits the text and selection, so those changes do not
        // re-enter this watcher; it is re-added at the end.
        editText.removeTextChangedListener(this);

        // A shorter text than before the edit means a deletion, which resets the form without
        // moving focus to the card number.
        if (editable.length() < previousLength){
            editText.viewHandler.onFieldsReset(false);
        }

        if (editable.length() == 0){
            editText.viewHandler.onFieldsReset(true);
        }

        // The card type (and the length it sets) comes first, so a number that comes in at once is
        // grouped for its own type; the space check reads only the text and the selection.
        editText.viewHandler.onCardTypeChanged();

        moveCursor(editable, editText.getSelectionEnd(), CardNumEditText.formatDigits(editText, editable));

        if (isCardNumberFull()){
            editText.viewHandler.onCardFull();
        }

        editText.addTextChangedListener(this);
    }

    private boolean isCardNumberFull() {
        // Full only when the length, spaces included, matches the card length and the last edit
        // added characters, so a deletion never reports a full card.
        return editText.length() == editText.getMaxLength() && inserting;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousLength = editText.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Compares against the length saved in beforeTextChanged; a replacement of equal length
        // counts as not inserting.
        inserting = editText.length() - previousLength > 0;
    }

    private void moveCursor(Editable s, int cursorPosition, boolean spaceRemove) {
        int start = editText.getSelectionEnd();
        // When a gap space was removed the cursor steps forward one past the gap.
        if (spaceRemove){
            editText.setSelection(start + 1);
            return;
        }
        boolean spaceDetected =
                isSpaceBeforeCursor(cursorPosition, start, s);

        // A space just before the cursor is skipped forward while typing and backward while
        // deleting.
        if (spaceDetected && inserting){
            editText.setSelection(start + 1);
        } else if (spaceDetected){
            editText.setSelection(start - 1);
        }
    }

    private boolean isSpaceBeforeCursor(int cursorPosition, int end, Editable s) {
        String sString = s.toString();
        String before = end > 0 ? sString.substring(end - 1, end) : "";
        // True only with no selection range and a space as the character before the cursor.
        return cursorPosition == end && " ".equals(before);
    }
}
