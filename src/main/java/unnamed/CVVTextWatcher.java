package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.views.CVVEditText;

/**
 * Resets the form on a deletion in the CVV, and finishes the card once the CVV is complete.
 */
public final class CVVTextWatcher implements TextWatcher {

    final CVVEditText editText;
    private int previousLength;

    public CVVTextWatcher(CVVEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousLength = s.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.length() < previousLength) {
            CVVEditText.getCallback(editText).onFieldsReset(false);
        } else if (editText.isCvvLengthValid()) {
            CVVEditText.getCallback(editText).onDone();
        }
    }
}
